/*
 * Stores points of interest received as a JSON array for a location in a local SQLite table and
 * reads them back as FetchedPoi objects. One shared instance, obtained through get(), owns the
 * database helper. updateFromJson replaces a location's rows: it deletes them, parses the array
 * with Gson into FetchedPoiJson objects, and inserts each one inside a single transaction. getPoi
 * and getPois query by id or by location id and map the rows through a CursorMapper cached per
 * guide id. composeQueryDict and getKey supply the location id and the key "userpoi" for the fetch
 * this adapter serves.
 */
package com.valvovio.droidguide.world.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valvovio.droidguide.util.SQLitePersistentOpenHelper;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.location.FetchedPoi;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.CursorMapper;
import com.valvovio.mapper.ObjectFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FetchedPoiService implements FetchAdapter {
  /**
   * Created lazily by get(), which is synchronized so that concurrent first callers still share
   * one instance.
   */
  private static FetchedPoiService singleton = null;

  private FetchedPoiService.Database db;

  private final LruCache<String, CursorMapper<FetchedPoi>> mapperCache;

  private FetchedPoiService() {
    Context context = App.get();
    db = new FetchedPoiService.Database(context);
    // Holds at most 4 mappers; adding a fifth guide id evicts the least recently used one.
    mapperCache = new LruCache<String, CursorMapper<FetchedPoi>>(4);
  }

  /**
   * Removes every row of one location; updateFromJson calls it before inserting the new rows.
   */
  private void deleteFetchedPois(String locId) {
    SQLiteDatabase database = db.getWritableDatabase();
    database.execSQL("DELETE from fetchedpoi where loc_id = ?", new String[] { locId });
  }

  public static synchronized FetchedPoiService get() {
    if (singleton == null) {
      singleton = new FetchedPoiService();
    }
    return singleton;
  }

  /**
   * Returns the mapper cached under the store's guide id. Otherwise it creates one whose factory
   * builds each FetchedPoi with this store, and caches it under that id.
   */
  private CursorMapper<FetchedPoi> getMapper(final LocationStore store) {
    CursorMapper<FetchedPoi> mapper = mapperCache.get(store.getGuideId());
    if (mapper == null) {
      mapper = CursorMapper.create(FetchedPoi.class, new ObjectFactory<FetchedPoi>() {
        @Override
        public FetchedPoi newInstance() {
          return new FetchedPoi(store);
        }
      });
      mapperCache.put(store.getGuideId(), mapper);
    }
    return mapper;
  }

  /**
   * Parses with Gson's default settings, so JSON keys are matched to the snake_case field names
   * exactly as written.
   */
  private List<FetchedPoiJson> parseJson(String userPoi) {
    return new GsonBuilder().create().fromJson(userPoi, new TypeToken<List<FetchedPoiJson>>() {
    }.getType());
  }

  /**
   * Inserts one POI or replaces the row with the same id, which is the primary key. A missing
   * created_by leaves all three creator values null.
   */
  private void storeInDb(FetchedPoiJson pojo) {
    SQLiteDatabase database = db.getWritableDatabase();
    String createdByWebsite = pojo.created_by != null ? pojo.created_by.website : null;
    String createdById = pojo.created_by != null ? pojo.created_by.id : null;
    String createdByName = pojo.created_by != null ? pojo.created_by.username : null;
    String statement = "INSERT OR REPLACE INTO fetchedpoi " +
        "(id, name, description, picture_url, is_new, loc_id, created_by_user_id, created_by_user_name," +
        " activity_id, cuisine, phone_number, opening_hours, address, email, website, directions, price," +
        " lat, lng, created_at, updated_at, is_closed, is_share, sources_target, sources_name) " +
        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Values bind by position to the column list. sources_target gets the creator's website, and
    // sources_name gets the creator's username, which also fills created_by_user_name.
    String[] args = new String[] { pojo.id, pojo.name, pojo.description, pojo.picture_url, pojo.is_new, pojo.loc_id, createdById,
        createdByName, pojo.activity_id, pojo.cuisine, pojo.phone_number, pojo.opening_hours, pojo.address, pojo.email, pojo.website,
        pojo.directions, pojo.price, pojo.lat, pojo.lng, pojo.created_at, pojo.updated_at, pojo.is_closed,
        pojo.is_share, createdByWebsite, createdByName };

    database.execSQL(statement, args);
  }

  @Override
  public Map<String, String> composeQueryDict(LocationSnippet locationSnippet) {
    Map<String, String> queryValues = new HashMap<String, String>(1);
    queryValues.put("loc_id", locationSnippet.getId());
    return queryValues;
  }

  @Override
  public String getKey() {
    return "userpoi";
  }

  public FetchedPoi getPoi(String id, LocationStore store) {
    SQLiteDatabase database = db.getReadableDatabase();
    // id is the primary key, so at most one row matches.
    Cursor cursor = database.query("fetchedpoi", null, "id = ?",
        new String[] { id }, null, null, null);
    return getMapper(store).mapSingle(cursor);
  }

  public List<FetchedPoi> getPois(String locationId, LocationStore store) {
    SQLiteDatabase database = db.getReadableDatabase();
    Cursor cursor = database.query("fetchedpoi", null, "loc_id = ?",
        new String[] { locationId }, null, null, null);
    return getMapper(store).map(cursor);
  }

  @Override
  public void onFetchCompleted(LocationSnippet loc) {
  }

  @Override
  public void updateFromJson(JSONArray information, LocationSnippet loc) {
    // Old rows go first so POIs missing from the new array do not linger; this delete runs before,
    // not inside, the transaction below.
    deleteFetchedPois(loc.getId());
    List<FetchedPoiJson> pojos = parseJson(information.toString());
    // If Gson yields null, nothing is inserted, though the location's rows are already deleted.
    if (pojos != null) {
      try {
        // One transaction wraps all inserts; a failing row is logged and skipped, and the rest are
        // still committed.
        db.getWritableDatabase().beginTransaction();
        for (FetchedPoiJson poi : pojos) {
          try {
            storeInDb(poi);
          } catch (SQLiteException ex) {
            Log.e("Valvovio", ex.toString());
          }
        }
        db.getWritableDatabase().setTransactionSuccessful();
      } finally {
        db.getWritableDatabase().endTransaction();
      }
    }
  }

  /**
   * Gson target for one array element; every value, including coordinates and flags, is held as a
   * string.
   */
  private class FetchedPoiJson {
    String address;
    String activity_id;
    FetchedPoiService.CreatedByJson created_by;
    String created_at;
    String cuisine;
    String description;
    String directions;
    String email;
    String id;
    String is_closed;
    String is_new;
    String is_share;
    String lat;
    String lng;
    String loc_id;
    String name;
    String opening_hours;
    String phone_number;
    String picture_url;
    String price;
    String updated_at;
    String website;
  }

  private class CreatedByJson {
    String id;
    private String name;
    String username;
    String website;
  }

  /**
   * Open helper for fetchedpoi.db at version 5; the table is created by the upgrade step for that
   * version.
   */
  private class Database extends SQLitePersistentOpenHelper {
    private static final String DATABASE_NAME = "fetchedpoi.db";
    private static final int CURRENT_VERSION = 5;

    public Database(Context context) {
      super(DATABASE_NAME, CURRENT_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      // Runs each version step after oldVersion up to newVersion, and only step 5 does anything.
      // Upgrading from 3 to 5 runs steps 4 and 5, which creates the table and its loc_id index.
      for (int version = oldVersion + 1; version <= newVersion; version++) {
        if( version == 5) {
          String sql = "CREATE TABLE IF NOT EXISTS fetchedpoi ("
                       + "id TEXT PRIMARY KEY,"
                       + "name TEXT,"
                       + "description TEXT,"
                       + "picture_url TEXT,"
                       + "is_new BOOL,"
                       + "loc_id TEXT,"
                       + "created_by_user_id TEXT,"
                       + "created_by_user_name TEXT,"
                       + "activity_id TEXT,"
                       + "cuisine TEXT,"
                       + "phone_number TEXT,"
                       + "opening_hours TEXT,"
                       + "address TEXT,"
                       + "email TEXT,"
                       + "website TEXT,"
                       + "directions TEXT,"
                       + "price TEXT,"
                       + "lat FLOAT,"
                       + "lng FLOAT,"
                       + "created_at DATETIME,"
                       + "updated_at DATETIME,"
                       + "is_closed BOOL,"
                       + "is_share BOOL,"
                       + "sources_target TEXT,"
                       + "sources_name TEXT"
                       + ")";
          sqLiteDatabase.execSQL(sql);
          // The loc_id index serves the per-location delete and the getPois query.
          String index = "CREATE INDEX fetchedpoi_loc_id_idx ON fetchedpoi(loc_id)";
          sqLiteDatabase.execSQL(index);
        }
      }
    }
  }
}
