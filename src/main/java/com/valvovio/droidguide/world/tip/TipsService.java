/*
 * Caches tips fetched as JSON in a local SQLite database (tips.db) and returns them per POI. It is
 * a lazily created singleton. As a FetchAdapter it supplies the key "checkin" and a query by
 * location id, and updateFromJson writes each tip with INSERT OR REPLACE, so refetching an id
 * overwrites its row. getTipsForPoi reads rows back newest-updated first and maps them to Tip
 * objects.
 */
package com.valvovio.droidguide.world.tip;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvovio.droidguide.util.SQLitePersistentOpenHelper;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.sync.FetchAdapter;
import com.valvovio.mapper.CursorMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsService implements FetchAdapter {
  private static TipsService singleton;
  private final TipDatabase db;
  /**
   * Static mapper shared by all reads; it binds columns to Tip fields by their Column names.
   */
  private static final CursorMapper<Tip> tipMapper = CursorMapper.create(Tip.class);

  private class TipDatabase extends SQLitePersistentOpenHelper {
    private static final String DATABASE_NAME = "tips.db";
    private static final int CURRENT_VERSION = 1;

    public TipDatabase() {
      super(DATABASE_NAME, CURRENT_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
      // Steps one version at a time, running the case for each version reached. With oldVersion 0
      // and currentVersion 1 there is one pass, and ++version gives 1, which creates the table. IF
      // NOT EXISTS makes a repeated pass harmless.
      int version = oldVersion;
      while (version < currentVersion) {
        switch (++version) {
          case CURRENT_VERSION:
            db.execSQL("CREATE TABLE IF NOT EXISTS tip (_id TEXT PRIMARY KEY, created_at DATETIME, event_attending_count BOOLEAN, event_id TEXT, event_start_timestamp TEXT, event_venue_name TEXT, loc_id TEXT, message TEXT, picture_url TEXT, poi_id TEXT, thumbnail_url TEXT, updated_at DATETIME, fb_id TEXT, fb_link TEXT, fb_name TEXT, fb_picture_url TEXT, fb_username TEXT, image_height INTEGER, image_width INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS tipLocationId ON tip(loc_id)");
            // The poi_id index serves the lookup in getTipsForPoi.
            db.execSQL("CREATE INDEX IF NOT EXISTS tipPoiId ON tip(poi_id)");
            break;
          default:
            break;
        }
      }
    }
  }

  private TipsService() {
    db = new TipDatabase();
  }

  /**
   * Synchronized so that concurrent first calls create only one instance and one database helper.
   */
  public synchronized static TipsService get() {
    if (singleton == null) {
      singleton = new TipsService();
    }
    return singleton;
  }

  /**
   * created_by, id, created_at_timestamp, event_attending_count, loc_id, updated_at_timestamp and
   * created_by.id are required; a missing one throws JSONException. The other fields become SQL
   * NULL when absent or JSON null, because isNull is true in both cases.
   */
  private void storeTipInDb(JSONObject tip) throws JSONException {
    JSONObject createdBy = tip.getJSONObject("created_by");
    JSONObject imageSize = tip.optJSONObject("image_size");

    final String insertTip = " INSERT OR REPLACE INTO tip (_id, "
        + "created_at, "
        + "event_attending_count, "
        + "event_id, "
        + "event_start_timestamp, "
        + "event_venue_name, "
        + "loc_id, "
        + "message, "
        + "picture_url, "
        + "poi_id, "
        + "thumbnail_url, "
        + "updated_at, "
        + "fb_id, "
        + "fb_link, "
        + "fb_name, "
        + "fb_picture_url, "
        + "fb_username, "
        + "image_height, "
        + "image_width"
        + ") "
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Bind values must stay in the same order as the column list, 19 in total. Timestamps arrive
    // in seconds and are stored in milliseconds, so 1500 becomes 1500000.
    db.getWritableDatabase().execSQL(insertTip, new Object[] {tip.getString("id"),
        tip.getLong("created_at_timestamp") * 1000,
        tip.getLong("event_attending_count"),
        tip.isNull("event_id") ? null : tip.getString("event_id"),
        tip.isNull("event_start_timestamp") ? null : tip.getString("event_start_timestamp"),
        tip.isNull("event_venue_name") ? null : tip.getString("event_venue_name"),
        tip.getString("loc_id"),
        tip.isNull("message") ? null : tip.getString("message"),
        tip.isNull("picture_url") ? null : tip.getString("picture_url"),
        tip.isNull("poi_id") ? null : tip.getString("poi_id"),
        tip.isNull("thumbnail_url") ? null : tip.getString("thumbnail_url"),
        tip.getLong("updated_at_timestamp") * 1000,
        createdBy.getString("id"),
        createdBy.isNull("link") ? null : createdBy.getString("link"),
        createdBy.isNull("name") ? null : createdBy.getString("name"),
        createdBy.isNull("picture_url") ? null : createdBy.getString("picture_url"),
        createdBy.isNull("username") ? null : createdBy.getString("username"),
        imageSize == null ? null : imageSize.optLong("height"),
        imageSize == null ? null : imageSize.optLong("width"),
    });
  }

  /**
   * Stops at the first malformed tip and propagates the JSONException. Tips already written stay
   * stored.
   */
  private void storeTipsJson(JSONArray tips) throws JSONException {
    int n = tips.length();
    for (int i = 0; i < n; ++i) {
      storeTipInDb(tips.getJSONObject(i));
    }
  }

  @Override
  public Map<String, String> composeQueryDict(LocationSnippet location) {
    Map<String, String> queryDict = new HashMap<String, String>(1);
    // Location id is the only query parameter sent for the fetch.
    queryDict.put("loc_id", location.getId());
    return queryDict;
  }

  @Override
  public String getKey() {
    return "checkin";
  }

  public List<Tip> getTipsForPoi(String poiId) {
    // A null column list selects every column, and rows are ordered by updated_at, newest first.
    Cursor cursor = db.getReadableDatabase().query("tip", null, "poi_id = ?", new String[] {poiId}, null, null, "updated_at DESC");
    return tipMapper.map(cursor);
  }

  @Override
  public void onFetchCompleted(LocationSnippet location) {}

  @Override
  public void updateFromJson(JSONArray jsonArray, LocationSnippet location) throws JSONException {
    storeTipsJson(jsonArray);
  }
}
