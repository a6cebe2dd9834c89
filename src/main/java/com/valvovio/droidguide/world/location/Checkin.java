/*
 * Represents a check-in: the user's visit to a place, with an optional message and picture. Its
 * fields are stored in a local table through the column annotations and exchanged with a sync
 * service as a plain map. getJsonSyncData builds the outgoing map, and updateFromJsonSyncData
 * overwrites fields from an incoming map that carries the same id. Each remote picture and
 * thumbnail url is paired with a local file path. When a url changes, through setPictureUrl or a
 * sync, the matching local path is dropped so an old image is not shown for the new one. Identity,
 * for equals and hashCode, comes from the id alone.
 */
package com.valvovio.droidguide.world.location;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.valvovio.droidguide.util.DateParseUtils;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Satisfies UserReview with a fixed author, no icon and the check-in message, so check-ins can be
 * listed beside other reviews.
 */
public class Checkin implements UserReview, Synchronizable {

  @com.valvovio.mapper.Column("_id")
  private String id;

  @SerializedName(value = "loc_id")
  @com.valvovio.mapper.Column("loc_id")
  private String locId;

  @SerializedName(value = "guide_id")
  @com.valvovio.mapper.Column("guide_id")
  private String guideId;

  @SerializedName(value = "date_created")
  @com.valvovio.mapper.Column("date_created")
  private Date dateCreated;

  @SerializedName(value = "is_deleted")
  @com.valvovio.mapper.Column("is_deleted")
  private boolean deleted;

  @SerializedName(value = "updated_at")
  @com.valvovio.mapper.Column("updated_at")
  private Date updatedAt;

  @SerializedName(value = "lng")
  @com.valvovio.mapper.Column("lng")
  private float lng;

  @SerializedName(value = "lat")
  @com.valvovio.mapper.Column("lat")
  private float lat;

  // Name of the location the user is at (e.g. Berlin).
  @SerializedName(value = "location_name")
  @com.valvovio.mapper.Column("location_name")
  private String locationName;

  // The message the user left for this checkin.
  @SerializedName(value = "message")
  @com.valvovio.mapper.Column("message")
  private String message;

  // Title of article for this checkin.
  @SerializedName(value = "poi_name")
  @com.valvovio.mapper.Column("poi_name")
  private String poiName;

  // The id of the article for this checkin.
  @Nullable
  @SerializedName(value = "poi_id")
  @com.valvovio.mapper.Column("poi_id")
  private String poiId;

  // The remote url to the picture uploaded along with this checkin.
  @SerializedName(value = "picture_url")
  @com.valvovio.mapper.Column("picture_url")
  private String pictureUrl;

  @SerializedName(value = "thumbnail_url")
  @com.valvovio.mapper.Column("thumbnail_url")
  private String thumbnailUrl;

  @SerializedName(value = "image_width")
  @com.valvovio.mapper.Column("image_width")
  private float imageWidth;

  @SerializedName(value = "image_height")
  @com.valvovio.mapper.Column("image_height")
  private float imageHeight;

  @SerializedName(value = "is_share")
  @com.valvovio.mapper.Column("is_share")
  private boolean share;

  /**
   * This flag and the two below are column-only local state. facebookSynced is sent inverted as
   * post_to_facebook.
   */
  @com.valvovio.mapper.Column("valvovio_synced")
  private boolean valvovioSynced;

  @com.valvovio.mapper.Column("facebook_synced")
  private boolean facebookSynced;

  @com.valvovio.mapper.Column("needs_sync")
  private boolean needsSync;

  /**
   * Holds a Uri in string form. It is written through setLocalImageUri and read back through
   * getImageUri.
   */
  @com.valvovio.mapper.Column("image_path")
  private String localImageUri;

  @com.valvovio.mapper.Column("thumbnail_path")
  private String thumbnailPath;

  @com.valvovio.mapper.Column("intro")
  private String intro;

  @com.valvovio.mapper.Column("image_guid")
  private String imageGuid;

  public Checkin() {
    super();
  }

  public Checkin(String id) {
    this.id = id;
  }

  /**
   * A null or empty path does nothing, and so does a path whose file is already gone.
   */
  private static void maybeDeleteObsoleteThumbnail(String thumbnailPath) {
    if (!Strings.isNullOrEmpty(thumbnailPath)) {
      File thumbnailFile = new File(thumbnailPath);
      if (thumbnailFile.exists()) {
        thumbnailFile.delete();
      }
    }
  }

  /**
   * Accepts a Number or a numeric string, so 12 and "12" both give 12.0. A missing value gives 0,
   * and a non-numeric string throws NumberFormatException.
   */
  private float parseFloat(Object o) {
    float ret = 0;
    if (o != null) {
      ret = Float.parseFloat(o.toString());
    }
    return ret;
  }

  private String parseString(Object o) {
    return o == null ? null : String.valueOf(o);
  }

  @Override
  public boolean equals(Object o) {
    if ((o == null) || !(o instanceof Checkin)) {
      return false;
    }
    // Two check-ins with the same id are equal even if every other field differs. hashCode uses
    // the same id to stay consistent.
    return getId().equals(((Checkin) o).getId());
  }

  /**
   * Clears only the path for the chosen kind of image, without touching the file on disk. Returns
   * true only if a non-empty path was set before, so callers can tell whether anything was
   * forgotten.
   */
  public boolean forgetLocalImage(boolean forThumbnail) {
    boolean wasImageRegistered = false;
    if (!Strings.isNullOrEmpty(forThumbnail ? getThumbnailPath() : getLocalImageUri())) {
      wasImageRegistered = true;
      if (forThumbnail) {
        setThumbnailPath(null);
      } else {
        setLocalImageUri(null);
      }
    }
    return wasImageRegistered;
  }

  /**
   * The author of a checkin is always shown as "Me".
   */
  @Override
  public String getAuthor() {
    return "Me";
  }

  /**
   * For poi "Louvre" and location "Paris" the caption is "Louvre, Paris". With an empty location
   * it is just "Louvre".
   */
  public String getCaption() {
    StringBuilder sb = new StringBuilder();
    sb.append(poiName);
    if (!Strings.isNullOrEmpty(locationName)) {
      sb.append(", ").append(locationName);
    }
    return sb.toString();
  }

  public Date getDateCreated() {
    return dateCreated;
  }

  public String getGuideId() {
    return guideId;
  }

  @Override
  public String getIconUrl() {
    return null;
  }

  public String getId() {
    return id;
  }

  public String getImageGuid() {
    return imageGuid;
  }

  public float getImageHeight() {
    return imageHeight;
  }

  @Nullable
  public Uri getImageUri() {
    return Strings.isNullOrEmpty(localImageUri) ? null : Uri.parse(localImageUri);
  }

  public float getImageWidth() {
    return imageWidth;
  }

  public String getIntro() {
    return intro;
  }

  @Override
  public Map getJsonSyncData() {
    Map map = Maps.newHashMap();
    // Dates are sent as ISO 8601 strings using the sync service's shared formatter. updated_at
    // becomes null if it was never set.
    map.put("updated_at", updatedAt == null ? null : SynchronizeService.iso8601DateFormat.format(updatedAt));
    map.put("poi_id", poiId);
    map.put("loc_id", locId);
    map.put("created", SynchronizeService.iso8601DateFormat.format(dateCreated));
    map.put("guide_id", guideId);
    map.put("is_deleted", deleted);
    map.put("picture_url", pictureUrl);
    // Width and height are truncated to whole numbers, so a width of 640.7 is sent as 640.
    map.put("image_width", (int) imageWidth);
    map.put("image_height", (int) imageHeight);
    map.put("lng", lng);
    map.put("lat", lat);
    map.put("location_name", locationName);
    map.put("message", message);
    map.put("id", id);
    map.put("poi_name", poiName);
    map.put("facebook_processed", false);
    // Asks the server to post to Facebook only while this check-in has not yet been synced there.
    map.put("post_to_facebook", !facebookSynced);
    map.put("is_share", share);
    return map;
  }

  public float getLat() {
    return lat;
  }

  public float getLng() {
    return lng;
  }

  public String getLocId() {
    return locId;
  }

  public String getLocalImageUri() {
    return localImageUri;
  }

  public String getLocationName() {
    return locationName;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public String getPictureUrl() {
    return pictureUrl;
  }

  @Nullable
  public String getPoiId() {
    return poiId;
  }

  public String getPoiName() {
    return poiName;
  }

  @Nullable
  public String getThumbnailPath() {
    return thumbnailPath;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  public String getTitle() {
    String picTitle = getPoiName();
    // Falls back to the location name when there is no poi name, so a check-in away from any
    // article still gets a title.
    return Strings.isNullOrEmpty(picTitle) ? getLocationName() : picTitle;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public String getUrl() {
    return "http://checkin.example/checkin/" + poiId + "/" + getId();
  }

  public boolean hasImage() {
    // True if either a local image or a remote picture exists, even when the local copy has not
    // been downloaded yet.
    return !Strings.isNullOrEmpty(getLocalImageUri()) || !Strings.isNullOrEmpty(getPictureUrl());
  }

  public boolean hasPoi() {
    return !Strings.isNullOrEmpty(getPoiId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isFacebookSynced() {
    return facebookSynced;
  }

  public boolean isLocalImageDownloaded(Context context) throws IOException {
    boolean ret = false;
    Uri uri = getImageUri();
    if (uri != null) {
      // The image counts as downloaded if it lies inside the private picture directory.
      File file = new File(uri.getPath());
      File parentFile = file.getParentFile();
      if (parentFile != null) {
        // Canonical paths resolve symlinks and ".." segments before the prefix check, so both
        // sides are compared in the same form. This step can throw IOException.
        String parentFileCanonicalPath = parentFile.getCanonicalPath();
        File privatePictureDir = ImageUtils.getExternalStoragePrivatePictureDir(context);
        String privatePictureCanonicalPath = privatePictureDir.getCanonicalPath();
        ret = parentFileCanonicalPath.startsWith(privatePictureCanonicalPath);
      }
    }
    return ret;
  }

  public boolean isNeedsSync() {
    return needsSync;
  }

  public boolean isShare() {
    return share;
  }

  public boolean isValvovioSynced() {
    return valvovioSynced;
  }

  public void setImageHeight(float imageHeight) {
    this.imageHeight = imageHeight;
  }

  public void setImageWidth(float imageWidth) {
    this.imageWidth = imageWidth;
  }

  public void setLocalImageUri(Uri localImageUri) {
    if (localImageUri != null) {
      this.localImageUri = localImageUri.toString();
    } else {
      this.localImageUri = null;
    }
  }

  /**
   * Giving a new remote picture invalidates every derived image.
   */
  public void setPictureUrl(String pictureUrl) {
    this.pictureUrl = pictureUrl;

    // Reads the old thumbnail path before it is cleared below; reversing the order would leave the
    // file on disk.
    maybeDeleteObsoleteThumbnail(getThumbnailPath());

    this.thumbnailUrl = null;
    this.thumbnailPath = null;
    this.localImageUri = null;
  }

  public void setPoiId(@Nullable String poiId) {
    this.poiId = poiId;
  }

  public void setPoiName(String poiName) {
    this.poiName = poiName;
  }

  public void setThumbnailPath(String thumbnailPath) {
    this.thumbnailPath = thumbnailPath;
  }

  @Override
  public void updateFromJsonSyncData(Map map) throws ParseException {
    // Throws IllegalArgumentException when the map belongs to a different check-in, before any
    // field is changed.
    Preconditions.checkArgument(id.equals(map.get("id")));

    updatedAt = DateParseUtils.parseDate(map.get("updated_at"));
    poiId = parseString(map.get("poi_id"));
    locId = parseString(map.get("loc_id"));
    dateCreated = DateParseUtils.parseDate(map.get("created"));
    guideId = parseString(map.get("guide_id"));
    // Only a real Boolean true counts, so a missing value or the string "true" both give false.
    // The same holds for is_share below.
    deleted = Boolean.TRUE.equals(map.get("is_deleted"));
    // Unlike width and height, lng and lat are required. A missing key throws NullPointerException
    // and leaves the fields set before this line already changed.
    lng = Float.parseFloat(map.get("lng").toString());
    lat = Float.parseFloat(map.get("lat").toString());
    locationName = parseString(map.get("location_name"));
    message = parseString(map.get("message"));
    poiName = parseString(map.get("poi_name"));
    // Example: an old url "a" with a new "a" keeps localImageUri, while a new "b" or an empty
    // value clears it. Only the path is dropped; no file is deleted here.
    String newPictureUrl = parseString(map.get("picture_url"));
    // Keep the local image when the url did not change, so it is not downloaded again.
    if (Strings.isNullOrEmpty(newPictureUrl) || !Strings.nullToEmpty(newPictureUrl).equals(Strings.nullToEmpty(pictureUrl))) {
      // Forget the image, in case it was replaced by a new url that served a different image.
      localImageUri = null;
    }
    pictureUrl = newPictureUrl;
    String newThumbnailUrl = parseString(map.get("thumbnail_url"));
    // Keep the local thumbnail when the url did not change, so it is not downloaded again.
    if (Strings.isNullOrEmpty(newThumbnailUrl) || !Strings.nullToEmpty(newThumbnailUrl).equals(Strings.nullToEmpty(thumbnailUrl))) {
      // Forget the thumbnail, in case it was replaced by a new url that served a different image.
      thumbnailPath = null;
    }
    thumbnailUrl = newThumbnailUrl;
    // Missing dimensions become 0 through parseFloat instead of failing.
    imageWidth = parseFloat(map.get("image_width"));
    imageHeight = parseFloat(map.get("image_height"));
    share = Boolean.TRUE.equals(map.get("is_share"));
  }
}
