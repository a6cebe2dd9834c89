/*
 * UserEvent is one analytics record. Its fields map to database columns through @Column and to
 * sync data through explicit maps. addUserEvent fills a new event with the app version, device id,
 * caller-given category and location, the last known GPS fix and optional JSON, then hands it to
 * UserDatabase. getContentValues provides the stored columns. getJsonSyncData and
 * updateFromJsonSyncData convert to and from the key/value form SynchronizeService works with.
 */
package com.valvovio.droidguide.world.location;

import android.content.ContentValues;
import android.location.Location;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.util.Device;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.mapper.Column;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class UserEvent implements Synchronizable {
  @Column("created")
  private Date created;

  /**
   * The sync key "event_id" is written and read by hand in the map methods below as well.
   */
  @SerializedName(value = "event_id")
  @Column("_id")
  private String id;

  @Column("major")
  private String major;

  @Column("minor")
  private String minor;

  @Column("location")
  private String location;

  /**
   * Coordinates are stored as floats, so they lose precision against the double values from
   * Location.
   */
  @Column("lat")
  private float lat;

  @Column("lng")
  private float lng;

  @Column("json")
  private String json;

  @Column("version")
  private String version;

  @Column("device_id")
  private String deviceId;

  /**
   * locProvider must be non-null; a provider with no current location records a null location id.
   */
  public static void addUserEvent(String major, String minor, MenuUtil.LocationProvider locProvider,
                                  @Nullable JSONObject json) {
    LocationSnippet loc = locProvider.getLocation();
    addUserEvent(major, minor, loc == null ? null : loc.getId(), json);
  }

  public static void addUserEvent(String major, String minor, String locationId,
                                  @Nullable JSONObject json) {
    UserEvent event = new UserEvent();

    // Version.
    event.setVersion(Analytics.getPackageVersion());

    // Device ID.
    event.setDeviceId(Device.get().getId());

    // Major:
    event.setMajor(major);

    // Minor:
    event.setMinor(minor);

    event.setLocation(locationId);

    Location currentLoc = LocationRequester.get().getLocation();
    // With no fix, both coordinates are 0, which looks the same as a real fix at latitude 0,
    // longitude 0.
    if (currentLoc == null) {
      event.setLat(0);
      event.setLng(0);
    } else {
      event.setLat((float) currentLoc.getLatitude());
      event.setLng((float) currentLoc.getLongitude());
    }
    // A null JSON object and one with no keys are both stored as an empty string.
    event.setJson((json == null || json.length() == 0) ? "" : json.toString());

    UserDatabase.get().addUserEvent(event);
  }

  private String parseString(Object o) {
    // Keeps a missing value as null instead of the text "null" that String.valueOf would give for
    // a null object.
    return o == null ? null : String.valueOf(o);
  }

  /**
   * id and created are not put into these values.
   */
  public ContentValues getContentValues() {
    ContentValues values = new ContentValues();
    values.put("lat", getLat());
    values.put("lng", getLng());
    values.put("location", getLocation());
    values.put("major", getMajor());
    values.put("minor", getMinor());
    values.put("json", getJson());
    values.put("version", getVersion());
    values.put("device_id", getDeviceId());
    return values;
  }

  public Date getCreated() {
    return created;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getId() {
    return id;
  }

  public String getJson() {
    return json;
  }

  /**
   * Adds fields that are not stored columns: "app" is the last used guide id, or "world" when
   * there is none, and "platform" is a fixed string.
   */
  public Map getJsonSyncData() {
    Map map = Maps.newHashMap();
    SynchronizeService.addTimeToMap(map, "created", created);
    map.put("event_id", id);
    map.put("major", major);
    map.put("minor", minor);
    map.put("location", location);
    map.put("lat", lat);
    map.put("lng", lng);
    map.put("json", json);
    String lastUsedId = LocationStore.getLastUsedNonWorldGuideId();
    map.put("app", Strings.isNullOrEmpty(lastUsedId) ? "world" : lastUsedId);
    map.put("version", version);
    map.put("device_id", deviceId);
    map.put("platform", "Android");
    return map;
  }

  public double getLat() {
    return lat;
  }

  public double getLng() {
    return lng;
  }

  public String getLocation() {
    return location;
  }

  public String getMajor() {
    return major;
  }

  public String getMinor() {
    return minor;
  }

  public String getVersion() {
    return version;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setJson(String json) {
    this.json = json;
  }

  public void setLat(float lat) {
    this.lat = lat;
  }

  public void setLng(float lng) {
    this.lng = lng;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public void setMajor(String major) {
    this.major = major;
  }

  public void setMinor(String minor) {
    this.minor = minor;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void updateFromJsonSyncData(Map m)
      throws RuntimeException, ParseException {
    id = parseString(m.get("event_id"));
    major = parseString(m.get("major"));
    minor = parseString(m.get("minor"));
    location = parseString(m.get("location"));
    created = SynchronizeService.getTimeFromMap(m, "created");
    // lat and lng are required: a missing key throws NullPointerException, and text that is not a
    // number throws NumberFormatException. Either way the method stops part-way, with the fields
    // before it already overwritten.
    lat = Float.parseFloat(m.get("lat").toString());
    lng = Float.parseFloat(m.get("lng").toString());
    json = parseString(m.get("json"));
    version = parseString(m.get("version"));
    deviceId = parseString(m.get("device_id"));
  }
}
