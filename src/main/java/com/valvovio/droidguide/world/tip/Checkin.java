/*
 * A user's checkin, which holds a tip text and/or picture about a place or location in a guide;
 * the @Column fields map it to a stored row, and it is exchanged with the sync service as a map.
 * getJsonSyncData builds the outgoing map, and updateFromJsonSyncData overwrites the fields from
 * an incoming one, dropping the local image or thumbnail path whenever the remote picture or
 * thumbnail URL is empty or has changed. setPictureUrl likewise deletes the thumbnail file and
 * clears the local image fields. equals and hashCode use the id alone.
 */
package com.valvovio.droidguide.world.tip;

import android.net.Uri;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.image.Photo;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.mapper.Column;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Models a valvovio user checkin.
 */
public class Checkin implements UserReview, Synchronizable {
    @Column("_id")
    private String id;
    @Column("poi_id")
    @Nullable
    @SerializedName("poi_id")
    private String poiId;
    @Column("loc_id")
    @SerializedName("loc_id")
    private String locId;
    @Column("date_created")
    @SerializedName("date_created")
    private Date dateCreated;
    @Column("updated_at")
    @SerializedName("updated_at")
    private Date updatedAt;
    @Column("guide_id")
    @SerializedName("guide_id")
    private String guideId;
    @Column("is_deleted")
    @SerializedName("is_deleted")
    private boolean deleted;
    /**
     * Holds the string form of a Uri, which getLocalImageUri parses back.
     */
    @Column("image_path")
    private String localImageUri;
    @Column("thumbnail_path")
    private String thumbnailPath;
    @Column("picture_url")
    @SerializedName("picture_url")
    private String pictureUrl;
    @Column("image_width")
    @SerializedName("image_width")
    private float imageWidth;
    @Column("image_height")
    @SerializedName("image_height")
    private float imageHeight;
    @Column("image_guid")
    private String imageGuid;
    @Column("lng")
    @SerializedName("lng")
    private float lng;
    @Column("lat")
    @SerializedName("lat")
    private float lat;
    @Column("message")
    @SerializedName("message")
    private String message;
    @Column("location_name")
    @SerializedName("location_name")
    private String locationName;
    @Column("poi_name")
    @SerializedName("poi_name")
    private String poiName;
    @SerializedName("thumbnail_url")
    @Column("thumbnail_url")
    private String thumbnailUrl;
    /**
     * Local-only flags: they are mapped to columns but are not sent by getJsonSyncData.
     */
    @Column("needs_sync")
    private boolean needsSync;
    @Column("valvovio_synced")
    private boolean valvovioSynced;
    /**
     * Sent inverted as post_to_facebook, so an unsynced checkin asks to be posted.
     */
    @Column("facebook_synced")
    private boolean facebookSynced;
    @SerializedName("is_share")
    @Column("is_share")
    private boolean share;
    @Column("intro")
    private String intro;

    public Checkin() {
    }

    public Checkin(String id) {
        this.id = id;
    }

    /**
     * Deletes the file only when it exists, and the result of delete is ignored.
     */
    private static void maybeDeleteObsoleteThumbnail(String thumbnailUrl) {
        if (!Strings.isNullOrEmpty(thumbnailUrl)) {
            File thumbnail = new File(thumbnailUrl);
            if (thumbnail.exists()) {
                thumbnail.delete();

            }

        }
    }

    /**
     * Null becomes 0; otherwise the value's text is parsed, so a Double 12.5 gives 12.5f, and
     * non-numeric text throws NumberFormatException.
     */
    private float parseFloat(Object value) {
        return value == null ? 0 : Float.parseFloat(value.toString());
    }

    /**
     * Null stays null, and other values go through String.valueOf; a Double 3.0, for example,
     * becomes "3.0".
     */
    private String parseString(Object value) {
        return value == null ? null : String.valueOf(value);
    }


    public File createLowResImagePath() {
        Uri uri = getLocalImageUri();
        // The name comes from the hash of the local image path, or of the picture URL when there
        // is no local image; a hash of -123 gives "tl_image_-123.jpg", so the same source always
        // maps to the same cache file.
        int code = uri == null ? getPictureUrl().hashCode() : uri.getPath().hashCode();
        File cache = ImageUtils.getExternalStorageCacheDir();
        String fileName = "tl_image_" + String.valueOf(code) + ".jpg";
        return new File(cache, fileName);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another Checkin with the same id, which matches hashCode.
        return !(o == null || !(o instanceof Checkin)) && getId().equals(((Checkin) o).getId());

    }

    /**
     * Clears only the stored reference, not the file, and returns whether a path was set.
     */
    public boolean forgetLocalImage(boolean thumbnail) {
        String path = thumbnail ? getThumbnailPath() : getLocalImage();
        if (Strings.isNullOrEmpty(path)) {
            return false;
        } else {
            if (thumbnail) {
                setThumbnailPath(null);
            } else {
                setLocalImageUri(null);
            }
            return true;
        }
    }

    @Override
    public String getAuthor() {
        return "Me";
    }

    /**
     * For example, poiName "Cafe" with locationName "Oslo" gives "Cafe, Oslo", and with an empty
     * location name just "Cafe".
     */
    public String getCaption() {
        StringBuilder caption = new StringBuilder();
        caption.append(poiName);
        if (!Strings.isNullOrEmpty(locationName)) {
            caption.append(", ").append(locationName);
        }
        return caption.toString();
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

    public float getImageWidth() {
        return imageWidth;
    }

    public String getIntro() {
        return intro;
    }

    /**
     * A checkin that was never updated sends dateCreated as updated_at, and the dimensions are
     * truncated to int, e.g. 640.7 becomes 640. Local paths, the thumbnail URL, the image guid,
     * intro and the sync flags are not sent.
     */
    @Override
    public Map getJsonSyncData() {
        Map<String, Object> data = Maps.newHashMap();
        data.put("id", id);
        SynchronizeService.addTimeToMap(data, "updated_at", updatedAt == null ? dateCreated : updatedAt);
        data.put("poi_id", poiId);
        data.put("loc_id", locId);
        SynchronizeService.addTimeToMap(data, "created", dateCreated);
        data.put("guide_id", guideId);
        data.put("is_deleted", deleted);
        data.put("picture_url", pictureUrl);
        data.put("image_width", (int) imageWidth);
        data.put("image_height", (int) imageHeight);
        data.put("lng", lng);
        data.put("lat", lat);
        data.put("location_name", locationName);
        data.put("message", message);
        data.put("poi_name", poiName);
        data.put("facebook_processed", false);
        data.put("post_to_facebook", !facebookSynced);
        data.put("is_share", share);
        return data;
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

    public String getLocalImage() {
        return localImageUri;
    }

    @Nullable
    public Uri getLocalImageUri() {
        // Both an empty string and null give null.
        return Strings.isNullOrEmpty(localImageUri) ? null : Uri.parse(localImageUri);
    }

    public String getLocationName() {
        return locationName;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Photo getPhoto(TagManager tagManager) {
        // tagManager is not used; the photo uses the author "Me" and the poi name.
        return new Photo(getAuthor(), null, getPictureUrl(), getThumbnailUrl(), poiName, "by-sa/3.0");
    }

    @Override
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
    public File getThumbnailFile() {
        File thumbnail = null;
        if (!Strings.isNullOrEmpty(getThumbnailPath())) {
            File file = new File(getThumbnailPath());
            if (file.exists()) {
                thumbnail = file;
            }
        }
        return thumbnail;
    }

    @Nullable
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    @Override
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Falls back to the location name when the place name is empty or null.
     */
    public String getTitle() {
        String result = getPoiName();
        if (Strings.isNullOrEmpty(result)) {
            result = getLocationName();
        }
        return result;

    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getUrl() {
        return null;
    }

    /**
     * True for either a local image or a remote picture URL.
     */
    public boolean hasImage() {
        return (!Strings.isNullOrEmpty(getLocalImage()) || !Strings.isNullOrEmpty(getPictureUrl()));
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


    public void setLocalImageUri(Uri imageUri) {
        if (imageUri != null) {
            localImageUri = imageUri.toString();
        } else {
            localImageUri = null;
        }
    }


    /**
     * A new remote URL invalidates every local copy: the thumbnail file is deleted, and the
     * thumbnail URL, thumbnail path and local image reference are cleared, though the local image
     * file itself is kept.
     */
    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
        maybeDeleteObsoleteThumbnail(getThumbnailPath());
        thumbnailUrl = null;
        thumbnailPath = null;
        localImageUri = null;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public void updateFromJsonSyncData(Map data) throws RuntimeException, ParseException {
        // The incoming map must carry this checkin's id; otherwise checkArgument throws
        // IllegalArgumentException before any field changes.
        Preconditions.checkArgument(id.equals(data.get("id")));
        updatedAt = SynchronizeService.getTimeFromMap(data, "updated_at");
        poiId = parseString(data.get("poi_id"));
        locId = parseString(data.get("loc_id"));
        dateCreated = SynchronizeService.getTimeFromMap(data, "created");

        guideId = parseString(data.get("guide_id"));
        // Only a Boolean true counts, so a missing or non-Boolean value gives false.
        deleted = Boolean.TRUE.equals(data.get("is_deleted"));
        // Unlike the image sizes, the coordinates go through Float.parseFloat directly, so the map
        // must contain lng and lat.
        lng = Float.parseFloat(data.get("lng").toString());
        lat = Float.parseFloat(data.get("lat").toString());
        locationName = parseString(data.get("location_name"));
        message = parseString(data.get("message"));
        poiName = parseString(data.get("poi_name"));
        String remotePictureUrl = parseString(data.get("picture_url"));
        // If the local picture URL is "a", a remote "a" keeps localImageUri, while a remote "b" or
        // an empty value clears it.
        if (Strings.isNullOrEmpty(remotePictureUrl) || !Strings.nullToEmpty(remotePictureUrl).equals(Strings.nullToEmpty(pictureUrl))) {
            localImageUri = null;
        }
        pictureUrl = remotePictureUrl;
        String remoteThumbnailUrl = parseString(data.get("thumbnail_url"));
        // Same rule for the thumbnail: the local thumbnail path survives only when the remote
        // thumbnail URL is non-empty and unchanged.
        if (Strings.isNullOrEmpty(remoteThumbnailUrl) || !Strings.nullToEmpty(remoteThumbnailUrl).equals(Strings.nullToEmpty(thumbnailUrl))) {
            thumbnailPath = null;
        }
        thumbnailUrl = remoteThumbnailUrl;
        // Missing sizes become 0 through parseFloat.
        imageWidth = parseFloat(data.get("image_width"));
        imageHeight = parseFloat(data.get("image_height"));
        share = Boolean.TRUE.equals(data.get("is_share"));
    }
}
