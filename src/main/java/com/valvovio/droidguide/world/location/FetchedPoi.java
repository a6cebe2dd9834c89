/*
 * Represents a point of interest whose fields are filled from mapped columns and which is bound to
 * a LocationStore. For a POI that is not new, it lazily loads the stored Poi with the same id and
 * uses it as a fallback description. The property list is built on the first call to getProperties
 * and contains only non-empty fields. update(Poi) merges this fetched data into an existing Poi,
 * mostly overwriting only with values that are non-empty or non-zero.
 */
package com.valvovio.droidguide.world.location;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.Property;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.Column;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class FetchedPoi extends Poi {

  @Column("activity_id") private String activityId;
  @Column("address") private String address;
  @Column("created_at") private Date createdAt;
  @Column("created_by_user_id") private String createdByUserId;
  @Column("created_by_user_name") private String createdByUserName;
  @Column("cuisine") private String cuisine;
  /**
   * Not mapped from a column; isCreatedByCurrentUser compares the creator id against it.
   */
  private String currentUserId;
  @Column("directions") private String directions;
  @Column("email") private String email;
  @Column("id") private String id;
  @Column("description") private String intro;
  @Column("is_closed") private boolean isClosed;
  @Column("is_new") private boolean isNew;
  @Column("is_share") private boolean isShare;
  @Column("lat") private double lat;
  @Column("lng") private double lng;
  @Column("loc_id") private String locid;
  @Column("name") private String name;
  @Column("opening_hours") private String openingHours;
  @Column("phone_number") private String phoneNumber;
  @Column("picture_url") private String pictureUrl;
  @Column("price") private String price;
  @Column("sources_name") private String sourcesName;
  @Column("sources_target") private String sourcesTarget;
  @Column("updated_at") private Date updatedAt;
  @Column("website") private String website;

  private LocationStore store = null;
  /**
   * Lazy cache for getEditedPoi; properties below likewise stays null until getProperties builds
   * it.
   */
  private Poi editedPoi = null;
  private List<Property> properties = null;

  public FetchedPoi(LocationStore store) {
    this.store = store;
  }

  /**
   * New POIs have no stored counterpart, so they return null. Otherwise the Poi is looked up by id
   * once and cached; if the store returns null, it is queried again on the next call.
   */
  private Poi getEditedPoi() {
    if (isNew) {
      return null;
    }
    if (editedPoi == null) {
      editedPoi = store.getPoi(this.getId());
    }
    return editedPoi;
  }

  private void initProperties() {
    properties = new ArrayList<Property>();
    maybeAddProperty("Phone", phoneNumber);
    maybeAddProperty("Hours", openingHours);
    maybeAddProperty("Address", address);
    maybeAddProperty("Directions", directions);
    maybeAddProperty("Url", website);
    maybeAddProperty("Email", email);
    maybeAddProperty("Cuisine", cuisine);
    // Sources is added only when there is a target link, and it is labelled with sourcesName even
    // if that is empty.
    if (!Strings.isNullOrEmpty(sourcesTarget)) {
      Property property = new Property("Sources", sourcesName);
      property.setTarget(sourcesTarget);
      properties.add(property);
    }
    maybeAddProperty("Added by", createdByUserName);
    // A numeric price becomes that many dollar signs, so "3" gives "$$$", while a non-numeric
    // value such as "cheap" is added as it is. "0" yields an empty string, which maybeAddProperty
    // skips.
    if (!Strings.isNullOrEmpty(price)) {
      try {
        maybeAddProperty("Price", Strings.repeat("$", Integer.valueOf(price)));
      } catch (NumberFormatException e) {
        maybeAddProperty("Price", price);
      }
    }
  }

  private boolean isCreatedByCurrentUser() {
    // An empty creator id never counts as a match, and a null currentUserId makes equals return
    // false.
    return !Strings.isNullOrEmpty(createdByUserId) && createdByUserId.equals(currentUserId);
  }

  private void maybeAddProperty(String key, String value) {
    if (!Strings.isNullOrEmpty(value)) {
      properties.add(new Property(key, value));
    }
  }

  @Override
  @Nullable
  public String getActivityId(LocationStore locationStore) {
    return activityId;
  }

  @Override
  public String getDescriptionHtml(LocationStore locationStore) {
    // The fetched intro takes precedence; otherwise the stored POI's description is used, or ""
    // when there is none.
    if (!Strings.isNullOrEmpty(intro)) {
      return intro;
    } else {
      Poi editedPoi = getEditedPoi();
      return editedPoi == null ? "" : editedPoi.getDescriptionHtml(locationStore);
    }
  }

  public String getEditedPoiId() {
    // Only a new POI reports its own id here; every other POI returns null.
    if (isNew) {
      return this.id;
    } else {
      return null;
    }
  }

  @Override
  public String getIcon() {
    return activityId;
  }

  @Nonnull
  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getImageId() {
    return null;
  }

  @Override
  public double getLatitude() {
    return lat;
  }

  @Override
  public double getLongitude() {
    return lng;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getPrice() {
    if (Strings.isNullOrEmpty(price)) {
      return "";
    }
    try {
      // For example, "2" gives "$$".
      return StringUtils.repeat("$", Integer.valueOf(price));
    } catch (NumberFormatException e) {
      // non-numeric price is shown as given
      return price;
    }
  }

  public List<Property> getProperties() {
    if (this.properties == null) {
      initProperties();
    }
    return this.properties;
  }

  @Override
  public double getScore() {
    // The score is 10 for the current user's own POIs, 0 for hotels (matched case-insensitively),
    // and 4 for everything else.
    if (isCreatedByCurrentUser()) {
      return 10;
    } else if ("hotels".equalsIgnoreCase(activityId)) {
      return 0;
    } else {
      return 4;
    }
  }

  @Override public boolean hasImage() {
    return !Strings.isNullOrEmpty(pictureUrl);
  }

  @Override public boolean isContentGenerated() {
    return false;
  }

  public void update(Poi poi) {
    // A Poi without an id adopts this one and is marked as not coming from baseline data.
    if (Strings.isNullOrEmpty(poi.getId())) {
      // the POI has no id yet, so it takes this one
      poi.setFromBaselineData(false);
      poi.setId(this.id);
    }
    // The score is raised to at least 4, so 2.5 becomes 4 while 7 stays 7.
    poi.setScore(Math.max(poi.getScore(), 4));
    if (poi.getParentId() == null) {
      poi.setParentId(locid);
    }
    if (!Strings.isNullOrEmpty(this.getName())) {
      poi.setName(name);
    }
    if (!Strings.isNullOrEmpty(intro)) {
      poi.setIntro(intro);
      // Because intro is non-empty here, getDescriptionHtml returns intro itself.
      poi.setDescriptionHTML(getDescriptionHtml(store));
    }
    if (!Strings.isNullOrEmpty(pictureUrl)) {
      poi.setPictureUrl(pictureUrl);
    }
    // A zero in either coordinate counts as missing, so both are copied only when both are
    // non-zero.
    if (lat != 0 && lng != 0) {
      poi.setLat(lat);
      poi.setLng(lng);
    }
    // This can only mark the Poi as closed; a fetched open state never reopens it.
    if (isClosed) {
      poi.setClosed(isClosed);
    }
    if (!Strings.isNullOrEmpty(activityId)) {
      poi.activityId = activityId;
      poi.setIconName(activityId);
    }
    if (Strings.isNullOrEmpty(poi.getPoiType())) {
      // The exact match "hotels" is case-sensitive here, unlike the check in getScore, and it only
      // fills a type that is still empty.
      if ("hotels".equals(activityId)) {
        poi.setPoitype("hotel");
      }
    }
  }

  public Date wasUpdatedAt() {
    return this.updatedAt;
  }
}
