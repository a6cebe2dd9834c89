/*
 * Keeps the offers for each location in a local SQLite file, "offers.db", with an offer table and
 * a separate offer_claim table keyed by offer id. As the fetch adapter for the "offer" key it
 * builds a query from the location id. updateFromJson replaces that location's offers with the
 * rows in the received JSON array, and onFetchCompleted notifies the registered listeners. Every
 * read joins offer_claim, so each returned Offer carries its coupon code once claimed. Claims are
 * never deleted when offers are refreshed, so a claim made earlier is picked up again by an offer
 * with the same id. The single instance from get() also sets Offer.DEVICE_ID.
 */
package com.valvovio.droidguide.world.offer;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.sync.FetchAdapter;
import com.valvovio.mapper.CursorMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class OffersService implements FetchAdapter {
  private static final CursorMapper<Offer> offerMapper = CursorMapper.create(Offer.class);
  private static OffersService singleton;
  private OfferDatabase database;
  private ArrayList<Listener> listeners;

  private OffersService(Context context) {
    this.database = new OfferDatabase(context.getApplicationContext());
    this.listeners = new ArrayList<Listener>();
    // The Android ID becomes the device part of every coupon seed for offers claimed in this
    // process.
    Offer.DEVICE_ID = Settings.Secure.getString(context.getContentResolver(),
                                                android.provider.Settings.Secure.ANDROID_ID);
  }

  /**
   * Synchronized so concurrent first calls build only one instance; only the application context
   * is kept, so no activity is held by the singleton.
   */
  public synchronized static OffersService get(Context context) {
    if (singleton == null) {
      singleton = new OffersService(context.getApplicationContext());
    }
    return singleton;
  }

  /**
   * Deletes from offer only, leaving the matching offer_claim rows in place.
   */
  private void removeOffers(String locId) {
    database.getWritableDatabase().execSQL(
        "DELETE FROM offer WHERE loc_id = ?",
        new String[]{locId});
  }

  /**
   * JSON keys map to differently named columns: short_descr to short_description, long_descr to
   * long_description, image_url to picture_url and location_id to loc_id. INSERT OR REPLACE
   * overwrites a row whose _id already exists. score, lat and lng are bound as text; SQLite stores
   * numeric text in FLOAT columns as numbers.
   */
  private void storeOfferInDb(Map offer) {
    database.getWritableDatabase().execSQL(
        "INSERT OR REPLACE INTO offer ("
        + "_id, name, "
        + "title, short_description, "
        + "long_description, picture_url, "
        + "score, loc_id, poi_id, "
        + "poitype, opening_hours, "
        + "lat, lng"
        + ")"
        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]{(String) offer.get("id"),
        (String) offer.get("name"), (String) offer.get("title"), (String) offer.get("short_descr"),
        (String) offer.get("long_descr"), (String) offer.get("image_url"),
        (String) offer.get("score"),
        (String) offer.get("location_id"), (String) offer.get("poi_id"),
        (String) offer.get("poitype"),
        (String) offer.get("opening_hours"), (String) offer.get("lat"), (String) offer.get("lng"),});
  }

  private void storeOffersJson(String json) {
    Gson gson = new GsonBuilder().create();
    List<Map> offers;
    // Each array element becomes a map of string keys and values; a null result is skipped by the
    // check below.
    offers = gson.fromJson(json, new TypeToken<List<Map<String, String>>>() {
    }.getType());
    if (offers != null) {
      for (Map offer : offers) {
        storeOfferInDb(offer);
      }
    }

  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public Map<String, String> composeQueryDict(LocationSnippet location) {
    // Sized for the single loc_id entry.
    Map<String, String> queryDict = new HashMap<String, String>(1);
    queryDict.put("loc_id", location.getId());
    return queryDict;
  }

  @Override
  public String getKey() {
    return "offer";
  }

  /**
   * coupon_code is null in the row when no offer_claim row matches the id.
   */
  public Offer getOffer(String offerId) {
    String sql =
        "SELECT Offer._id, Offer.name, "
        + "Offer.title, Offer.short_description, "
        + "Offer.long_description, Offer.picture_url, Offer.loc_id, "
        + "Offer.poi_id, Offer.poitype, "
        + "Offer.opening_hours, "
        + "Offer.score, "
        + "Offer.lat, Offer.lng, "
        + "Offer_Claim.coupon_code  "
        + "FROM offer LEFT OUTER JOIN offer_claim"
        + " ON Offer._id = Offer_Claim.offer_id  "
        + "WHERE Offer._id = ?";
    Cursor cursor = database
        .getReadableDatabase()
        .rawQuery(sql, new String[]{offerId});
    return offerMapper.mapSingle(cursor);
  }

  /**
   * Same join as getOffer, filtered by location and POI and mapped to a single offer.
   */
  public Offer getOfferForPoi(String locId, String poiId) {
    String sql = "SELECT Offer._id, Offer.name, "
                 + "Offer.title, Offer.short_description, "
                 + "Offer.long_description, Offer.picture_url, Offer.loc_id, "
                 + "Offer.poi_id, Offer.poitype, "
                 + "Offer.opening_hours, "
                 + "Offer.score, "
                 + "Offer.lat, Offer.lng, "
                 + "Offer_Claim.coupon_code  "
                 + "FROM offer LEFT OUTER JOIN offer_claim"
                 + " ON Offer._id = Offer_Claim.offer_id  "
                 + "WHERE Offer.loc_id = ? AND "
                 + "Offer.poi_id = ?";
    Cursor cursor = database
        .getReadableDatabase()
        .rawQuery(sql, new String[]{locId, poiId});
    return offerMapper.mapSingle(cursor);
  }

  public List<Offer> getOffers(String locationId) {
    String sql =
        "SELECT Offer._id, Offer.name, "
        + "Offer.title, Offer.short_description, "
        + "Offer.long_description, Offer.picture_url, Offer.loc_id, "
        + "Offer.poi_id, Offer.poitype, "
        + "Offer.opening_hours, "
        + "Offer.score, "
        + "Offer.lat, Offer.lng, "
        + "Offer_Claim.coupon_code  "
        + "FROM offer LEFT OUTER JOIN offer_claim"
        + " ON Offer._id = Offer_Claim.offer_id  "
        + "WHERE Offer.loc_id = ?";
    Cursor cursor = database
        .getReadableDatabase()
        .rawQuery(sql, new String[]{locationId});
    return offerMapper.map(cursor);
  }

  /**
   * List form of getOfferForPoi, returning every offer for that location and POI.
   */
  public List<Offer> getOffers(String locationId, String poiId) {
    String sql =
        "SELECT Offer._id, Offer.name, "
        + "Offer.title, Offer.short_description, "
        + "Offer.long_description, Offer.picture_url, Offer.loc_id, "
        + "Offer.poi_id, Offer.poitype, "
        + "Offer.opening_hours, "
        + "Offer.score, "
        + "Offer.lat, Offer.lng, "
        + "Offer_Claim.coupon_code  "
        + "FROM offer LEFT OUTER JOIN offer_claim"
        + " ON Offer._id = Offer_Claim.offer_id  "
        + "WHERE Offer.loc_id = ? AND "
        + "Offer.poi_id = ?";
    Cursor cursor = database
        .getReadableDatabase()
        .rawQuery(sql, new String[]{locationId, poiId});
    return offerMapper.map(cursor);
  }

  /**
   * The code is generated before the insert so getCouponCode is set when it is bound. Because
   * offer_id is the primary key, claiming again replaces the row instead of adding one.
   */
  public void markOfferClaimed(Offer offer) {
    offer.setClaimed();
    database.getWritableDatabase().execSQL(
        "INSERT OR REPLACE INTO offer_claim ("
        + "offer_id, "
        + "coupon_code) VALUES(?, ?)",
        new String[]{
            offer.getId(),
            offer.getCouponCode()
        });
  }

  /**
   * Counts offer rows for the location, whether claimed or not.
   */
  public int numberOfOffers(String locationId) {
    return (int) DatabaseUtils.longForQuery(
        database.getReadableDatabase(),
        "SELECT COUNT(_id) FROM Offer WHERE "
        + "loc_id"
        + " = ?", new String[]{locationId});
  }

  @Override
  public void onFetchCompleted(LocationSnippet location) {
    // Listeners are called in the order they were added, on the thread that reports the fetch.
    for (Listener listener : listeners) {
      listener.onOffersFetched(this);
    }
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  @Override
  public void updateFromJson(JSONArray json, LocationSnippet location) {
    // Removal runs before the insert, so offers missing from the new payload disappear from that
    // location.
    this.removeOffers(location.getId());
    this.storeOffersJson(json.toString());
  }

  public interface Listener {
    void onOffersFetched(OffersService offersService);
  }

  class OfferDatabase extends SQLiteOpenHelper {
    private static final int CURRENT_VERSION = 1;
    private static final String DATABASE_NAME = "offers.db";

    OfferDatabase(Context context) {
      super(context, DATABASE_NAME, null, CURRENT_VERSION);
    }

    /**
     * If the database cannot be opened for reading, opens and closes a writable handle first and
     * retries.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
      try {
        return super.getReadableDatabase();
      } catch (SQLiteException e) {
        // Opening a writable handle runs onCreate or onUpgrade when needed, which can let the
        // retried read-only open succeed.
        getWritableDatabase().close();
        return super.getReadableDatabase();
      }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // A new file runs the upgrade path from version 0, so fresh installs and upgrades share one
      // schema script.
      onUpgrade(db, 0, CURRENT_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Applies each version step in order; going from 0 to 1 runs only the i == 1 branch. A new
      // version needs its own branch and a higher CURRENT_VERSION.
      for (int i = oldVersion + 1; i <= newVersion; i++) {
        if (i == 1) {
          db.execSQL(
              "CREATE TABLE IF NOT EXISTS offer (" +
              "_id TEXT PRIMARY KEY, name TEXT, " +
              "title TEXT, short_description TEXT, " +
              "long_description TEXT, picture_url TEXT, " +
              "loc_id TEXT, poi_id TEXT, " +
              "score FLOAT, lat FLOAT, lng FLOAT, " +
              "poitype TEXT, opening_hours TEXT" +
              ")");
          // One claim row per offer id, holding the generated coupon code.
          db.execSQL(
              "CREATE TABLE IF NOT EXISTS offer_claim (" +
              "offer_id TEXT PRIMARY KEY, coupon_code TEXT " +
              ")");

          // Supports the loc_id lookups made by getOffers, numberOfOffers and removeOffers.
          db.execSQL("CREATE INDEX IF NOT EXISTS offerLocIdIndex ON offer(loc_id)");
        }
      }
    }
  }

}
