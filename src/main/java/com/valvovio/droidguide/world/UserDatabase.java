/*
 * Keeps the user's own data on the device in one SQLite database: bookmarks, viewed locations,
 * check-ins, user-made pins, logged events and named properties. Callers share one instance from
 * get(). Reads map cursors into entity objects through one CursorMapper per type, and writes build
 * ContentValues. Local changes set needs_sync = 1 so the *NeedingSync queries can hand them to the
 * synchronizer, and several writes call SynchronizeService.go() to start it; the ...AndMarkSynced
 * methods write incoming state back with needs_sync cleared. Removing a bookmark or check-in
 * locally only sets is_deleted, so the read queries filter on that column; onUpgrade builds and
 * migrates the schema one version step at a time.
 */
package com.valvovio.droidguide.world;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import android.util.Base64;
import com.valvovio.droidguide.util.SQLitePersistentOpenHelper;
import com.valvovio.droidguide.world.account.UserProperty;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.tip.Checkin;
import com.valvovio.droidguide.world.userpoi.UserPoi;
import com.valvovio.mapper.CursorMapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.time.FastDateFormat;

public class UserDatabase extends SQLitePersistentOpenHelper {
  private static final String DATABASE_NAME = "user.db";
  private static final String FAVORITES_TABLE = "favorites";
  private static final String VIEWED_LOCATION_TABLE = "ViewedGuide";
  private static final String DISLIKED_SUGGESTIONS_TABLE = "DislikedSuggestions";
  private static final String CHECKIN_TABLE = "Checkin";
  private static final String POI_TABLE = "Poi";
  private static final String USER_EVENT_TABLE = "UserEvent";
  private static final String USER_PROPERTY_TABLE = "user_property";
  /**
   * Raising this makes onUpgrade run the new steps, so each new version needs a matching if (i ==
   * N) block there.
   */
  private static final int CURRENT_VERSION = 17;
  /**
   * Read only by the version-7 migration; the version-5 step creates this table under the same
   * literal name, so the two must stay identical.
   */
  private static final String OBSOLETE_CHECKIN_MEDIA_TABLE = "Checkin_Media";

  /**
   * One mapper per entity type, shared by every query in this class that returns that type.
   */
  private static final CursorMapper<UserPoi> userPoiMapper = CursorMapper.create(UserPoi.class);
  private static final CursorMapper<Checkin> checkinMapper = CursorMapper.create(Checkin.class);
  private static final CursorMapper<Bookmark> bookmarkMapper = CursorMapper.create(Bookmark.class);
  private static final CursorMapper<UserEvent> userEventMapper = CursorMapper.create(UserEvent.class);
  private static final CursorMapper<UserProperty> userPropertyMapper = CursorMapper.create(UserProperty.class);
  /**
   * UTC with a fixed-width pattern, so stored strings sort alphabetically in time order whatever
   * the device's time zone. FastDateFormat is thread-safe, so one static instance can serve every
   * caller.
   */
  private static final FastDateFormat DATE_FORMAT =
      FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"), Locale.US);

  private UserDatabase() {
    super(DATABASE_NAME, CURRENT_VERSION);
  }

  private static UserDatabase singleton;

  /**
   * Creates the shared helper on first call. It is synchronized so two threads calling at once
   * cannot build two helpers over the same file.
   */
  public static synchronized UserDatabase get() {
    if (singleton == null) {
      singleton = new UserDatabase();
    }
    return singleton;
  }

  /** Packs the UUID into 16 little-endian bytes. */
  public static byte[] asByteArray(UUID uuid) {
    // The most significant long fills bytes 0–7 and the least significant fills 8–15, each written
    // low byte first; anything decoding these bytes must use the same little-endian order or it
    // gets a different UUID.
    ByteBuffer b = ByteBuffer.wrap(new byte[16]);
    b.order(ByteOrder.LITTLE_ENDIAN);
    b.putLong(uuid.getMostSignificantBits());
    b.putLong(uuid.getLeastSignificantBits());
    return b.array();
  }

  /** Returns a random UUID encoded in Base64. */
  public static String uuidAsString() {
    // 16 bytes is 128 bits, which at 6 bits per character needs 22 characters once padding is
    // dropped. URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the id on one line.
    return Base64.encodeToString(asByteArray(UUID.randomUUID()),
        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  /**
   * Used for the created_at, updated_at and last_viewed_at strings; the Checkin date_created
   * column holds epoch milliseconds instead (see addCheckin).
   */
  public static String formatDate(Date date) {
    return DATE_FORMAT.format(date);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Runs every step after oldVersion up to newVersion in order; e.g. oldVersion 14 and
    // newVersion 17 runs steps 15, 16 and 17. With oldVersion 0, steps 1 to 17 build the whole
    // schema.
    for (int i = oldVersion + 1; i <= newVersion; i++) {
      if (i == 1) {
        db.execSQL("CREATE TABLE "
            + FAVORITES_TABLE
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "poi_id VARCHAR(40), "
            + "location_id VARCHAR(40), "
            + "name VARCHAR(100) NOT NULL, "
            + "lat FLOAT NOT NULL, "
            + "lng FLOAT NOT NULL, "
            + "created_at DATETIME NOT NULL )");
      }
      if (i == 2) {
        db.execSQL("CREATE TABLE "
            + VIEWED_LOCATION_TABLE
            + " ("
            + "_id VARCHAR(40), "
            + "last_viewed_at DATETIME NOT NULL )");
      }

      if (i == 3) {
        // The default of 0 gives rows created under version 2 a starting view count of zero.
        db.execSQL("ALTER TABLE " + VIEWED_LOCATION_TABLE + " ADD COLUMN viewed_count INTEGER DEFAULT 0");
      }

      if (i == 4) {
        db.execSQL("CREATE TABLE "
            + DISLIKED_SUGGESTIONS_TABLE
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "poi_id VARCHAR(40), "
            + "location_id VARCHAR(40), "
            + "activity_id VARCHAR(100), "
            + "created_at DATETIME NOT NULL)");
      }

      if (i == 5) {
        db.execSQL("CREATE TABLE "
            + CHECKIN_TABLE
            + " ("
            + "_id TEXT PRIMARY KEY, "
            + "facebook_synced BOOLEAN, "
            + "valvovio_synced BOOLEAN, "
            + "date_created INTEGER, "
            + "message TEXT, "
            + "poi_id VARCHAR(40), "
            + "loc_id VARCHAR(40), "
            + "guide_id VARCHAR(40), "
            + "lat REAL, "
            + "lng REAL, "
            + "poi_name TEXT, "
            + "location_name TEXT, "
            + "intro TEXT"
            + ")");
        // Images for a check-in sit in this separate table until step 7 copies them into Checkin
        // columns.
        db.execSQL("CREATE TABLE Checkin_Media (guid TEXT, checkin_id INTEGER, image_path TEXT)");
      }

      if (i == 6) {
        db.execSQL("CREATE TABLE "
            + POI_TABLE
            + " ("
            + "_id TEXT PRIMARY KEY, "
            + "poiid VARCHAR(40), "
            + "locid VARCHAR(40), "
            + "regionid VARCHAR(40), "
            + "name VARCHAR(100), "
            + "description TEXT, "
            + "activity_id VARCHAR(40), "
            + "icon VARCHAR(100), "
            + "lat FLOAT, "
            + "lng FLOAT, "
            + "image_path TEXT, "
            + "image_guid TEXT, "
            + "valvovio_synced BOOLEAN"
            + ")");
      }

      if (i == 7) {
        // Both columns must exist before moveDataFromMediaTableToCheckinTable writes into them, so
        // the ALTERs come first.
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN image_path TEXT");
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN image_guid TEXT");
        moveDataFromMediaTableToCheckinTable(db);
      }

      if (i == 8) {
        db.execSQL("ALTER TABLE " + DISLIKED_SUGGESTIONS_TABLE + " ADD COLUMN html_id VARCHAR(40)");
      }

      if (i == 9) {
        // Resets every existing checkin to not synced with Valvovio, so each one goes through that
        // sync again.
        db.execSQL("UPDATE " + CHECKIN_TABLE + " SET valvovio_synced = 0");
      }
      if (i == 10) {
        // Each added column is backfilled right away: new columns start as NULL, and filters such
        // as is_deleted = 0 never match NULL.
        db.execSQL("ALTER TABLE " + FAVORITES_TABLE + " ADD COLUMN is_deleted BOOLEAN");
        db.execSQL("UPDATE " + FAVORITES_TABLE + " SET is_deleted = 0");
        db.execSQL("ALTER TABLE " + FAVORITES_TABLE + " ADD COLUMN updated_at DATETIME");
        db.execSQL("UPDATE " + FAVORITES_TABLE + " SET updated_at = created_at");
      }
      if (i == 11) {
        db.execSQL("ALTER TABLE " + FAVORITES_TABLE + " ADD COLUMN id VARCHAR(40)");
        db.execSQL("ALTER TABLE " + FAVORITES_TABLE + " ADD COLUMN type VARCHAR(40)");
        db.execSQL("ALTER TABLE " + FAVORITES_TABLE + " ADD COLUMN parent VARCHAR(40)");
        // The poi UPDATE runs second, so a row with both location_id and poi_id ends with type
        // 'poi' and id = poi_id.
        db.execSQL("UPDATE " + FAVORITES_TABLE + " SET type = 'location', id = location_id " +
            "WHERE location_id IS NOT NULL");
        db.execSQL("UPDATE " + FAVORITES_TABLE + " SET type = 'poi', id = poi_id " +
            "WHERE poi_id IS NOT NULL");
        // Every bookmark present at upgrade time is marked, so getFavoritesNeedingSync returns all
        // of them afterwards.
        db.execSQL("ALTER TABLE " + FAVORITES_TABLE + " ADD COLUMN needs_sync BOOLEAN");
        db.execSQL("UPDATE " + FAVORITES_TABLE + " SET needs_sync = 1");
      }
      if (i == 12) {
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN needs_sync BOOLEAN");
        // Existing check-ins are all queued for sync and backfilled as not deleted; updated_at and
        // the picture columns stay NULL until written.
        db.execSQL("UPDATE " + CHECKIN_TABLE + " SET needs_sync = 1");
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN updated_at DATETIME");
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN is_deleted BOOLEAN");
        db.execSQL("UPDATE " + CHECKIN_TABLE + " SET is_deleted = 0");
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN picture_url TEXT");
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN image_width FLOAT");
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN image_height FLOAT");

      }
      if (i == 13) {
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN thumbnail_path TEXT");
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN thumbnail_url TEXT");
      }
      if (i == 14) {
        db.execSQL("ALTER TABLE " + CHECKIN_TABLE + " ADD COLUMN is_share BOOLEAN");
        // Rows present now get 0; addCheckin writes is_share only when sharing, so rows inserted
        // later without sharing hold NULL here.
        db.execSQL("UPDATE " + CHECKIN_TABLE + " SET is_share = 0");
      }
      if (i == 15) {
        db.execSQL("CREATE TABLE "
            + USER_EVENT_TABLE
            + " ("
            + "_id TEXT PRIMARY KEY, "
            + "created DATETIME, "
            + "lat REAL, "
            + "lng REAL, "
            + "major TEXT, "
            + "minor TEXT, "
            + "location VARCHAR(40), "
            + "json TEXT, "
            + "version TEXT, "
            + "device_id TEXT"
            + ")");
      }
      if (i == 16) {
        // name is the primary key, which lets saveUserProperty upsert by name.
        db.execSQL("CREATE TABLE "
            + USER_PROPERTY_TABLE
            + " ("
            + "name TEXT PRIMARY KEY, "
            + "value TEXT, "
            + "created_at DATETIME, "
            + "updated_at DATETIME, "
            + "needs_sync BOOLEAN"
            + ")");
      }
      if (i == 17) {
        db.execSQL("ALTER TABLE " + POI_TABLE + " ADD COLUMN created_at DATETIME");
        // Pins created before this version get 0 rather than a formatDate string in both timestamp
        // columns.
        db.execSQL("UPDATE " + POI_TABLE + " SET created_at = 0");
        db.execSQL("ALTER TABLE " + POI_TABLE + " ADD COLUMN updated_at DATETIME");
        db.execSQL("UPDATE " + POI_TABLE + " SET updated_at = 0");
        db.execSQL("ALTER TABLE " + POI_TABLE + " ADD COLUMN needs_sync BOOLEAN");
        db.execSQL("UPDATE " + POI_TABLE + " SET needs_sync = 1");
        // getPins filters with NOT is_deleted, and NOT NULL is NULL, so without this backfill
        // every older pin would drop out of that query.
        db.execSQL("ALTER TABLE " + POI_TABLE + " ADD COLUMN is_deleted BOOLEAN");
        db.execSQL("UPDATE " + POI_TABLE + " SET is_deleted = 0");
      }
    }
  }

  /** Records that a location was opened and bumps its view count. */
  public void onLocationOpened(String locId) {
    // The count is read before the write, so the stored value is previous count + 1; a location
    // never opened reads 0 and is stored as 1.
    ContentValues contentValues = new ContentValues();
    contentValues.put("last_viewed_at", formatDate(new Date()));
    contentValues.put("viewed_count", getLocationViewedCount(locId) + 1);
    SQLiteDatabase writableDatabase = getWritableDatabase();
    // Upsert: update the existing row by _id and insert a new one only when the update changed
    // zero rows, adding _id only for the insert.
    if (writableDatabase.update(VIEWED_LOCATION_TABLE, contentValues, "_id = ?", new String[] { locId }) == 0) {
      contentValues.put("_id", locId);
      writableDatabase.insert(VIEWED_LOCATION_TABLE, null, contentValues);
    }
  }

  /**
   * Returns 0 both for a missing row and, through the column default, for a row never counted.
   */
  public int getLocationViewedCount(String locationId) {
    Cursor c =
        getReadableDatabase().query(VIEWED_LOCATION_TABLE, null, "_id = ?", new String[] { locationId }, null, null,
            null);
    try {
      if (c.moveToFirst()) {
        return c.getInt(c.getColumnIndexOrThrow("viewed_count"));
      } else {
        return 0;
      }
    } finally {
      c.close();
    }
  }

  /** Returns the list of the guides that the user has opened locally Sorted by last opened first. */
  @Nonnull
  public List<String> getOpenedLocationIds() {
    return getLastOpenedLocationIds(null);
  }

  /**
   * Returns the list of the last N guides that the user has opened locally Sorted by last opened
   * first.
   */
  public List<String> getLastOpenedLocationIds(Integer lastN) {
    // lastN becomes the LIMIT clause and null means no limit. Ordering by last_viewed_at DESC is
    // chronological because formatDate strings sort in time order.
    return LocationStore.getStrings(getReadableDatabase().query(VIEWED_LOCATION_TABLE, new String[] { "_id" }, null,
        null, null, null, "last_viewed_at DESC", lastN == null ? null : lastN.toString()));
  }

  public Iterator<Bookmark> getFavorites(final TagManager tagManager) {
    final LocationStore locationStore = tagManager.getLocationStore();
    final LocationSnippet location = tagManager.getLocation();
    Cursor cursor = getReadableDatabase().query(FAVORITES_TABLE, null, "is_deleted = 0", null, null, null, null);
    // The current location always counts as allowed; its sub-locations are added only when the tag
    // manager is ready, so before that only bookmarks of this exact location can pass.
    final Set<String> subLocationsIds = Sets.newHashSet(location.getId());
    if (tagManager.isReady()) {
      for (Feature subLocation : tagManager.getSubLocations(null)) {
        subLocationsIds.add(subLocation.getId());
      }
    }

    // The filter is lazy: the predicate, including any lookForMissingParent call, runs while the
    // caller iterates, not when this method returns.
    return Iterators.filter(bookmarkMapper.iterator(cursor), new Predicate<Bookmark>() {
      @Override
      public boolean apply(@Nullable Bookmark bookmark) {
        // && binds tighter than ||, so this drops null entries and location bookmarks whose own id
        // is outside the allowed set.
        if (bookmark == null || bookmark.isLocation() && !subLocationsIds.contains(bookmark.getId())) {
          return false;
        }
        if (!bookmark.hasParent()) {
          // A parentless page skips the parent lookup; whether it is kept is up to the location
          // store alone.
          if (bookmark.isPage()) {
            return locationStore.isPageWithNoParent(bookmark.getId());
          }
          // This may attach a parent to the bookmark, which is why hasParent is tested again
          // below.
          bookmark.lookForMissingParent(tagManager);
        }
        if (!bookmark.hasParent()) {
          Log.w("Valvovio", "Ignoring bookmark with no parent: " + bookmark + ", " + bookmark.getType());
          return false;
        }
        // Beyond the checks above, a bookmark is kept only when its parent is one of the allowed
        // locations.
        return subLocationsIds.contains(bookmark.getParent());
      }
    });
  }

  public Bookmark getFavorite(String id) {
    // Selects only the id column and skips soft-deleted rows, so isFavorite treats a removed
    // bookmark as absent.
    Cursor cursor =
        getReadableDatabase().query(FAVORITES_TABLE, new String[] { "id" }, "id = ? AND is_deleted = 0",
            new String[] { id }, null, null, null);
    return bookmarkMapper.mapSingle(cursor);
  }

  private boolean bookmarkExists(Bookmark bookmark) {
    // Unlike getFavorite this also matches soft-deleted rows, so updateFavoriteAndMarkSynced
    // updates or deletes such a row instead of inserting a second one.
    Cursor cursor =
        getReadableDatabase().query(FAVORITES_TABLE, new String[] { "id" }, "id = ?",
            new String[] { bookmark.getId() }, null, null, null);
    return bookmarkMapper.mapSingle(cursor) != null;
  }

  public Collection<Bookmark> getFavoritesNeedingSync() {
    Cursor cursor = getReadableDatabase().query(FAVORITES_TABLE, null, "needs_sync = 1", null, null, null, null);
    return bookmarkMapper.map(cursor);
  }

  public Collection<UserEvent> getUserEventsNeedingSync() {
    // No needs_sync filter is applied: every stored event is returned, and in this class rows
    // leave the table only through removeUserEvent.
    Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + USER_EVENT_TABLE, null);
    return userEventMapper.map(cursor);
  }

  public Collection<UserProperty> getUserPropertiesNeedingSync() {
    Cursor cursor = getReadableDatabase().query(USER_PROPERTY_TABLE, null, "needs_sync = 1", null, null, null, null);
    return userPropertyMapper.map(cursor);
  }

  public @Nullable UserEvent getUserEvent(String id) {
    Cursor cursor = getReadableDatabase().query(USER_EVENT_TABLE, null, "_id=?", new String[] { id }, null, null, null);
    return userEventMapper.mapSingle(cursor);
  }

  public void removeFavorite(Bookmark bookmark) {
    // The removal is soft: the row stays with is_deleted = 1 and needs_sync = 1, so the
    // synchronizer can report it and addFavorite can later revive the same row.
    UserEvent.addUserEvent("Bookmark", "delete", bookmark.getParent(), null);
    setFavoriteRemoved(bookmark.getId(), true);
    SynchronizeService.go();
  }

  public int setFavoriteParent(Bookmark bookmark, String parent) {
    // The bookmark id serves only as the exception message when parent is null. Every row with
    // this id is updated, whatever its type.
    Preconditions.checkNotNull(parent, bookmark.getId());
    ContentValues contentValues = new ContentValues();
    contentValues.put("parent", parent);
    contentValues.put("updated_at", formatDate(new Date()));
    contentValues.put("needs_sync", 1);
    return getWritableDatabase().update(FAVORITES_TABLE, contentValues, "id = ?", new String[] { bookmark.getId() });
  }

  /**
   * Returns the number of rows changed; addFavorite reads 0 as "no row with this id exists yet".
   */
  private int setFavoriteRemoved(String id, boolean removed) {
    ContentValues contentValues = new ContentValues();
    contentValues.put("is_deleted", removed ? 1 : 0);
    contentValues.put("updated_at", formatDate(new Date()));
    contentValues.put("needs_sync", 1);
    return getWritableDatabase().update(FAVORITES_TABLE, contentValues, "id = ?", new String[] { id });
  }

  public void addUserEvent(UserEvent userEvent) {
    ContentValues contentValues = userEvent.getContentValues();
    // _id is always a fresh random value, replacing any _id in the event's own values, and created
    // is the time of insertion.
    contentValues.put("_id", uuidAsString());
    contentValues.put("created", formatDate(new Date()));
    getWritableDatabase().insert(USER_EVENT_TABLE, null, contentValues);
    SynchronizeService.go();
  }

  public void removeUserEvent(UserEvent userEvent) {
    getWritableDatabase().delete(USER_EVENT_TABLE, "_id = ?", new String[] { userEvent.getId() });
  }

  public void addFavorite(Bookmark bookmark) {
    // Already present and not deleted: nothing is written and no sync is started.
    if (isFavorite(bookmark)) {
      return;
    }

    // First tries to revive a soft-deleted row with this id; only when no row exists at all is a
    // user event logged and a full new row inserted. The revive path logs no event.
    if (1 > setFavoriteRemoved(bookmark.getId(), false)) {
      UserEvent.addUserEvent("Bookmark", "save", bookmark.getParent(), null);
      ContentValues contentValues = new ContentValues();
      String today = formatDate(new Date());
      contentValues.put("created_at", today);
      contentValues.put("updated_at", today);
      contentValues.put("is_deleted", 0);
      contentValues.put("name", bookmark.getName());
      contentValues.put("lat", bookmark.getLatitude());
      contentValues.put("lng", bookmark.getLongitude());
      contentValues.put("parent", bookmark.getParent());
      contentValues.put("id", bookmark.getId());
      contentValues.put("type", bookmark.getType());
      contentValues.put("needs_sync", 1);
      getWritableDatabase().insert(FAVORITES_TABLE, null, contentValues);
    }
    // Reached on both the revive and the insert paths, so either change gets synced.
    SynchronizeService.go();

  }

  public boolean isFavorite(Bookmark bookmark) {
    return getFavorite(bookmark.getId()) != null;
  }

  public void saveUserProperty(@Nonnull UserProperty property) {
    ContentValues values = new ContentValues();
    values.put("value", property.getValue());
    values.put("updated_at", formatDate(property.getUpdatedAt()));
    values.put("created_at", formatDate(property.getCreatedAt()));
    values.put("needs_sync", property.doesNeedSync() ? 1 : 0);
    // Upsert keyed by name; the name column is added only for the insert, since the update matches
    // on it.
    if (getWritableDatabase().update(USER_PROPERTY_TABLE, values, "name = ?", new String[] { property.getName() }) ==
        0) {
      values.put("name", property.getName());
      getWritableDatabase().insert(USER_PROPERTY_TABLE, null, values);
    }
  }

  public List<String> getLayerFavorites() {
    Cursor cursor =
        getReadableDatabase().query(FAVORITES_TABLE, new String[] { "id", "parent" },
            "is_deleted = 0 AND type = 'layer'", null, null, null, null);
    List<String> checkedLayers;
    // For the world guide every non-deleted layer bookmark is returned. Otherwise a layer is kept
    // only when its parent lies in an installed offline guide.
    if (LocationStoreInstaller.isWorldGuide()) {
      checkedLayers = LocationStore.getStrings(cursor);
    } else {
      try {
        checkedLayers = Lists.newArrayList();
        int id = cursor.getColumnIndex("id");
        int parent = cursor.getColumnIndex("parent");
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          // A null or empty result from getOfflineGuideContaining means no installed offline guide
          // holds the parent, so that layer is skipped.
          if (!Strings.isNullOrEmpty(LocationStoreInstaller.getOfflineGuideContaining(cursor.getString(parent)))) {
            checkedLayers.add(cursor.getString(id));
          }
          cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }
    }
    return checkedLayers;
  }

  public List<String> getLayerFavorites(LocationSnippet location) {
    // Only layer bookmarks whose parent is exactly this location; unlike getFavorites,
    // sub-locations are not included.
    return LocationStore.getStrings(getReadableDatabase().query(FAVORITES_TABLE, new String[] { "id" },
        "is_deleted = 0 AND type = 'layer' AND parent = ?", new String[] { location.getId() },
        null, null, null));
  }

  public List<String> getCityWalkFavorites(LocationSnippet location) {
    return LocationStore.getStrings(getReadableDatabase().query(FAVORITES_TABLE, new String[] { "id" },
        "is_deleted = 0 AND type = 'citywalk' AND parent = ?", new String[] { location.getId() },
        null, null, null));
  }

  /**
   * Returns an ID of the created pin.
   */
  @Nonnull
  public String addPin(LocationSnippet location, String name, Location gpsLocation) {
    UserPoi poi = new UserPoi();
    // The same random id becomes the pin's _id and the return value, so the caller can fetch it
    // later with getPin.
    String uid = uuidAsString();
    poi.setId(uid);
    poi.setParentId(location.getId());
    poi.setName(name);
    poi.setLocation(gpsLocation);
    // One Date object for both timestamps keeps created_at and updated_at exactly equal on a new
    // pin.
    Date date = new Date();
    poi.setCreatedAt(date);
    poi.setUpdatedAt(date);
    savePin(poi, true);
    return uid;
  }

  public void updatePin(UserPoi pin) {
    // Refreshes updated_at before saving and always marks the pin for sync.
    pin.setUpdatedAt(new Date());
    savePin(pin, true);
  }

  public void savePin(UserPoi pin, boolean markForSync) {
    ContentValues contentValues = new ContentValues();
    contentValues.put("locid", pin.getParentId());
    contentValues.put("lat", pin.getLatitude());
    contentValues.put("lng", pin.getLongitude());
    contentValues.put("name", pin.getName());
    contentValues.put("created_at", formatDate(pin.getCreatedAt()));
    contentValues.put("updated_at", formatDate(pin.getUpdatedAt()));
    // A boolean put into ContentValues is stored by SQLite as 1 or 0, which is what the NOT
    // is_deleted filter in getPins reads.
    contentValues.put("is_deleted", pin.isDeleted());
    // Pass false to store a pin without queueing it for sync.
    contentValues.put("needs_sync", markForSync ? 1 : 0);

    SQLiteDatabase writableDatabase = getWritableDatabase();
    // Upsert by _id: an existing pin is updated in place, otherwise a row is inserted with _id
    // added.
    if (writableDatabase.update(POI_TABLE, contentValues, "_id = ?", new String[]{pin.getId()}) == 0) {
      contentValues.put("_id", pin.getId());
      writableDatabase.insert(POI_TABLE, null, contentValues);
    }
  }


  public @Nullable UserPoi getPin(String id) {
    Cursor cursor = getReadableDatabase().query(POI_TABLE, null, "_id = ?", new String[] { id }, null, null, null);
    return userPoiMapper.mapSingle(cursor);
  }

  public List<UserPoi> getPins(LocationSnippet location, int limit, @Nullable Location nearTo,
      float nearToKm) {
    List<UserPoi> pins = Lists.newArrayList();
    // With nearTo set, the bounding-box conditions from getNearToQuery are appended; the id goes
    // in as a bound argument while the box numbers are inlined.
    String query = nearTo != null ?
        "locid = ? AND NOT is_deleted" + getNearToQuery(nearTo, nearToKm) :
        "locid = ? AND NOT is_deleted";
    // No ORDER BY is given, so the limit cuts rows in database order, not by distance.
    for (UserPoi poi : userPoiMapper.map(getReadableDatabase().query(POI_TABLE, null, query,
        new String[] { location.getId() }, null, null, null, LocationStore.getLimit(limit)))) {
      if (nearTo != null) {
        // Distance is set only for proximity queries; pins from the plain query keep whatever the
        // object holds by default.
        poi.setDistanceTo(nearTo);
      }
      pins.add(poi);

    }
    return pins;
  }

  public List<UserPoi> getPoisNeedingSync() {
    Cursor cursor = getReadableDatabase().query(POI_TABLE, null, "needs_sync = 1", null, null, null, null);
    return userPoiMapper.map(cursor);
  }

  public Set<String> getCheckedInPoiIdsForLocationId(@Nonnull String locId) {
    Set<String> set = Sets.newHashSet();
    // No is_deleted filter: soft-deleted check-ins still mark their POI as checked in.
    Cursor cursor =
        getReadableDatabase().query(CHECKIN_TABLE, new String[] { "poi_id" }, "loc_id=?", new String[] { locId }, null,
            null, null);
    try {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String id = cursor.getString(0);
        // Check-ins made without a POI store a null poi_id and are skipped; the set removes repeat
        // visits to the same POI.
        if (!Strings.isNullOrEmpty(id)) {
          set.add(id);
        }
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return set;
  }

  @Nullable
  public Checkin getCheckin(String checkinId) {
    Cursor cursor = getReadableDatabase().query(CHECKIN_TABLE, null, "_id=?", new String[] { checkinId }, null, null,
        null);
    return checkinMapper.mapSingle(cursor);
  }

  public List<Checkin> getPoiCheckinsNotDeleted(LocationSnippet location, String poiId) {
    Cursor cursor;
    // With no location, matches across all locations; a region matches on guide_id, anything else
    // on loc_id. Newest first in every case.
    if (location == null) {
      cursor =
          getReadableDatabase().query(CHECKIN_TABLE, null, "is_deleted = ? AND poi_id = ?", new String[] { "0", poiId },
              null, null, "date_created DESC");
    } else if (location.isRegion()) {
      cursor =
          getReadableDatabase().query(CHECKIN_TABLE, null, "guide_id=? AND is_deleted = 0 AND poi_id = ?",
              new String[] { location.getId(), poiId }, null, null, "date_created DESC");
    } else {
      cursor =
          getReadableDatabase().query(CHECKIN_TABLE, null, "loc_id=? AND is_deleted = 0 AND poi_id = ?",
              new String[] { location.getId(), poiId }, null, null, "date_created DESC");
    }
    return checkinMapper.map(cursor);
  }

  @Nullable
  public UserProperty getUserProperty(String name) {
    Cursor cursor =
        getReadableDatabase().query(USER_PROPERTY_TABLE, null, "name = ?", new String[] { name }, null, null, null);
    return userPropertyMapper.mapSingle(cursor);
  }

  @Nullable
  public List<UserProperty> getUserProperties(String namePrefix) {
    Cursor cursor =
        getReadableDatabase().query(USER_PROPERTY_TABLE, null, "name LIKE ?", new String[] { namePrefix + "%" },
            null, null, null);
    return userPropertyMapper.map(cursor);
  }

  public void setUserProperty(String name, boolean value) {
    // Booleans are stored as the strings "true" and "false".
    setUserProperty(name, value ? "true" : "false");
  }

  public void setUserProperty(String name, int value) {
    setUserProperty(name, String.valueOf(value));
  }

  public void setUserProperty(String name, String value) {
    Log.d("Valvovio", "Setting user property: " + name + " = " + value);
    Date now = new Date();
    // Read-modify-write: an existing property keeps its created_at, a new one gets now, and both
    // get the new value, updated_at = now and a sync flag.
    UserProperty userProperty = getUserProperty(name);
    if (userProperty == null) {
      userProperty = new UserProperty(name);
      userProperty.setCreatedAt(now);
    }
    userProperty.setValue(value);
    userProperty.setUpdatedAt(now);
    userProperty.setNeedsSync(true);
    saveUserProperty(userProperty);
  }

  /**
   * Generates a WHERE clause fragment that keeps rows whose lat/lng lie in a box of nearToKm
   * around the location.
   */
  public static String getNearToQuery(Location location, float nearToKm) {
    // Box half-widths in degrees: latOffset = nearToKm / 110.5, and lonOffset divides by
    // 111·cos(latitude) because longitude degrees shrink towards the poles. E.g. latitude 60 and
    // nearToKm 11.05 give latOffset 0.1 and lonOffset = 11.05 / 55.5 ≈ 0.199.
    double latInCircle = Math.cos(Math.PI * location.getLatitude() / 180) * 111;
    double latOffset = nearToKm / 110.5;
    double lonOffset = nearToKm / latInCircle;
    // Locale.US guarantees a dot as the decimal separator, which the SQL needs; the leading " and"
    // lets the text be appended straight to a WHERE clause.
    return String
        .format(Locale.US, " and lat>%f and lat<%f and lng>%f and lng<%f",
           location.getLatitude() - latOffset,
           location.getLatitude() + latOffset,
           location.getLongitude() - lonOffset,
           location.getLongitude() + lonOffset);
  }

  @Nonnull
  public String addCheckin(Poi poi, LocationSnippet location, String message, String guideId,
      Uri localImage, boolean isShare) {
    ContentValues values = getCheckinContentValues(poi, location, message, guideId, localImage);
    values.put("needs_sync", 1);
    // date_created is epoch milliseconds, unlike the formatted updated_at, and it drives every
    // date_created DESC ordering.
    values.put("date_created", new Date().getTime());
    values.put("is_deleted", 0);
    String id = uuidAsString();
    values.put("_id", id);
    // is_share is written only when true; otherwise the column is left unset on insert.
    if (isShare) {
      values.put("is_share", 1);
    }
    // insert returns -1 on failure, which this turns into an IllegalArgumentException instead of
    // returning an id for a row that does not exist.
    Preconditions.checkArgument(getWritableDatabase().insert(CHECKIN_TABLE, null, values) != -1);
    return String.valueOf(id);
  }

  public void updateCheckin(Poi poi, LocationSnippet location, String message, Uri localImage, String id) {
    // A null guideId leaves guide_id untouched, since getCheckinContentValues writes that column
    // only when the id is non-empty.
    ContentValues values = getCheckinContentValues(poi, location, message, null, localImage);
    // Removing the local image also clears the remote picture and thumbnail references, so the
    // check-in shows no image.
    if (localImage == null) {
      values.put("picture_url", (String) null);
      values.put("thumbnail_url", (String) null);
      values.put("thumbnail_path", (String) null);
    }
    values.put("_id", id);
    values.put("needs_sync", 1);
    getWritableDatabase().update(CHECKIN_TABLE, values, "_id = ?", new String[] { id });
  }

  public void updateCheckinImages(Checkin checkin) {
    ContentValues values = new ContentValues();
    values.put("updated_at", formatDate(new Date()));
    values.put("picture_url", checkin.getPictureUrl());
    // image_path is kept only while a picture URL exists; an empty URL clears the local path as
    // well.
    if (Strings.isNullOrEmpty(checkin.getPictureUrl())) {
      values.put("image_path", (String) null);
    } else {
      values.put("image_path", checkin.getLocalImage());
    }
    values.put("thumbnail_url", checkin.getThumbnailUrl());
    // Empty thumbnail paths are stored as NULL, never as "".
    if (Strings.isNullOrEmpty(checkin.getThumbnailPath())) {
      values.put("thumbnail_path", (String) null);
    } else {
      values.put("thumbnail_path", checkin.getThumbnailPath());
    }
    values.put("image_width", checkin.getImageWidth());
    values.put("image_height", checkin.getImageHeight());
    getWritableDatabase().update(CHECKIN_TABLE, values, "_id = ?", new String[] { checkin.getId() });
  }

  private ContentValues getCheckinContentValues(Poi poi, LocationSnippet location, String message, String guideId,
      Uri localImage) {
    ContentValues contentValues = new ContentValues();
    contentValues.put("message", message);
    contentValues.put("updated_at", formatDate(new Date()));
    // Every call marks the check-in as published on the facebook_synced side and not yet on the
    // valvovio_synced side, so each edit has to go through that sync again.
    contentValues.put("facebook_synced", true);
    contentValues.put("valvovio_synced", 0);
    // The location's coordinates are written first and are replaced by the POI block below in
    // either branch.
    if (location != null) {
      contentValues.put("loc_id", location.getId());
      contentValues.put("location_name", location.getName());
      contentValues.put("lat", location.getLatitude());
      contentValues.put("lng", location.getLongitude());
    }
    if (poi != null) {
      contentValues.put("poi_id", poi.getId());
      contentValues.put("poi_name", poi.getName());
      contentValues.put("intro", poi.getSnippet());
      contentValues.put("lat", poi.getLatitude());
      contentValues.put("lng", poi.getLongitude());
    } else {
      contentValues.put("poi_id", (String) null);
      contentValues.put("poi_name", (String) null);
      contentValues.put("intro", (String) null);
      contentValues.put("lat", (String) null);
      contentValues.put("lng", (String) null);
    }
    if (!Strings.isNullOrEmpty(guideId)) {
      contentValues.put("guide_id", guideId);
    }
    if (localImage == null) {
      contentValues.put("image_path", (String) null);
    } else {
      // Only the path part of the Uri is stored.
      contentValues.put("image_path", localImage.getPath());
    }
    return contentValues;
  }

  public boolean markCheckinFacebookPublished(String checkinId) {
    return markCheckinPublished(checkinId, "facebook_synced");
  }

  public boolean markCheckinValvovioPublished(String checkinId) {
    return markCheckinPublished(checkinId, "valvovio_synced");
  }

  private boolean markCheckinPublished(String checkinId, String colName) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(colName, 1);
    // True when at least one row changed; false means no check-in has this id.
    return getWritableDatabase().update(CHECKIN_TABLE, contentValues, "_id = ?", new String[] { checkinId }) > 0;
  }

  public boolean updateCheckinImageGuid(String checkinId, String guid) {
    ContentValues contentValues = new ContentValues();
    contentValues.put("image_guid", guid);
    // True only when exactly one row changed.
    return 1 == getWritableDatabase().update(CHECKIN_TABLE, contentValues, "_id = ?", new String[] { checkinId });
  }

  public void removeCheckin(String checkinId) {
    ContentValues values = new ContentValues();
    // Soft delete flagged for sync, so getCheckinsNotDeleted hides the row while
    // getCheckinsNeedingSync still reports it.
    values.put("is_deleted", 1);
    values.put("needs_sync", 1);
    getWritableDatabase().update(CHECKIN_TABLE, values, "_id = ?", new String[] { checkinId });
  }

  public void removeAllUnsyncedCheckins() {
    // Deletes the rows whose needs_sync is 0; rows with 1 or NULL remain.
    getWritableDatabase().delete(CHECKIN_TABLE, "needs_sync = ?", new String[]{"0"});
  }

  public List<Checkin> getCheckinsNotDeleted(LocationSnippet location) {
    Cursor cursor;
    if (location == null) {
      cursor =
          getReadableDatabase().query(CHECKIN_TABLE, null, "is_deleted = ?", new String[] { "0" }, null, null,
              "date_created DESC");
    } else if (location.isRegion()) {
      cursor =
          getReadableDatabase().query(CHECKIN_TABLE, null, "guide_id=? AND is_deleted = 0",
              new String[] { location.getId() }, null, null, "date_created DESC");
    } else {
      cursor =
          getReadableDatabase().query(CHECKIN_TABLE, null, "loc_id=? AND is_deleted = 0",
              new String[] { location.getId() }, null, null, "date_created DESC");
    }
    return checkinMapper.map(cursor);
  }

  public List<Checkin> getCheckins(@Nonnull LocationSnippet location) {
    Cursor cursor;
    // No is_deleted filter here, unlike getCheckinsNotDeleted, so soft-deleted check-ins are
    // returned too.
    if (location == null) {
      cursor = getReadableDatabase().query(CHECKIN_TABLE, null, null, null, null, null, "date_created DESC");
    } else if (location.isRegion()) {
      cursor = getReadableDatabase().query(CHECKIN_TABLE, null, "guide_id=?", new String[] { location.getId() }, null,
          null, "date_created DESC");
    } else {
      cursor = getReadableDatabase().query(CHECKIN_TABLE, null, "loc_id=?", new String[] { location.getId() }, null,
          null, "date_created DESC");
    }
    return checkinMapper.map(cursor);
  }

  public Collection<Checkin> getCheckinsNeedingSync() {
    Cursor cursor = getReadableDatabase().query(CHECKIN_TABLE, null, "needs_sync = 1", null, null, null, null);
    return checkinMapper.map(cursor);
  }

  public void updateCheckinAndMarkSynced(Checkin checkin) {
    // Starts from values built without POI or location, then fills every field from the check-in
    // below; the helper still resets valvovio_synced to 0 and sets facebook_synced.
    ContentValues values = getCheckinContentValues(null, null, checkin.getMessage(),
        checkin.getGuideId(), checkin.getLocalImageUri());

    values.put("is_deleted", checkin.isDeleted() ? 1 : 0);
    values.put("loc_id", checkin.getLocId());
    values.put("location_name", checkin.getLocationName());
    values.put("lat", checkin.getLat());
    values.put("lng", checkin.getLng());
    values.put("poi_id", checkin.getPoiId());
    values.put("poi_name", checkin.getPoiName());
    values.put("intro", checkin.getIntro());
    values.put("picture_url", checkin.getPictureUrl());
    if (Strings.isNullOrEmpty(checkin.getPictureUrl())) {
      values.put("image_path", (String) null);
    } else {
      values.put("image_path", checkin.getLocalImage());
    }
    values.put("thumbnail_url", checkin.getThumbnailUrl());
    // thumbnail_path survives only while thumbnail_url is non-empty.
    if (Strings.isNullOrEmpty(checkin.getThumbnailUrl())) {
      values.put("thumbnail_path", (String) null);
    } else {
      values.put("thumbnail_path", checkin.getThumbnailPath());
    }
    values.put("needs_sync", 0);
    // Upsert by _id; date_created is written only on insert, so an existing row keeps its original
    // creation time.
    if (checkinExists(checkin.getId())) {
      getWritableDatabase().update(CHECKIN_TABLE, values, "_id = ?", new String[] { checkin.getId() });
    } else {
      values.put("_id", checkin.getId());
      values.put("date_created", checkin.getDateCreated().getTime());
      getWritableDatabase().insert(CHECKIN_TABLE, null, values);
    }
  }

  private boolean checkinExists(String id) {
    Cursor cursor =
        getReadableDatabase().query(CHECKIN_TABLE, new String[] { "_id" }, "_id = ?", new String[] { id }, null,
            null, null);
    // Matches soft-deleted rows as well.
    return checkinMapper.mapSingle(cursor) != null;
  }

  public void updateFavoriteAndMarkSynced(Bookmark bookmark) {
    ContentValues values = new ContentValues();
    // Applies incoming bookmark state with needs_sync = 0. On an existing row created_at is
    // overwritten with now as well.
    values.put("is_deleted", bookmark.isDeleted() ? 1 : 0);
    String date = formatDate(new Date());
    values.put("updated_at", date);
    values.put("created_at", date);
    values.put("name", bookmark.getName());
    values.put("lat", bookmark.getLatitude());
    values.put("lng", bookmark.getLongitude());
    values.put("parent", bookmark.getParent());
    values.put("needs_sync", 0);
    if (bookmarkExists(bookmark)) {
      // For an existing id: a deleted incoming bookmark removes the row for good, including
      // soft-deleted ones; otherwise only the row with both matching id and type is updated.
      if (bookmark.isDeleted()) {
        getWritableDatabase().delete(FAVORITES_TABLE, "id = ?", new String[] { bookmark.getId() });
      } else {
        getWritableDatabase().update(FAVORITES_TABLE, values, "id = ? AND type = ?",
            new String[] { bookmark.getId(), bookmark.getType() });
      }
    } else {
      // An unknown bookmark is inserted only when not deleted; an unknown deleted one writes
      // nothing.
      if (!bookmark.isDeleted()) {
        values.put("id", bookmark.getId());
        values.put("type", bookmark.getType());
        getWritableDatabase().insert(FAVORITES_TABLE, null, values);
      }
    }
  }

  private void moveDataFromMediaTableToCheckinTable(SQLiteDatabase db) {
    HashMap<String, String> checkinIdToImagePath = new HashMap<>();
    HashMap<String, String> checkinIdToImageGuid = new HashMap<>();

    // For each checkin, the first image with a non-empty guid wins over any image without one.

    Cursor imageCursor =
        db.query(OBSOLETE_CHECKIN_MEDIA_TABLE, new String[] { "checkin_id", "image_path", "guid" }, null, null,
            null, null, "image_path ASC");
    try {
      imageCursor.moveToFirst();
      while (!imageCursor.isAfterLast()) {
        String checkinId = imageCursor.getString(0);
        String imagePath = imageCursor.getString(1);
        String imageGuid = imageCursor.getString(2);

        if (checkinIdToImageGuid.containsKey(checkinId)) {
          Log.d("Valvovio", "Skipping " + checkinId + " " + imagePath + " " + imageGuid);
        } else if (!Strings.isNullOrEmpty(imageGuid)) {
          Log.d("Valvovio", "Found guid " + checkinId + " " + imagePath + " " + imageGuid);
          checkinIdToImageGuid.put(checkinId, imageGuid);
          checkinIdToImagePath.put(checkinId, imagePath);
        } else if (checkinIdToImagePath.containsKey(checkinId)) {
          Log.d("Valvovio", "Skipping " + checkinId + " " + imagePath + " " + imageGuid);
        } else {
          Log.d("Valvovio", "Found image " + checkinId + " " + imagePath + " " + imageGuid);
          checkinIdToImagePath.put(checkinId, imagePath);
        }
        imageCursor.moveToNext();
      }
    } finally {
      imageCursor.close();
    }

    // Each check-in with an image gets one update; when no guid was found, image_guid is set to
    // null.
    for (Map.Entry<String, String> entry : checkinIdToImagePath.entrySet()) {
      String checkinId = entry.getKey();
      String imagePath = entry.getValue();
      String imageGuid = checkinIdToImageGuid.get(checkinId);

      ContentValues values = new ContentValues();
      values.put("image_path", imagePath);
      values.put("image_guid", imageGuid);
      // Writes with the db passed into the migration rather than getWritableDatabase(); the update
      // count is only logged.
      int updated = db.update("Checkin", values, "_id = ?", new String[] { checkinId });
      Log.d("Valvovio", "Updated checkin image " + checkinId + " " + String.valueOf(updated));
    }
  }
}
