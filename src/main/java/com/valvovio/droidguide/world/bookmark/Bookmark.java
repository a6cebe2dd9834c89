/*
 * Holds a user favorite as a snapshot of one guide item: its id, name, parent id, coordinates and
 * a type string. The item comes from a city walk, layer, page, place or tour, or is resolved from
 * a GuideUrl. The type string drives later behavior: the is* predicates compare it, and getIcon
 * and getUrl choose their result from those predicates. Fields carry @Column names for local
 * storage, and most carry @SerializedName keys. getJsonSyncData and updateFromJsonSyncData convert
 * to and from the sync map. The backing Place is kept lazily and resolved through a TagManager
 * only when first needed.
 */
package com.valvovio.droidguide.world.bookmark;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.citywalks.CityWalk;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.layer.Layer;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.tour.Tour;
import com.valvovio.mapper.Column;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Represents an item that has been bookmarked as user favorite.
 */
public class Bookmark implements Synchronizable {

  /**
   * Key shared by storage and sync; for layers the server sees it with the MG__ prefix that
   * getJsonSyncData adds.
   */
  @Column("id")
  @SerializedName("id")
  private String id;

  @Column("name")
  private String name;

  @Column("lat")
  @SerializedName("lat")
  private float lat;

  @Column("lng")
  @SerializedName("lng")
  private float lng;

  /**
   * Id of the containing location; it may be null until lookForMissingParent fills it from the
   * resolved place.
   */
  @Column("parent")
  @SerializedName("location_id")
  private String parent;

  /**
   * The constructors set one of "poi", "location", "section", "phrasebook", "tour", "layer" or
   * "citywalk". updateFromJsonSyncData can set any string the server sends.
   */
  @Column("type")
  @SerializedName("type")
  private String type;

  @Column("is_deleted")
  @SerializedName("is_deleted")
  private boolean deleted;

  @Column("updated_at")
  @SerializedName("updated_at")
  private Date updatedAt;
  /**
   * Local-only flag: it has no serialized name and getJsonSyncData does not write it.
   */
  @Column("needs_sync")
  private boolean needsSync;

  /**
   * Cached resolved place; it has no column, so a bookmark loaded from storage has it null until
   * getPlace resolves it.
   */
  private Place place;

  public Bookmark() {}

  /**
   * Used by the sync adapter for a server bookmark not stored locally yet; updateFromJsonSyncData
   * fills the rest.
   */
  public Bookmark(String id) {
    this.id = id;
  }

  public Bookmark(CityWalk cityWalk) {
    type = "citywalk";
    id = cityWalk.getId();
    parent = cityWalk.getParentId();
    name = cityWalk.getTitle();
  }

  public Bookmark(Layer layer) {
    type = "layer";
    id = layer.getId();
    parent = layer.getParentId();
    name = layer.getName();
  }

  /**
   * Phrasebook pages get their own type, but isPage accepts both "phrasebook" and "section", so
   * both share the intro icon and the /section/ URL.
   */
  public Bookmark(HtmlPage htmlPage) {
    if (htmlPage.isPhrasebook()) {
      type = "phrasebook";
    } else {
      type = "section";
    }
    id = htmlPage.getId();
    parent = htmlPage.getParentId();
    name = htmlPage.getName();
  }

  /**
   * Only Poi and LocationSnippet are accepted; any other Place subtype throws
   * IllegalStateException. Coordinates are narrowed from double to float.
   */
  public Bookmark(Place place) {
    if (place instanceof Poi) {
      type = "poi";
      parent = place.getParentId();
    } else if (place instanceof LocationSnippet) {
      type = "location";
      parent = place.getParentId();
    } else {
      throw new IllegalStateException();
    }
    this.place = place;
    id = place.getId();
    name = place.getName();
    lat = (float) place.getLatitude();
    lng = (float) place.getLongitude();
  }

  public Bookmark(Tour tour) {
    type = "tour";
    id = tour.getId();
    parent = tour.getParentId();
    name = tour.getName();
  }

  /**
   * Returns null for a null URL, for an item the store cannot find, and for any URL kind other
   * than poi, location, section or tour.
   */
  @Nullable
  public static Bookmark fromUrl(GuideUrl url, LocationStore locationStore) {
    if (url == null) {
      return null;
    } else if (url.isPoi()) {
      Poi poi = url.getPoi(locationStore);
      if (poi == null) {
        return null;
      }
      return new Bookmark(poi);
    } else if (url.isLocation()) {
      LocationSnippet loc = url.getLocation(locationStore);
      if (loc == null) {
        return null;
      }
      return new Bookmark(loc);
    } else if (url.isSection()) {
      HtmlPage section = url.getSection(locationStore);
      if (section == null) {
        return null;
      }
      return new Bookmark(section);
    } else if (url.isTour()) {
      Tour tour = url.getTour(locationStore);
      if (tour == null) {
        return null;
      }
      return new Bookmark(tour);
    }
    return null;
  }

  /**
   * A POI takes the activity icon for its resolved place's icon tag. It falls back to the sights
   * drawable when the place is unresolved or has no tag. Other types map to a fixed drawable, and
   * unknown types get ic_empty.
   */
  public int getIcon(TagManager tagManager) {
    if (isPoi()) {
      int res = R.drawable.sights;
      Place place = getPlace(tagManager);
      if (place != null) {
        String tag = place.getIcon();
        if (!Strings.isNullOrEmpty(tag)) {
          return Icons.iconForActivity(tag, R.drawable.sights);
        }
      }
      return res;
    } else if (isLocation()) {
      return R.drawable.ic_act_destinations;
    } else if (isPage()) {
      return R.drawable.ic_act_intro;
    } else if (isTour()) {
      return R.drawable.ic_act_tours;
    } else if (isLayer()) {
      return R.drawable.ic_act_layers;
    } else if (isCityWalk()) {
      return R.drawable.ic_act_citywalk;
    } else {
      return R.drawable.ic_empty;
    }
  }

  public String getId() {
    return id;
  }

  /**
   * Layers get the prefix "MG__" prepended to their id to form the server id.
   */
  @Override
  public Map getJsonSyncData() {
    Map map = Maps.newHashMap();

    String serverId = id;
    if (isLayer()) {
      // Prefix with MG__ for mini guides
      serverId = MINI_GUIDE_IOS_ID_PREFIX + id;
    }
    map.put("id", serverId);

    map.put("type", type);
    map.put("name", name);
    map.put("lat", lat);
    map.put("lng", lng);
    // Sent under "location_id", the same key the field's serialized name uses and
    // updateFromJsonSyncData reads.
    map.put("location_id", parent);

    map.put("is_deleted", deleted);
    SynchronizeService.addTimeToMap(map, "updated_at", updatedAt);
    return map;
  }

  public float getLatitude() {
    return lat;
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
   * Resolves once and caches the place. While the tag manager isn't ready, or the lookup yields
   * null, it returns null without caching, so a later call can still succeed.
   */
  public Place getPlace(TagManager tagManager) {
    if (place == null) {
      if (tagManager.isReady()) {
        place = tagManager.getFeature(id);
      }
    }
    return place;
  }

  public String getType() {
    return type;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  /**
   * Builds a local path for GuideUrl; for example a poi with id "123" gives "/poi/123". City walks
   * have no path, so like unknown types they get null and an error log.
   */
  @Nullable
  public String getUrl() {
    String url;
    if (isPoi()) {
      url = "/poi/" + getId();
    } else if (isLocation()) {
      url = "/loc/" + getId();
    } else if (isPage()) {
      url = "/section/" + getId();
    } else if (isTour()) {
      url = "/tour/" + getId();
    } else if (isLayer()) {
      url = "/layer/" + getId();
    } else {
      url = null;
      Log.e("Valvovio", "Unknown bookmark type: " + getType());
    }
    return url;
  }

  public boolean hasParent() {
    return !Strings.isNullOrEmpty(getParent());
  }

  public boolean isCityWalk() {
    return "citywalk".equals(type);
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isLayer() {
    return "layer".equals(type);
  }

  public boolean isLocation() {
    return "location".equals(type);
  }

  public boolean isPage() {
    return "section".equals(type) || "phrasebook".equals(type);
  }

  /**
   * Tours count as places here, but layers, pages and city walks do not.
   */
  public boolean isPlace() {
    return isPoi() || isTour() || isLocation();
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
   * Acts only while the parent is null: it takes the parent from the resolved place and stores it
   * in UserDatabase when it is non-empty. If the place can't be resolved yet, nothing changes and
   * the call can be repeated.
   */
  public void lookForMissingParent(TagManager tagManager) {
    if (parent == null) {
      Place place = getPlace(tagManager);
      if (place != null) {
        parent = place.getParentId();
        if (!Strings.isNullOrEmpty(parent)) {
          UserDatabase.get().setFavoriteParent(this, parent);
        }
      }
    }
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public void updateFromJsonSyncData(Map sync) throws RuntimeException, ParseException {
    // Anything but a Boolean true counts as not deleted, including a missing key or the string
    // "true".
    deleted = Boolean.TRUE.equals(sync.get("is_deleted"));

    Object o = sync.get("name");
    name = o == null ? "" : o.toString();
    o = sync.get("lat");
    // A missing coordinate becomes 0. Values are parsed from their string form, so numbers and
    // numeric strings both work, and a non-numeric string throws NumberFormatException.
    lat = o == null ? 0 : Float.parseFloat(o.toString());
    o = sync.get("lng");
    lng = o == null ? 0 : Float.parseFloat(o.toString());
    o = sync.get("location_id");
    parent = o == null ? null : o.toString();
    // Unlike the other fields, type has no default: a missing "type" key makes this line throw.
    type = sync.get("type").toString();

    updatedAt = SynchronizeService.getTimeFromMap(sync, "updated_at");
  }

  /**
   * Prefix for layers stored on the server.
   */
  public static final String MINI_GUIDE_IOS_ID_PREFIX = "MG__";
}
