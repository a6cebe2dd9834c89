/*
 * Holds one named user setting as a string value, with creation and update times and a needs-sync
 * flag, all mapped to database columns through @Column. For sync it writes itself to a map keyed
 * by id and value. It applies an incoming map by copying the value and timestamps, then clearing
 * the flag. Typed readers interpret the string as a boolean, an int, a JSON array of strings or of
 * bookings, or a dotted premium key that names a location.
 */
package com.valvovio.droidguide.world.account;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.world.booking.Booking;
import com.valvovio.droidguide.world.sync.Synchronizable;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.mapper.Column;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

public class UserProperty implements Synchronizable {
  public UserProperty() {

  }

  public UserProperty(String name) {
    this.name = name;
  }

  @Column("created_at")
  private Date createdAt;
  @Column("updated_at")
  private Date updatedAt;
  @Column("needs_sync")
  private boolean needsSync;

  @Column("name")
  private String name;
  @Column("value")
  private String value;

  public boolean doesNeedSync() {
    return needsSync;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  @Override
  public Map getJsonSyncData() {
    Map m = Maps.newHashMap();
    // The sync id sent to the server is the property name, not a database row id.
    m.put("id", name);
    m.put("value", value);
    SynchronizeService.addTimeToMap(m, "created_at", createdAt);
    SynchronizeService.addTimeToMap(m, "updated_at", updatedAt);
    return m;
  }

  public String getName() {
    return name;
  }

  @Nullable
  public String getPartialProLocationId() {
    String delims = "\\.";
    // tokens[3] = "premium_ca" gives locationId = ca
    String[] tokens = name.split(delims);
    // All checks must pass: exactly four dot-separated tokens, fixed first and second tokens, a
    // premium_ prefix on the last one, and a value of exactly true. The same key with value false,
    // or with a fifth token, returns null.
    if (tokens.length == 4 && "iap:com".equals(tokens[0]) && "valvovio".equals(tokens[1])
        && tokens[3].startsWith("premium_") && "true".equals(value)) {
      // 8 is the length of premium_, so only the suffix remains; a bare premium_ yields an empty
      // string.
      return tokens[3].substring(8);
    }
    return null;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public String getValue() {
    return value;
  }

  /**
   * Only null counts as empty; an empty string does not.
   */
  public boolean isEmpty() {
    return getValue() == null;
  }

  public void setCreatedAt(Date d) {
    createdAt = d;
  }

  public void setNeedsSync(boolean needsSync) {
    this.needsSync = needsSync;
  }

  public void setUpdatedAt(Date d) {
    updatedAt = d;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Nullable
  public List<Booking> toBookings() {
    // A null or empty value returns null rather than an empty list.
    if (Strings.isNullOrEmpty(getValue())) {
      return null;
    }
    JSONArray jarray;
    try {
      jarray = new JSONArray(getValue());
    } catch (JSONException ex) {
      Log.e("Valvovio", "Bookings user property value not a JSONArray? " + getValue());
      return null;
    }
    List<Booking> list = Lists.newArrayList();
    // Elements that fail to parse as a Booking are logged and skipped, so the list can be shorter
    // than the array.
    for (int i = 0; i < jarray.length(); i++) {
      try {
        Booking b = new Booking(jarray.getJSONObject(i));
        list.add(b);
      } catch (JSONException ex) {
        Log.e("Valvovio", "Skipping array element not JSONObject: " + i + ", " + getValue());
      }
    }
    return list;
  }

  public boolean toBoolean() {
    // The value true in any letter case, or exactly 1, gives true; null and any other text give
    // false.
    return "true".equalsIgnoreCase(getValue()) || "1".equals(getValue());
  }

  public int toInt() {
    int res = 0;
    // Null, empty and non-numeric values, and numbers outside the int range, all give 0, so a
    // stored 0 can't be told apart from a failed parse.
    if (!Strings.isNullOrEmpty(getValue())) {
      try {
        res = Integer.parseInt(getValue());
      } catch (NumberFormatException ex) {
      }
    }
    return res;
  }

  /**
   * Tries to parse this as a json array of strings. Returns null if this can't be parsed that way.
   */
  @Nullable
  public List<String> toStringListFromJson() {
    JSONArray jarray;
    // Unlike toBookings, an empty string reaches the JSON parser, fails, and is logged before null
    // is returned.
    if (getValue() != null) {
      try {
        jarray = new JSONArray(getValue());
      } catch (JSONException ex) {
        Log.e("Valvovio", "User property value not a JSONArray? " + getValue());
        return null;
      }
      List<String> list = Lists.newArrayList();
      for (int i = 0; i < jarray.length(); i++) {
        try {
          String e = jarray.getString(i);
          list.add(e);
        } catch (JSONException ex) {
          Log.e("Valvovio", "Skipping array element not String: " + i + ", " + getValue());
        }
      }
      return list;
    } else {
      return null;
    }
  }

  @Override
  public void updateFromJsonSyncData(Map m) throws RuntimeException, ParseException {
    Object v = m.get("value");
    // A non-string value is stored through toString, so a numeric 5 becomes "5"; a missing value
    // sets the value to null.
    setValue(v == null ? null : v.toString());
    setCreatedAt(SynchronizeService.getTimeFromMap(m, "created_at"));
    setUpdatedAt(SynchronizeService.getTimeFromMap(m, "updated_at"));
    // Data just received from the server is marked as not needing upload.
    setNeedsSync(false);
  }
}
