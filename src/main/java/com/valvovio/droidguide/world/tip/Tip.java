/*
 * Row model for one tip read from the tip table. CursorMapper fills its fields by matching each
 * Column name to the columns that TipsService writes. As a UserReview, it supplies the author with
 * a fallback, uses fbPictureUrl as the icon, and builds a Photo that includes the tip's POI name.
 */
package com.valvovio.droidguide.world.tip;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.image.Photo;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.mapper.Column;

import java.util.Date;

public class Tip implements UserReview {
  @Column("created_at")
  private Date createdAt;
  @Column("event_attending_count")
  private boolean eventAttendingCount;
  @Column("event_id")
  private String eventId;
  @Column("event_start_timestamp")
  private String eventStartTimestamp;
  @Column("event_venue_name")
  private String eventVenueName;
  @Column("fb_id")
  private String fbId;
  @Column("fb_link")
  private String fbLink;
  @Column("fb_name")
  private String fbName;
  @Column("fb_picture_url")
  private String fbPictureUrl;
  @Column("fb_username")
  private String fbUsername;

  /**
   * Maps to the _id primary key; TipsService stores the JSON id there, so a refetched tip replaces
   * its old row.
   */
  @Column("_id")
  private String id;
  @Column("image_height")
  private String imageHeight;
  @Column("image_width")
  private String imageWidth;

  @Column("loc_id")
  private String locationId;
  @Column("message")
  private String message;
  @Column("picture_url")
  private String pictureUrl;

  @Column("poi_id")
  private String poiId;
  @Column("thumbnail_url")
  private String thumbnailUrl;
  @Column("updated_at")
  private Date updatedAt;

  @Override
  public String getAuthor() {
    // Null or empty fbName becomes "anonymous", so callers such as TipAdapter can trim the result
    // without a null check.
    return Strings.isNullOrEmpty(fbName) ? "anonymous" : fbName;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public String getEventId() {
    return eventId;
  }

  public String getEventStartTimestamp() {
    return eventStartTimestamp;
  }

  public String getEventVenueName() {
    return eventVenueName;
  }

  public String getFbId() {
    return fbId;
  }

  public String getFbLink() {
    return fbLink;
  }

  public String getFbName() {
    return fbName;
  }

  public String getFbPictureUrl() {
    return fbPictureUrl;
  }

  public String getFbUsername() {
    return fbUsername;
  }

  @Override
  public String getIconUrl() {
    return fbPictureUrl;
  }

  public String getId() {
    return id;
  }

  public String getImageHeight() {
    return imageHeight;
  }

  public String getImageWidth() {
    return imageWidth;
  }

  public String getLocationId() {
    return locationId;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public Photo getPhoto(TagManager tagManager) {
    // The feature lookup runs only when poiId is set. The name stays null if there is no poi id or
    // the tag manager has no such feature. The Photo combines author, link, picture and thumbnail
    // URLs, that name, and a fixed licence string.
    Feature poi = poiId == null ? null : tagManager.getFeature(poiId);
    String name = poi == null ? null : poi.getName();
    return new Photo(getAuthor(), getFbLink(), getPictureUrl(), getThumbnailUrl(), name, "by-sa/3.0");
  }

  @Override
  public String getPictureUrl() {
    return pictureUrl;
  }

  public String getPoiId() {
    return poiId;
  }

  @Override
  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  @Override
  public Date getUpdatedAt() {
    return updatedAt;
  }

  public boolean isEventAttendingCount() {
    return eventAttendingCount;
  }
}
