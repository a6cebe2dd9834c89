/*
 * Holds one user bookmark of a point of interest, location, page (section or phrasebook) or tour,
 * with its name, coordinates and parent id. The type string is set by the matching constructor or
 * by sync data, and it drives getIcon, getUrl and the typed getters. The related Poi,
 * LocationSnippet or Tour is loaded from the stores on first use and kept in a field. Sync
 * exchanges the same values as a map through getJsonSyncData and updateFromJsonSyncData. needsSync
 * is filled only from its mapped column.
 */
package com.valvovio.droidguide.world.location;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.valvovio.droidguide.util.DateParseUtils;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.tour.Tour;
import com.valvovio.mapper.Column;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

public class Bookmark implements Synchronizable {
  @SerializedName(value = "id") @Column("id") private String id;
  @Column("needs_sync") private boolean needsSync;
  @SerializedName(value = "type") @Column("type") private String type;
  @Column("name") private String name;
  @SerializedName(value = "lat") @Column("lat") private float lat;
  @SerializedName(value = "lng") @Column("lng") private float lng;
  /**
   * The same value is named location_id in JSON and sync data but parent in the database column.
   */
  @SerializedName(value = "location_id") @Column("parent") private String parent;
  @SerializedName(value = "is_deleted") @Column("is_deleted") private boolean deleted;
  @SerializedName(value = "updated_at") @Column("updated_at") private Date updatedAt;

  /**
   * Resolved objects: set by the Place constructor or filled lazily by the typed getters.
   */
  private Poi poi;
  private LocationSnippet location;
  private Tour tour;

  public Bookmark() {
  }

  /**
   * A Place that is neither a Poi nor a LocationSnippet leaves type null. Then every is-check is
   * false, getIcon returns the generic icon and getUrl returns null.
   */
  public Bookmark(Place place) {
    if (place instanceof Poi) {
      poi = (Poi) place;
      type = "poi";
      parent = place.getParentId();
    } else if (place instanceof LocationSnippet) {
      location = (LocationSnippet) place;
      type = "location";
      // The country id may be null; lookForMissingParent later falls back to the parent id.
      parent = location.getCountryId();
    }
    id = place.getId();
    name = place.getName();
    lat = (float) place.getLatitude();
    lng = (float) place.getLongitude();
  }

  /**
   * Pages carry no coordinates, so lat and lng stay 0.
   */
  public Bookmark(HtmlPage page) {
    if (page.isPhrasebook()) {
      type = "phrasebook";
    } else {
      type = "section";
    }
    id = page.getId();
    parent = page.getLocation();
    name = page.getName();
  }

  public Bookmark(Tour tour) {
    type = "tour";
    id = tour.getId();
    parent = tour.getLocId();
    name = tour.getName();
  }

  /**
   * Only the id is set; type stays null until updateFromJsonSyncData fills it.
   */
  public Bookmark(String id) {
    this.id = id;
  }

  /**
   * A null result from the store is not cached, so the lookup is retried on the next call.
   */
  private Tour getTour(LocationStore store) {
    if (!isTour()) {
      throw new IllegalStateException();
    }
    if (tour == null) {
      tour = store.getTour(getId());
    }
    return tour;
  }

  /**
   * Checks run in the order poi, location, page, tour; any other type gets the generic bookmark
   * icon.
   */
  public int getIcon() {
    return isPoi() ? R.drawable.places_blue :
        isLocation() ? R.drawable.list_locs :
            isPage() ? R.drawable.list_info : isTour() ? R.drawable.list_tour : R.drawable.list_bookm;
  }

  public String getId() {
    return id;
  }

  /**
   * Keys match the SerializedName values. updated_at is formatted with the ISO 8601 formatter from
   * SynchronizeService, and a null date stays null.
   */
  @Override
  public Map getJsonSyncData() {
    Map data = Maps.newHashMap();
    data.put("id", id);
    data.put("type", type);
    data.put("name", name);
    data.put("lat", lat);
    data.put("lng", lng);
    data.put("location_id", parent);
    data.put("is_deleted", deleted);
    data.put("updated_at",
        updatedAt == null ? null : SynchronizeService.iso8601DateFormat.format(updatedAt));
    return data;
  }

  public float getLatitude() {
    return lat;
  }

  public LocationSnippet getLocation(LocationStore store) {
    if (!isLocation()) {
      throw new IllegalStateException(type);
    }
    if (location == null) {
      location = store.getSlimLocation(id);
    }
    return location;
  }

  public float getLongitude() {
    return lng;
  }

  public String getName() {
    return name;
  }

  public String getParent() {
    return parent;
  }

  /**
   * Only poi and tour bookmarks resolve here. Location and page bookmarks throw, so callers must
   * check the type first.
   */
  public Place getPlace(UserDatabase userDb, LocationStore store) {
    if (isPoi()) {
      return getPoi(userDb, store);
    } else if (isTour()) {
      return getTour(store);
    } else {
      throw new IllegalStateException();
    }
  }

  public Poi getPoi(UserDatabase userDb, LocationStore store) {
    if (!isPoi()) {
      throw new IllegalStateException(type);
    }
    if (poi == null) {
      poi = userDb.getSlimPoiOrUserPoi(id, store);
    }
    return poi;
  }

  public String getType() {
    return type;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  /**
   * For example, a poi with id "abc" gives "/poi/abc". Section and phrasebook both map to the
   * section path.
   */
  @Nullable
  public String getUrl() {
    String url = null;
    if (isPoi()) {
      url = "/poi/" + getId();
    } else if (isLocation()) {
      url = "/loc/" + getId();
    } else if (isPage()) {
      url = "/section/" + getId();
    } else if (isTour()) {
      url = "/tour/" + getId();
    } else {
      Log.e("TravelGuide", "Unknown bookmark type: " + getType());
    }
    return url;
  }

  /**
   * An empty string counts as having no parent.
   */
  public boolean hasParent() {
    return !Strings.isNullOrEmpty(getParent());
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isLocation() {
    return "location".equals(type);
  }

  public boolean isPage() {
    return "section".equals(type) || "phrasebook".equals(type);
  }

  public boolean isPoi() {
    return "poi".equals(type);
  }

  public boolean isTour() {
    return "tour".equals(type);
  }

  public boolean isUnsynced() {
    return needsSync;
  }

  /**
   * Acts only when parent is null; an empty string is kept as it is. A location tries its country
   * id and then its parent id. The database is updated only when a parent was found.
   */
  public void lookForMissingParent(UserDatabase userDb, LocationStore store) {
    if (parent == null) {
      if (isPoi() || isTour()) {
        Place place = getPlace(userDb, store);
        if (place != null) {
          parent = place.getParentId();
        }
      } else if (isLocation()) {
        LocationSnippet loc = getLocation(store);
        if (loc != null) {
          parent = loc.getCountryId();
          if (parent == null) {
            parent = loc.getParentId();
          }
        }
      } else if (isPage()) {
        HtmlPage page = store.getHtmlPage(getId());
        if (page != null) {
          parent = page.getLocation();
        }
      }
      if (parent != null) {
        userDb.setFavoriteParent(this, parent);
      }
    }
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public void updateFromJsonSyncData(Map data) throws ParseException {
    // The sync data must describe this same bookmark id, or an IllegalArgumentException is thrown.
    Preconditions.checkArgument(id.equals(data.get("id")));
    // A missing or non-Boolean value counts as not deleted.
    deleted = Boolean.TRUE.equals(data.get("is_deleted"));
    // name, lat, lng and type must be present; a missing one fails on toString.
    name = data.get("name").toString();
    // Going through toString accepts both numbers and numeric strings, for example 12.5 or "12.5".
    lat = Float.parseFloat(data.get("lat").toString());
    lng = Float.parseFloat(data.get("lng").toString());
    Object parent = data.get("location_id");
    this.parent = parent == null ? null : parent.toString();
    type = data.get("type").toString();
    // If parsing fails, the fields above have already been overwritten.
    updatedAt = DateParseUtils.parseDate(data.get("updated_at"));
  }
}
