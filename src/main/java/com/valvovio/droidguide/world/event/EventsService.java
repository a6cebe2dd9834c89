/*
 * Keeps fetched events in a local SQLite table and answers queries over them for the rest of the
 * app. As a FetchAdapter it supplies the request parameters for a location and receives the
 * server's JSON array in updateFromJson. That method first deletes old events, then inserts or
 * replaces each entry inside one transaction. Start and end times are stored as milliseconds since
 * the epoch, and the read methods compare them with the current time in SQL before mapping the
 * rows to Event. One shared instance is created on the first call to get().
 */
package com.valvovio.droidguide.world.event;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.FetchAdapter;
import com.valvovio.mapper.CursorMapper;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsService implements FetchAdapter {
  /**
   * Maps cursor rows onto Event fields through their column annotations.
   */
  private static final CursorMapper<Event> eventMapper = CursorMapper.create(Event.class);

  private EventDatabase db;

  private static EventsService singleton;

  /**
   * Projection used by every query that returns whole events.
   */
  private static String[] EVENT_COLUMNS = new String[] {
          "_id", "name", "description", "start_time", "end_time", "is_date_only", "location_id",
          "location_name", "venue_id", "lat", "lng", "image_url", "booking_url", "score", "types",
          "groups"
  };

  /**
   * Synchronized so that concurrent first calls create only one instance and one database helper.
   */
  public static synchronized EventsService get() {
    if (singleton == null) {
      singleton = new EventsService();
    }
    return singleton;
  }

  private EventsService() {
    db = new EventDatabase();
  }

  private void deleteOldEvents() {
    // Removes events that started more than 30 days ago. That is 30 * 24 * 60 * 60 = 2,592,000
    // seconds before now, times 1000 because start_time is in milliseconds.
    db.getWritableDatabase().execSQL("DELETE from event where start_time < "
        + "(strftime('%s','now') - 30 * 24 * 60 * 60) * 1000");
  }

  private String getLatestEventDate() {
    // Reads only the newest start time, using descending order and a limit of one row.
    Cursor c = db.getReadableDatabase().query("event", new String[] {"start_time"},
        null, null, null, null, "start_time DESC", "1");
    try {
      c.moveToFirst();
      // An empty table leaves the cursor past the last row, which gives null.
      if (c.isAfterLast()) {
        return null; // No date.
      }
      Long start_time_utc = Long.valueOf(c.getString(0));
      Date date = new Date(start_time_utc);
      // Formats the millisecond value as year-month-day in the default time zone.
      return FastDateFormat.getInstance("yyyy-MM-dd").format(date);
    } finally {
      c.close();
    }
  }

  private void maybeDownloadEventImage(String imageUrl) {
    if (Network.hasWifiConnectivity() && (Strings.isNullOrEmpty(imageUrl))) {
      // TODO: Consider downloading the image here.
    }
  }

  private List<Map<String, String>> parseJson(String json) {
    Gson gson = new GsonBuilder().create();
    Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
    return gson.<List<Map<String, String>>>fromJson(json, type);
  }

  private void storeEventInDb(JSONObject o) throws JSONException {
    // INSERT OR REPLACE is keyed on _id, so a refetched event overwrites its earlier row.
    // Appending "000" turns the server's seconds into milliseconds, for example "1234" becomes
    // "1234000". Any missing key makes getString throw JSONException. Only booking_url may be
    // null.
    db.getWritableDatabase().execSQL(
      "INSERT OR REPLACE INTO event (_id, name, description, start_time, "
      + "end_time, is_date_only, location_id, location_name, venue_id, lat, "
      + "lng, image_url, booking_url, score, groups) "
      + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      new String[] {
          o.getString("id"),
          o.getString("name"),
          o.getString("description"),
          o.getString("start_time") + "000",
          o.getString("end_time") + "000",
          o.getString("is_date_only"),
          o.getString("location_id"),
          o.getString("location_name"),
          o.getString("venue_id"),
          o.getString("lat"),
          o.getString("lng"),
          o.getString("image_url"),
          o.isNull("booking_url") ? null : o.getString("booking_url"),
          o.getString("score"),
          o.getString("groups")
      });
  }

  /**
   * Counts only upcoming events. It is true for one or more.
   */
  public boolean areThereEventsInDb(String locId) {
    long count =  DatabaseUtils.longForQuery(db.getReadableDatabase(),
        "SELECT COUNT(_id) FROM event WHERE start_time > strftime('%s','now') * 1000 and location_id = ?",
        new String[] { locId });
    return count > 0;
  }

  private static final int PREFETCH_DAYS = 7;

  @Override
  public Map<String, String> composeQueryDict(LocationSnippet location) {
    // Request parameters: the location id, a seven-day window and English text.
    Map<String, String> query = new HashMap<String, String>();
    query.put("loc_id", location.getId());
    query.put("days", Integer.toString(PREFETCH_DAYS));
    query.put("lang", "en");
    return query;
  }

  public int countEventsForNextSevenDaysForLoc(String location) {
    // Counts events for the location that start after now, and LocationStore.getInt reads the
    // count from the cursor.
    Cursor cursor = db.getReadableDatabase().query("event", new String[] { "COUNT(1)" },
        "start_time > strftime('%s','now') * 1000 AND location_id = ?",
        new String[] { location }, null, null, null);
    return LocationStore.getInt(cursor);
  }

  public Event getEvent(String eventId) {
    // EventActivity treats a null result as an unknown id.
    Cursor c = db.getReadableDatabase().query("event", EVENT_COLUMNS,
        "_id = ?", new String[] { eventId }, null, null, null);
    return eventMapper.mapSingle(c);
  }

  @Nullable
  public Event getEventWithUrl(String url) {
    // The path after the website prefix is used as a venue id, and the most recent event at that
    // venue is returned. URLs without the prefix give null.
    final String venue = Event.extractIdFromWebsiteUrl(url);
    if (venue == null) {
      return null;
    } else {
      return getLatestEventForVenueId(venue);
    }
  }

  public List<Event> getEventsForNextSevenDaysForLoc(String location) {
    Cursor c = db.getReadableDatabase().query("event", EVENT_COLUMNS,
        "start_time > strftime('%s','now') * 1000 AND location_id = ?",
        new String[] { location }, null, null, "start_time");
    return eventMapper.map(c);
  }

  public List<Event> getFutureEventsForVenueId(String venue) {
    // A null or empty venue gives null rather than an empty list.
    if (Strings.isNullOrEmpty(venue)) {
      return null;
    } else {
      Cursor c = db.getReadableDatabase().query("event", EVENT_COLUMNS,
          "start_time > strftime('%s','now') * 1000 AND venue_id = ?",
          new String[] { venue }, null, null, "start_time");
      return eventMapper.map(c);
    }
  }

  @Override
  public String getKey() {
    return "event";
  }

  public Event getLatestEventForVenueId(String venue) {
    if (Strings.isNullOrEmpty(venue)) {
      return null;
    } else {
      // Newest start time first, limited to one row, whether that event is past or future.
      Cursor c = db.getReadableDatabase().query("event", EVENT_COLUMNS,
          "venue_id = ?",
          new String[] { venue }, null, null, "start_time DESC", "1");
      return eventMapper.mapSingle(c);
    }
  }

  /**
   * All the storing work happens in updateFromJson, so nothing is left to do here.
   */
  @Override
  public void onFetchCompleted(LocationSnippet location) {
  }

  @Override
  public void updateFromJson(JSONArray values, LocationSnippet location) throws JSONException {
    // Runs before and outside the transaction, so old events are deleted even when a later insert
    // fails.
    deleteOldEvents();
    SQLiteDatabase database = db.getWritableDatabase();
    database.beginTransaction();
    try {
      int count = values.length();
      for (int i = 0; i < count; ++i) {
        // A database error on one event is logged and skipped, so the others still commit. A
        // JSONException propagates instead, and because the transaction is then never marked
        // successful, every insert is rolled back.
        try {
          storeEventInDb(values.getJSONObject(i));
        } catch (SQLiteException e) {
          Log.e("Valvovio", e.toString());
        }
      }
      database.setTransactionSuccessful();
    } finally {
      // Always ends the transaction, and it commits only when setTransactionSuccessful was
      // reached.
      database.endTransaction();
    }

  }

}
