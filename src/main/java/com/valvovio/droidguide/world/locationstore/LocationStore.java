/*
 * Reads one travel guide's SQLite database and turns its rows into guide model objects: locations,
 * places, activities, HTML pages, tours, phrases and search snippets, plus images from a separate
 * images database. A store is obtained through the static getStore methods, which keep at most two
 * stores in an LRU cache keyed by guide id, close any store they drop, and record the last
 * non-world guide that was opened. Each store opens its database lazily in getDatabase on the
 * first query and reopens it if it was closed. Many lookups fill per-instance caches on first use,
 * so repeated calls become map or set lookups. getTagsAndFeatures combines several queries into
 * activity tags and the features linked to them.
 */
package com.valvovio.droidguide.world.locationstore;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.valvovio.droidguide.util.CloseableIterator;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.ActivityItem;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.Property;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.DestinationsGroup;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.LocationSnippet.LocType;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.PoiFeature;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.map.Tile;
import com.valvovio.droidguide.world.mapstore.MapStore;
import com.valvovio.droidguide.world.phrasebook.Phrase;
import com.valvovio.droidguide.world.phrasebook.PhraseCategory;
import com.valvovio.droidguide.world.search.SearchSnippet;
import com.valvovio.droidguide.world.tour.Tour;
import com.valvovio.mapper.CursorMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.text.WordUtils;

/**
 * The constructor is private, so instances come only from getStore, which caches them, or from
 * getStoreForAsyncTask, which does not. All mappers and the guide-tracking fields are static and
 * shared by every store, while the lazy caches below belong to one guide.
 */
public class LocationStore {
  private static final String ACTIVITY_FEATURE_TABLE = "Activity_Feature";

  private static final String ACTIVITY_TABLE = "Activity";

  private static final String GUIDES_TABLE = "Guides";

  private static final String HAS_LANGUAGE_TABLE = "HasLanguage";

  public static final String HTML_PHRASEBOOK = "phrasebook";

  public static final String HTML_SECTION = "section";

  private static final String HTML_TABLE = "Html";

  private static final String LOCATION_STUB_TABLE = "Location_Stub";

  private static final String LOCATION_TABLE = "Location";

  private static final String PHRASE_CATEGORY_TABLE = "PhraseCategory";

  private static final String PHRASE_TABLE = "Phrase";

  private static final String POI_FEATURE_TABLE = "Poi_Feature";

  private static final String POI_TABLE = "Poi";

  private static final String PROPERTY_TABLE = "Property";

  private static final String SEARCH_SNIPPET_TABLE = "SearchSnippet";
  private static final String SEARCH_TERMS_TABLE = "search_term";
  private static final String TOUR_TABLE = "Tour";

  public static final String UNITED_STATES_GUIDE_ID = "United_States";
  public static final String WORLD_GUIDE_ID = "world";

  /**
   * getColumnsExcept drops these large text columns to build the slim POI column list, so list
   * queries do not load full articles.
   */
  private static final String[] SLIM_POI_IGNORED_COLUMNS = new String[] { "description", "article" };

  private static final String[] SLIM_LOCATION_IGNORED_COLUMNS = new String[] {
      "description", "article" };

  /**
   * Activity columns without the full "description", used when listing many activities.
   */
  private static final String[] SLIM_ACTIVITY_COLUMNS = {
      "_id", "activity_id", "locid",
      "name", "short_name", "score",
      "type", "snippet", "seasons_bitset",
      "has_description"
  };

  /**
   * getLocationStubsIterator drops stubs whose id is in this set, so these guides are never listed
   * as locations.
   */
  public static final Set<String> IGNORED_GUIDE_IDS = Sets.newHashSet(UNITED_STATES_GUIDE_ID);

  /**
   * Shared by all stores, so at most one read-write open from openDatabaseReadonly's fallback runs
   * at a time in the process.
   */
  private static final Object DATABASE_OPEN_READWRITE_SYNC_OBJECT = new Object();

  /**
   * Static and built once per model class; each mapper fills its model from the columns a cursor
   * carries.
   */
  private static final CursorMapper<ActivityData> activityMapper = CursorMapper
      .create(ActivityData.class);
  private static final CursorMapper<LocationSnippet> locationMapper = CursorMapper
      .create(LocationSnippet.class);
  private static final CursorMapper<GuideManifest> guideMapper = CursorMapper
      .create(GuideManifest.class);
  private static final CursorMapper<HtmlPage> htmlPageMapper = CursorMapper.create(HtmlPage.class);
  private static final CursorMapper<PhraseCategory> phraseCategoryMapper = CursorMapper
      .create(PhraseCategory.class);
  private static final CursorMapper<Poi> poiMapper = CursorMapper.create(Poi.class);
  private static final CursorMapper<Tour> tourMapper = CursorMapper.create(Tour.class);

  private static final CursorMapper<Phrase> phraseMapper = CursorMapper.create(Phrase.class);

  private static final CursorMapper<SearchSnippet> searchSnippetMapper = CursorMapper
      .create(SearchSnippet.class);
  private static final CursorMapper<PoiFeature> poiFeatureMapper = CursorMapper
      .create(PoiFeature.class);
  private static final CursorMapper<Property> propertyMapper = CursorMapper.create(Property.class);

  /**
   * Static and written only by getStore(String), and only for a store whose manifest is non-null
   * and not the world guide; getStoreForAsyncTask never changes it.
   */
  private static String lastUsedGuideId = null;
  private static GuideManifest lastUsedGuide = null;

  /**
   * Capacity 2: adding a third guide drops the least recently used one. LruCache calls
   * entryRemoved on eviction, on remove and on replacement, so a dropped store is closed here. A
   * caller that still holds it can keep querying, because getDatabase reopens a closed database.
   */
  private static final LruCache<String, LocationStore> cache = new LruCache<String, LocationStore>(
      2) {
    @Override
    protected void entryRemoved(
        boolean evicted, String key, LocationStore oldValue, LocationStore newValue) {
      // Clean up and make sure the location store is closed if the cache removes it.
      oldValue.close();
    }
  };

  /**
   * Opened on demand by getDatabase; null until the first query.
   */
  private SQLiteDatabase database;

  /**
   * Ids of HTML pages with no locid, loaded once by isPageWithNoParent.
   */
  private List<String> htmlPagesWithNoParent;

  /**
   * Opened only for stores that are not online, by prepareImageDatabase.
   */
  private SQLiteDatabase imageDatabase;
  /**
   * Every Location _id, loaded once by containsLocation.
   */
  private Set<String> locationIds;

  private String[] slimLocationColumns;

  private String[] slimPoiColumns;

  /**
   * Holds at most 40 stubs. Only found stubs are stored, so an id with no row is queried again on
   * every call.
   */
  private final LruCache<String, LocationSnippet> locationStubs = new LruCache<String, LocationSnippet>(
      40);
  /**
   * Same policy as locationStubs: 40 entries, and misses are not cached.
   */
  private final LruCache<String, GuideManifest> guideManifests = new LruCache<String, GuideManifest>(
      40);
  /**
   * Keyed by the activity row id; unbounded, and it stores zero counts too, so each activity is
   * counted at most once.
   */
  private final Map<String, Integer> activityFeatureCount = Maps.newHashMap();
  /**
   * Maps a location id to that location's metro activity; built once by getMetroActivity.
   */
  private Map<String, ActivityData> metroActivities = null;

  /**
   * Keyed by "locationId/activityId", for example "paris/hotels"; holds at most 100 slim
   * activities.
   */
  private final LruCache<String, ActivityData> slimActivities = new LruCache<String, ActivityData>(
      100);
  /**
   * Every _id in the images database's data table; loaded once by getImageIds.
   */
  private Set<String> imageIds = null;
  /**
   * Every Location row with slim columns, wrapped unmodifiable; getSlimLocation scans it only
   * after getLocations has loaded it.
   */
  private List<LocationSnippet> locations = null;

  /**
   * Activity row ids that have at least one POI link in Activity_Feature; loaded in one query on
   * first use.
   */
  private Set<String> activitiesWithPois = null;

  /**
   * Activity row ids with at least one tour link; loaded in one query on first use.
   */
  private Set<String> activitiesWithTours = null;

  /**
   * Activity row ids linked to a POI whose intro is non-empty; loaded in one query on first use.
   */
  private Set<String> activitiesWithPoisWithIntro = null;

  /**
   * POI id to supertag activity id, built once by computePoisSupertags.
   */
  private Map<String, String> poisSupertags = null;

  private final String guideId;
  /**
   * When null, every isSheet...OrLater check returns true, so the store takes the newest schema
   * paths and isObsolete is false.
   */
  @Nullable
  private final GuideManifest manifest;
  private final File guideDir;

  /**
   * Only the manifest and guide directory are loaded here; the database waits for the first query.
   * An IOException from reading the manifest becomes a RuntimeException, so getStore fails without
   * caching a store.
   */
  private LocationStore(@Nonnull String guideId) {
    Preconditions.checkNotNull(guideId);
    this.guideId = guideId;
    try {
      this.manifest = LocationStoreInstaller.getGuideManifest(guideId);
    } catch (IOException e) {
      throw new RuntimeException("Failed to get guide manifest for: " + guideId, e);
    }
    guideDir = LocationStoreInstaller.getGuideDir(guideId);
    Log.d("Valvovio", "Opened guide: " + guideId);
  }

  /**
   * The cursor must return id, parent, name, lat, lng and score in that order. Each row becomes a
   * location Feature keyed by id, so a later row with the same id replaces the earlier one. The
   * cursor is closed after the last row.
   */
  private void addLocationsToFeatureDict(Cursor c, Map<String, Feature> locations) {
    // TODO: Convert this to Bundled stub database.
    c.moveToFirst();
    boolean hasNext = !c.isAfterLast();
    while (hasNext) {
      String id = c.getString(0);
      String parent = c.getString(1);
      String name = c.getString(2);
      double lat = c.getDouble(3);
      double lng = c.getDouble(4);
      double score = c.getDouble(5);
      c.moveToNext();
      hasNext = !c.isAfterLast();

      Feature f = new Feature(null, id, null, null, null, parent, null, name, lat, lng, this);
      f.setScore(score);
      locations.put(id, f);
    }
    c.close();
  }

  /**
   * Given a column name and a lookup value this function returns the SQL condition that allows you
   * to lookup column values that start with the given value.
   *
   * For example: betweenCondition("name", "cow") will result in (name >= 'cow' AND name <= ('cow'
   * || '\u8000')).
   */
  private String betweenCondition(String column, String value) {
    // sqlEscapeString wraps the value in single quotes and doubles any quote inside it. The column
    // name goes in unescaped, so callers pass fixed column names only.
    String v = DatabaseUtils.sqlEscapeString(value);
    return "(" + column + " >= " + v + " AND " + column + " <= (" + v + "||'\u8000'))";
  }

  /**
   * Both checks make a second call harmless, which matters because resetStore and the cache's
   * entryRemoved can both close the same store.
   */
  private void close() {
    if (database != null && database.isOpen())
      database.close();
    if (imageDatabase != null && imageDatabase.isOpen())
      imageDatabase.close();
  }

  /**
   * Joins each POI's poi_supertag to the Activity row whose activity_id equals it. If several rows
   * share a POI id, the last row read wins in the map.
   */
  private Map<String, String> computePoisSupertags() {
    Map<String, String> result = Maps.newHashMap();
    Cursor cursor = getDatabase().rawQuery(
        "SELECT Poi._id, Activity.activity_id " +
            "FROM Poi " +
            "JOIN Activity " +
            "ON Poi.poi_supertag = Activity.activity_id ", null);
    try {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        result.put(cursor.getString(0), cursor.getString(1));
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Only doubles single quotes, for values placed inside '...' literals in raw SQL, as in
   * getSubLocationsTypes and searchLocationStub.
   */
  private String escape(String orig) {
    return orig.replace("'", "''");
  }

  /**
   * Removes entries in place when either the name or the value is null or empty, then returns the
   * same list object.
   */
  private List<Property> filterProperties(List<Property> properties) {
    for (Iterator<Property> iter = properties.iterator(); iter.hasNext();) {
      Property p = iter.next();
      if (!Strings.isNullOrEmpty(p.getName()) && !Strings.isNullOrEmpty(p.getValue())) {
        continue;
      }
      iter.remove();
    }
    return properties;
  }

  /**
   * Builds the ids of every grid cell that may lie within distanceMeters of the user, on a grid of
   * gridRes rows over 180° of latitude and gridRes columns over 360° of longitude. x comes from
   * latitude and y from longitude. Both ranges are inclusive, using floor below and ceil above.
   * Worked example at latitude 0, longitude 0 with 500 m and gridRes 50000: x runs 24998..25002
   * and y runs 24999..25001, giving 15 cells; the first id is 24998*50000+24999 = 1249924999.
   */
  private List<String> geoHashCellsNearCoordinate(Location userLocation, double distanceMeters,
      int gridRes) {
    // TODO: Get rid of this? Maybe there's a better way to do this on the server side.
    List<String> cells = Lists.newArrayList();

    // 1 deg of latitude ~ 111km
    // 1 deg of longitude varies between 111km at equator to 0km at the poles
    double lngFactor = 111 * Math.cos(userLocation.getLatitude() * Math.PI / 180.0);
    // Converts metres to degrees of latitude at about 110.5 km per degree; 500 m gives about
    // 0.004525°.
    double latDelta = distanceMeters / (110.5 * 1000.0);
    // lngFactor shrinks toward the poles, so the longitude span in degrees, and with it the number
    // of y cells, grows there.
    double lngDelta = distanceMeters / (1000.0 * lngFactor);

    int lowerLeftX = (int) Math.floor(gridRes * (userLocation.getLatitude() - latDelta + 90.0)
        / 180.0);
    int upperRightX = (int) Math.ceil(gridRes * ((userLocation.getLatitude() + latDelta + 90.0))
        / 180.0);
    int lowerLeftY = (int) Math.floor(gridRes * (userLocation.getLongitude() - lngDelta + 180.0)
        / 360.0);
    int upperRightY = (int) Math.ceil(gridRes * ((userLocation.getLongitude() + lngDelta + 180.0))
        / 360.0);

    for (int x = lowerLeftX; x <= upperRightX; x++) {
      for (int y = lowerLeftY; y <= upperRightY; y++) {
        // The cell id is computed in long arithmetic as x * gridRes + y. With gridRes 50000 the
        // largest value is about 2.5e9, which is beyond int range.
        cells.add(Long.toString((long) x * gridRes + y));
      }
    }
    return cells;
  }

  /**
   * Goes through getStore, so the bundled store takes one of the two cache slots and, unless its
   * manifest is the world guide, becomes the last used guide.
   */
  public static LocationStore getBundledStore() {
    return getStore(LocationStoreInstaller.getBundledGuideManifest().getId());
  }

  /**
   * Passes no selection arguments, so whereStatement must be complete SQL.
   */
  private List<String> getColumn(String tableName, String columnName, String whereStatement) {
    return getColumn(tableName, columnName, whereStatement, null);
  }

  private List<String> getColumn(
      String tableName, String columnName, String whereStatement, String[] args) {
    // The values pass through getStrings, so null and empty values are left out of the result.
    return LocationStore.getStrings(getDatabase().query(tableName, new String[] { columnName },
        whereStatement, args, null, null, null));
  }

  private static String[] getColumnsExcept(
      SQLiteDatabase database, String tableName, String... ignoreColumnNames) {
    Set<String> ignoredColumnsSet = Sets.newHashSet(ignoreColumnNames);
    Cursor cursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);

    try {
      List<String> columnsList = new ArrayList<String>(20);
      if (cursor.moveToFirst()) {
        do {
          String column = cursor.getString(1);
          if (!ignoredColumnsSet.contains(column)) {
            columnsList.add(tableName + "." + column + " as " + column);
          }
        } while (cursor.moveToNext());
      }

      return columnsList.toArray(new String[columnsList.size()]);
    } finally {
      cursor.close();
    }
  }

  /**
   * Opens on first use and again whenever the database was closed, for example after the cache
   * dropped this store. The full guide file in guideDir is preferred; if it is missing, the
   * guide's online database is opened. If that file is missing too, openDatabaseReadonly throws
   * SQLiteException.
   */
  private SQLiteDatabase getDatabase() {
    if ((database == null) || (!database.isOpen())) {
      File file = LocationStoreInstaller.getDatabaseFile(guideDir);
      if (!file.exists()) {
        // Without the full guide database, fall back to the online database of this guide.
        file = LocationStoreInstaller.getOnlineDatabaseFile(guideId);
      }
      // isOnline later tells the two cases apart by looking at this database's path.
      database = openDatabaseReadonly(file);
    }
    return database;
  }

  @Nullable
  public static String getGuideFromActivity(Activity activity) {
    // When the intent has no "guide" extra, the bundled guide's id is used instead.
    String guideId = getGuideFromIntent(activity.getIntent());
    if (guideId == null) {
      return LocationStoreInstaller.getBundledGuideManifest().getId();
    }
    return guideId;
  }

  /**
   * Returns the guide id given in the intent, or null if there is none.
   */
  @Nullable
  public static String getGuideFromIntent(Intent i) {
    return i.getStringExtra("guide");
  }

  private List<String> getIds(String tableName, String whereStatement, String[] args) {
    return getColumn(tableName, "_id", whereStatement, args);
  }

  /**
   * Returns the first column of the first row, or 0 when there is no row. Callers use it with
   * COUNT queries, which always yield exactly one row.
   */
  public static int getInt(Cursor cursor) {
    cursor.moveToFirst();
    int result = 0;
    if (!cursor.isAfterLast()) {
      result = cursor.getInt(0);
      cursor.close();
    }
    return result;
  }

  /**
   * Returns the most recent non-world guide the user viewed. It might be null if no such guide
   * has been opened yet.
   */
  @Nullable
  public static GuideManifest getLastUsedNonWorldGuide() {
    return lastUsedGuide;
  }

  /**
   * Returns the guide ID of the most recent non-world guide the user viewed. It might be null if
   * no such guide has been opened yet.
   */
  @Nullable
  public static String getLastUsedNonWorldGuideId() {
    return lastUsedGuideId;
  }

  /**
   * Returns the location store of the most recent guide the user used. Might be null, if this is a
   * fresh install.
   */
  @Nullable
  public static LocationStore getLastUsedStore() {
    String id = getLastUsedNonWorldGuideId();
    return id == null ? null : getStore(id);
  }

  /**
   * SQLiteDatabase.query reads a null limit as no limit: getLimit(0) returns null and getLimit(20)
   * returns "20".
   */
  public static String getLimit(int max) {
    if (max <= 0) {
      return null;
    }
    return String.valueOf(max);
  }

  private Set<String> getLocationIds() {
    if (locationIds == null) {
      // getStrings drops null or empty ids, so containsLocation("") is always false.
      locationIds = Sets.newHashSet(getIds("Location", null, null));
    }
    return locationIds;
  }

  /**
   * Same as getInt but reads a long, for values that may exceed int range.
   */
  public static long getLong(Cursor cursor) {
    cursor.moveToFirst();
    long result = 0;
    if (!cursor.isAfterLast()) {
      result = cursor.getLong(0);
      cursor.close();
    }
    return result;
  }

  /**
   * The ellipsis is added only when there is at least one name: "Paris" and "Lyon" give "Paris,
   * Lyon, …", and an empty collection gives "".
   */
  private String getNames(Collection<LocationSnippet> subLocations) {
    List<String> result = Lists.newArrayList();
    for (LocationSnippet loc : subLocations) {
      result.add(loc.getName());
    }
    if (!result.isEmpty()) {
      result.add("…");
    }
    return Joiner.on(", ").join(result);
  }

  /**
   * A null columns argument selects all columns. setPriceValue runs after mapping, so every
   * returned Poi has its price value filled. Null comes back when no row has this id.
   */
  @Nullable
  private Poi getPoi(@Nonnull String id, String[] columns) {
    Cursor cursor = getDatabase().query(
        POI_TABLE, columns, "_id=?", new String[] { id }, null, null, null);
    Poi result = poiMapper.mapSingle(cursor);
    if (result != null) {
      result.setPriceValue();
    }
    return result;
  }

  /**
   * Computed once, on the first call that needs slim location rows.
   */
  private String[] getSlimLocationColumns() {
    if (slimLocationColumns == null) {
      slimLocationColumns = getColumnsExcept(getDatabase(), LOCATION_TABLE,
          SLIM_LOCATION_IGNORED_COLUMNS);
    }
    return slimLocationColumns;
  }

  /**
   * With no extras, the cached array itself is returned. With extras, a new array is built with
   * the extras after the slim columns, so the cached array is never changed.
   */
  private String[] getSlimPoiColumns(String... extras) {
    if (slimPoiColumns == null) {
      slimPoiColumns = getColumnsExcept(getDatabase(), POI_TABLE, SLIM_POI_IGNORED_COLUMNS);
    }
    if (extras == null || extras.length < 1) {
      return slimPoiColumns;
    }

    List<String> resultList = Lists.newArrayList(slimPoiColumns);
    resultList.addAll(Arrays.asList(extras));
    return resultList.toArray(new String[resultList.size()]);
  }

  /**
   * Returns the corresponding LocationStore for the given activity. A store already held by the
   * activity is used first; otherwise the guide is taken from the intent, defaulting to the
   * bundled guide.
   */
  @Nullable
  public static LocationStore getStore(Activity activity) {
    if (activity instanceof GuideTrackedFragmentActivity) {
      LocationStore result = ((GuideTrackedFragmentActivity) activity).getLocationStore();
      if (result != null) {
        return result;
      }
    }

    String guideId = getGuideFromActivity(activity);
    // A null or empty guide id gives null rather than a store.
    return Strings.isNullOrEmpty(guideId) ? null : getStore(guideId);
  }

  /**
   * Lookup, creation and insertion all run while holding the cache lock, so two threads asking for
   * the same guide get the same instance. Putting a new store may evict and close the least
   * recently used one. The finally block runs after the return value is chosen, and also when the
   * constructor throws; in that case store is still null, so the last used guide does not change.
   */
  @Nonnull
  public static LocationStore getStore(@Nonnull String guideId) {
    synchronized (cache) {
      LocationStore store = null;
      try {
        store = cache.get(guideId);
        if (store == null) {
          store = new LocationStore(guideId);
          cache.put(guideId, store);
        }
        return store;
      } finally {
        // Remember this guide as the non-world guide that was last viewed.
        if ((store != null) && (store.manifest != null)
            && (!WORLD_GUIDE_ID.equals(store.manifest.getId()))) {
          lastUsedGuide = store.manifest;
          lastUsedGuideId = store.manifest.getId();
        }
      }
    }
  }

  /**
   * Returns a new location store that bypasses the LRU cache.
   */
  public static LocationStore getStoreForAsyncTask(@Nonnull String guideId) {
    // The store is not in the cache, so nothing here closes its databases, and it does not change
    // the last used guide.
    return new LocationStore(guideId);
  }

  /**
   * Collects the first column of every row, skipping null or empty values. The cursor is closed in
   * the finally block, even if reading fails.
   */
  public static List<String> getStrings(Cursor cursor) {
    List<String> result = Lists.newArrayList();
    try {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String id = cursor.getString(0);
        if (!Strings.isNullOrEmpty(id)) {
          result.add(id);
        }
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Compares the guide id from the intent, or the bundled guide's id when there is none, with the
   * world guide id.
   */
  public static boolean isUsingWorldGuide(Activity activity) {
    return (WORLD_GUIDE_ID.equals(getGuideFromActivity(activity)));
  }

  private ByteSource loadBlob(SQLiteDatabase db, String id) throws FileNotFoundException {
    // Ids in the data table are stored without the ".jpg" suffix, so "abc.jpg" is looked up as
    // "abc"; other ids are used as given.
    if (id.endsWith(".jpg")) {
      id = id.substring(0, id.length() - 4);
    }

    Cursor cursor = db.query("data", new String[] { "data" }, "_id = ?", new String[] { id },
        null, null, null);
    try {
      if (cursor.moveToFirst()) {
        // The byte array is taken from the cursor before the finally block closes it.
        return ByteSource.wrap(cursor.getBlob(0));
      }
      // A missing id is reported as FileNotFoundException, so callers that read files can treat
      // images the same way.
      throw new FileNotFoundException("No such file in database: " + id);
    } finally {
      cursor.close();
    }
  }

  /**
   * Opens the database read-only. If that fails with "attempt to write a readonly database", the
   * database is opened and closed once in read-write mode, then opened read-only again.
   */
  private SQLiteDatabase openDatabaseReadonly(File file) {
    // A missing file is reported as SQLiteException, the same type that open failures throw, so
    // callers handle one exception type.
    if (!file.exists()) {
      throw new SQLiteException("Database file does not exist: " + file.getPath());
    }

    String path = file.getAbsolutePath();
    Log.v("Valvovio", "Opening read-only: " + file.getAbsolutePath());
    try {
      return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
    } catch (SQLiteException e) {
      Log.v("Valvovio", "Opening read-only failed: " + file.getAbsolutePath(), e);
      String message = e.getMessage();
      // Only the read-only-write error message leads to the retry below; any other failure,
      // including one with no message, is rethrown unchanged.
      if (message == null) {
        throw e;
      }
      if (!message.contains("attempt to write a readonly database")) {
        throw e;
      }
      synchronized (DATABASE_OPEN_READWRITE_SYNC_OBJECT) {
        Log.v("Valvovio", "Opening read-write: " + file.getAbsolutePath());
        // The read-write handle is closed at once; it is opened only so that the following
        // read-only open can succeed. If either open fails, the exception reaches the caller.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).close();
      }
      Log.v("Valvovio", "Opening read-only 2nd time: " + file.getAbsolutePath());
      SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
      Log.v("Valvovio", "Success: " + file.getAbsolutePath());
      return db;
    }
  }

  /**
   * Returns true only for a store that is not online and whose images database is open. The online
   * check opens the main database first. openDatabaseReadonly throws instead of returning null, so
   * a missing images file surfaces as SQLiteException rather than false.
   */
  private boolean prepareImageDatabase() {
    if (!this.isOnline()) {
      if ((imageDatabase == null) || (!imageDatabase.isOpen())) {
        imageDatabase = openDatabaseReadonly(LocationStoreInstaller.getImagesDatabaseFile(guideDir));
      }
      return imageDatabase != null;
    }
    return false;
  }

  /**
   * Removes the activities that cannot be displayed, in place, then sorts the rest with
   * ActivityData.COMPARATOR. Collections.sort is stable, so activities the comparator ranks equal
   * keep the score-descending order from the query.
   */
  private List<ActivityData> reorderActivities(List<ActivityData> actData) {
    for (Iterator<ActivityData> i = actData.iterator(); i.hasNext();) {
      if (!i.next().canBeDisplayed()) {
        i.remove();
      }
    }
    Collections.sort(actData, ActivityData.COMPARATOR);
    return actData;
  }

  public static void resetStore(String guideId) {
    // The store will be re-created at the next store request.
    synchronized (cache) {
      // remove triggers the cache's entryRemoved, which already closes the store; the close below
      // then does nothing. The next getStore call builds a fresh store and reads the manifest
      // again.
      LocationStore store = cache.remove(guideId);
      if (store != null) {
        store.close();
      }
    }
  }

  /**
   * Needs at least one word; an empty set fails with IllegalArgumentException carrying the set.
   * Each word is lowercased with Locale.US and matched as a prefix of a term. The returned
   * iterator owns the cursor.
   */
  private CloseableIterator<SearchSnippet> searchWords(Set<String> words, int limit,
      LocationSnippet rootLoc) {
    Preconditions.checkArgument(words.size() > 0, words);

    List<String> allWordQueries = Lists.newArrayList();
    for (String word : words) {
      word = word.toLowerCase(Locale.US);
      allWordQueries.add(betweenCondition("term", word));
    }
    String limitString = "";
    if (limit > 0) {
      limitString = "LIMIT " + limit;
    }
    // When searching within a city or city state, restrict the results to that parent.
    String parentFilter = "";
    if (rootLoc != null && (rootLoc.isCity() || rootLoc.isCityState())) {
      // The location id is escaped as an SQL literal. The filter applies only when the root is a
      // city or city state; otherwise the whole guide is searched.
      parentFilter = " AND parent = " + DatabaseUtils.sqlEscapeString(rootLoc.getId());
    }
    // Rows are grouped per snippet. HAVING keeps a snippet only when its number of matching term
    // rows equals the number of words, which is how every word is required: a search for {"old",
    // "town"} needs 2 matching rows. With MAX() in the select, SQLite takes the bare columns from
    // the row that holds the highest score, and results are ordered by that score.
    String sanitisedQuery = "SELECT *, MAX(score) AS score, COUNT(*) as snippet_count FROM "
        + SEARCH_TERMS_TABLE + " LEFT JOIN " + SEARCH_SNIPPET_TABLE
        + " ON snippet_id = _id WHERE ( "
        + Joiner.on(" OR ").join(allWordQueries)
        + " ) " + parentFilter + " GROUP BY snippet_id HAVING snippet_count = "
        + words.size()
        + " ORDER BY score DESC "
        + limitString;
    Cursor cursor = getDatabase().rawQuery(sanitisedQuery, null);
    return searchSnippetMapper.iterator(cursor);
  }

  public boolean containsLocation(String s) {
    return getLocationIds().contains(s);
  }

  /**
   * The count is keyed by the activity's row id, which is the value Activity_Feature.activity_id
   * holds, and is cached after the first query, including a count of 0.
   */
  public int countFeaturesForActivity(ActivityData actData) {
    String activityId = actData.getId();
    if (activityFeatureCount.containsKey(activityId)) {
      return activityFeatureCount.get(activityId);
    }
    Cursor cursor =
        getDatabase().query(ACTIVITY_FEATURE_TABLE, new String[] { "COUNT(1)" },
            "activity_id = ?",
            new String[] { actData.getId() }, null, null, null);

    int result = getInt(cursor);
    activityFeatureCount.put(activityId, result);
    return result;
  }

  /**
   * Perform an equality test on an arbitrary object. This can accept a LocationStore as the input
   * argument, or a string which is assumed to be a guideId.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null)
      return false;
    // If we are passing in a LocationStore, extract the GuideId from it.
    if (o instanceof LocationStore) {
      LocationStore store = (LocationStore) o;
      o = store.guideId;
    }
    return guideId.equals(o);
  }

  /**
   * Walks up the location hierarchy: if this location has no Guides row, its stub's parent is
   * tried, and so on. For a city inside a country that has a guide, the country's manifest is
   * returned. Null comes back once a location without a stub or without a parent is reached.
   */
  public GuideManifest findGuideManifest(String locationId) {
    GuideManifest g = getGuideManifest(locationId);
    if (g != null) {
      return g;
    }
    LocationSnippet ls = getLocationStub(locationId);
    if (ls != null) {
      String parentId = ls.getParentId();
      if (parentId != null) {
        return findGuideManifest(parentId);
      }
    }
    return g;
  }

  /**
   * The rows come ordered by score, then reorderActivities removes hidden activities and re-sorts
   * with the activity comparator.
   */
  public List<ActivityData> getActivitiesForLocation(String locId) {
    Cursor cursor = getDatabase().query(ACTIVITY_TABLE, SLIM_ACTIVITY_COLUMNS, "locid = ?",
        new String[] { locId }, null, null, "score DESC");
    return reorderActivities(activityMapper.map(cursor));
  }

  /**
   * The location's activities of one Activity.type (practical, background, do_and_see...).
   */
  public List<ActivityData> getActivitiesForLocation(String locId, String type) {
    Cursor cursor = getDatabase().query(ACTIVITY_TABLE, SLIM_ACTIVITY_COLUMNS,
        "locid = ? AND type = ?", new String[] { locId, type }, null, null, "score DESC");
    return reorderActivities(activityMapper.map(cursor));
  }

  /**
   * Whether the guide has tours in the location.
   */
  public boolean hasTours(LocationSnippet location) {
    // The limit of "1" makes the query stop at the first matching tour.
    return CursorMapper.hasResults(getDatabase().query(TOUR_TABLE, new String[] { "_id" },
        "locid = ?", new String[] { location.getId() }, null, null, null, "1"));
  }

  /**
   * Looks up by Activity._id, the row id, and returns all columns. The two-argument overloads look
   * up by the activity_id text within one location.
   */
  public ActivityData getActivity(String activityId) {
    Cursor cursor = getDatabase().query(ACTIVITY_TABLE, null, "_id = ?",
        new String[] { activityId }, null, null, null);
    return activityMapper.mapSingle(cursor);
  }

  public ActivityData getActivity(String locId, String actId) {
    return getActivity(locId, actId, null);
  }

  @Nullable
  public ActivityData getActivity(String locId, String actId, String[] columns) {
    Cursor cursor = getDatabase().query(ACTIVITY_TABLE, columns, "locid = ? AND activity_id = ?",
        new String[] { locId, actId }, null, null, null);
    return activityMapper.mapSingle(cursor);
  }

  /**
   * The score is the one on the Activity_Feature link between this POI and the activity, not the
   * activity's own score. Activities without a short_name are left out. The aliases match the
   * names the activity mapper reads.
   */
  @Nullable
  public List<ActivityData> getActivityScoresForPoi(String poiId) {
    String sql = "SELECT a.activity_id AS activity_id, a.locid AS locid, "
        + "a.short_name AS short_name, af.score AS score "
        + "FROM Activity a JOIN Activity_Feature af ON af.activity_id = a._id "
        + "WHERE af.poi_id = ? AND a.short_name IS NOT NULL";
    Cursor cursor = getDatabase().rawQuery(sql, new String[] { poiId });
    return activityMapper.map(cursor);
  }

  /**
   * Returns the article JSON of the given HTML page, or null if there is none.
   */
  public String getArticleJson(String htmlId) {
    Cursor cursor = getDatabase().query(HTML_TABLE, new String[] { "article" },
        "_id = ?", new String[] { htmlId }, null, null, null);
    String result = null;
    try {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        result = cursor.getString(0);
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Three cases: an empty type lists every page and ignores locId; a type alone filters by type
   * with no ordering; a type with a locId also filters by location and sorts by ordinal.
   */
  public List<HtmlPage> getAvailableHtmlPages(String type, @Nullable String locId) {
    Cursor cursor;
    if (Strings.isNullOrEmpty(type)) {
      cursor = getDatabase().query(HTML_TABLE, new String[] { "_id", "name", "type" },
          null, null, null, null, null);
    } else if (locId == null) {
      cursor = getDatabase().query(HTML_TABLE, new String[] { "_id", "name", "type" },
          "type=?", new String[] { type }, null, null, null);
    } else {
      cursor = getDatabase().query(HTML_TABLE, new String[] { "_id", "name", "type" },
          "type=? and locid = ?", new String[] { type, locId }, null, null,
          "ordinal ASC");
    }
    return htmlPageMapper.map(cursor);
  }

  public Iterator<LocationSnippet> getCountryLocationStubs() {
    // The rows pass through getLocationStubsIterator, so ignored guide ids are filtered out here
    // too.
    return getLocationStubsIterator("loctype = 'country' or loctype = 'city_state'");
  }

  public String getGuideId() {
    return guideId;
  }

  /**
   * Found manifests are cached per location id; a missing one is queried again on every call.
   */
  @Nullable
  public GuideManifest getGuideManifest(@Nonnull String locationId) {
    Preconditions.checkNotNull(locationId);
    GuideManifest g = guideManifests.get(locationId);
    if (g != null) {
      return g;
    }
    Cursor cursor = getDatabase().query(GUIDES_TABLE, null, "_id = ?",
        new String[] { locationId }, null, null, null);
    g = guideMapper.mapSingle(cursor);
    if (g != null) {
      guideManifests.put(locationId, g);
    }
    return g;
  }

  /**
   * Empty or null booking ids are dropped by getStrings before each remaining id is converted with
   * Poi.bookingIdToBookingCode.
   */
  public List<String> getHotelBookingCodes(LocationSnippet destination) {
    Cursor cursor = getDatabase().rawQuery(
        "SELECT booking_id FROM " + POI_TABLE
            + " WHERE locid = ? AND poitype = ? AND booking_id IS NOT null",
        new String[] { destination.getId(), "hotel" });
    List<String> bookingCodes = Lists.newArrayList();
    for (String bookingId : getStrings(cursor)) {
      bookingCodes.add(Poi.bookingIdToBookingCode(bookingId));
    }
    return bookingCodes;
  }

  @Nullable
  public HtmlPage getHtmlPage(String id) {
    Cursor cursor =
        getDatabase().query(HTML_TABLE, null, "_id = ?", new String[] { id }, null, null, null);
    return htmlPageMapper.mapSingle(cursor);
  }

  /**
   * Activity_Feature.activity_id holds the activity's row id, so actData.getId() is bound here,
   * not the activity_id text.
   */
  public List<HtmlPage> getHtmlPagesForActivity(ActivityData actData) {
    String sql = "SELECT h._id, h.imageid, h.locid, h.name, h.type, h.score, h.snippet " +
        "FROM Html h, Activity_Feature af " +
        "WHERE h._id = af.html_id " +
        "AND af.activity_id = ? ";
    Cursor cursor = getDatabase().rawQuery(sql, new String[] { actData.getId() });
    return htmlPageMapper.map(cursor);
  }

  /**
   * Returns null for online stores. Otherwise every image id is loaded once and the same set is
   * returned on later calls.
   */
  public Set<String> getImageIds() {
    if (!prepareImageDatabase()) {
      return null;
    }
    if (imageIds == null) {
      imageIds = Sets.newHashSet(LocationStore.getStrings(
          imageDatabase.query("data", new String[] { "_id" }, null, null, null, null, null)));
    }
    return imageIds;
  }

  /**
   * Returns null for online stores. An image that is missing from the images database causes
   * FileNotFoundException from loadBlob.
   */
  public ByteSource getImageSource(String imageId) throws FileNotFoundException {
    if (!prepareImageDatabase()) {
      return null;
    }
    return loadBlob(imageDatabase, imageId);
  }

  /**
   * Returns the guides below the given guide, each with its location stub.
   */
  public List<Pair<GuideManifest, LocationSnippet>> getIncludedGuideManifests(
      @Nonnull GuideManifest root) {
    // Adding "/" to the root's path matches only paths below it, so the root guide itself is
    // excluded: root path "europe" matches "europe/france" but not "europe". The stub paired with
    // a guide may be null when no Location_Stub row exists for it.
    Cursor cursor = getDatabase().query(GUIDES_TABLE,
        null, betweenCondition("path", root.getPath() + "/"), null, null, null, null);
    List<GuideManifest> guides = guideMapper.map(cursor);
    List<Pair<GuideManifest, LocationSnippet>> pairs = Lists.newArrayList();
    for (GuideManifest guide : guides) {
      pairs.add(Pair.create(guide, getLocationStub(guide.getId())));
    }
    return pairs;
  }

  @Nullable
  public LocationSnippet getLocation(String locId) {
    // Reads every column, article text included, and is not cached; getSlimLocation is the lighter
    // lookup.
    Cursor cursor =
        getDatabase().query("Location", null, "_id=?", new String[] { locId }, null, null, null);
    return locationMapper.mapSingle(cursor);
  }

  @Nullable
  public LocationSnippet getLocationStub(@Nonnull String locId) {
    // Cached in locationStubs on a hit; a missing id is queried again each time.
    Preconditions.checkNotNull(locId);
    LocationSnippet ls = locationStubs.get(locId);
    if (ls != null) {
      return ls;
    }
    Cursor cursor = getDatabase().query(LOCATION_STUB_TABLE, null,
        "_id = ?", new String[] { locId }, null, null, null);
    ls = locationMapper.mapSingle(cursor);
    if (ls != null) {
      locationStubs.put(locId, ls);
    }
    return ls;
  }

  /**
   * whereStatement is raw SQL inserted as it stands. Rows are mapped lazily as the iterator
   * advances; null stubs and stubs with ignored ids are skipped.
   */
  public Iterator<LocationSnippet> getLocationStubsIterator(String whereStatement) {
    Cursor result = getDatabase().query(LOCATION_STUB_TABLE, null, whereStatement, null, null,
        null, null);
    CloseableIterator<LocationSnippet> locations = locationMapper.iterator(result);
    return Iterators.filter(locations, new Predicate<LocationSnippet>() {
      @Override
      public boolean apply(@Nullable LocationSnippet g) {
        // Filter out ignored guides.
        return (g != null) && (!LocationStore.IGNORED_GUIDE_IDS.contains(g.getId()));
      }
    });
  }

  /**
   * The first call runs the query; later calls return the same unmodifiable list, so callers
   * cannot change the cached contents.
   */
  public List<LocationSnippet> getLocations() {
    if (locations == null) {
      Cursor cursor = getDatabase().query(LOCATION_TABLE, getSlimLocationColumns(), null, null,
          null, null, null);
      locations = Collections.unmodifiableList(locationMapper.map(cursor));
    }
    return locations;
  }

  public List<ActivityData> getMetroActivities() {
    // All metro activities in the guide, one per location that has one, best score first.
    Cursor cursor = getDatabase().query(ACTIVITY_TABLE, SLIM_ACTIVITY_COLUMNS,
        "activity_id = 'metro'", null, null, null, "score DESC");
    return activityMapper.map(cursor);
  }

  /**
   * The map is keyed by location id. When one location has several metro rows, the last one put
   * wins; since rows arrive score descending, that is the lowest scored.
   */
  @Nullable
  public ActivityData getMetroActivity(LocationSnippet city) {
    if (metroActivities == null) {
      Map<String, ActivityData> activities = Maps.newHashMap();
      for (ActivityData actData : getMetroActivities()) {
        activities.put(actData.getLocId(), actData);
      }
      metroActivities = activities;
    }
    return metroActivities.get(city.getId());
  }

  /**
   * SELECT * brings both a.activity_id and af.activity_id, which is the activity row id. The
   * explicit alias at the end makes the mapper read the activity_id text from Activity. Only the
   * highest-scored activity is returned.
   */
  public ActivityData getMostPopularActivityForPoi(String poiId) {
    String sql = "SELECT *, a.activity_id as activity_id FROM Activity a " +
        "JOIN Activity_Feature af ON af.activity_id = a._id " +
        "WHERE af.poi_id = ? " +
        "ORDER BY a.score DESC LIMIT 1";
    Cursor cursor = getDatabase().rawQuery(sql, new String[] { poiId });
    return activityMapper.mapSingle(cursor);
  }

  /**
   * Returns null when the user is unknown or at least 50 km from the location. Otherwise it
   * collects POIs from the 500 m grid cells around the user, as stored in the geocell_50000
   * column, and keeps those that are already in featureDict and lie within 500 m. setDistanceTo
   * updates the shared Feature objects in featureDict. If no feature qualifies, null comes back
   * instead of an empty tag.
   */
  public Tag getNearbyTagForLocId(String locId, Map<String, Feature> featureDict,
      Location userLocation) {
    // Don't do proximity search if we're 50 km or more away.
    if (userLocation == null ||
        userLocation.distanceTo(getSlimLocation(locId).getLocation()) >= 50000) {
      return null;
    }

    List<String> userCells = geoHashCellsNearCoordinate(userLocation, 500, 50000);
    if (userCells == null || userCells.isEmpty()) {
      return null;
    }

    // Cell ids are numeric strings built by geoHashCellsNearCoordinate, so they are joined without
    // quotes.
    String cellSpecifier = "geocell_50000 IN (" + Joiner.on(", ").join(userCells) + ")";

    Tag nearbyTag = new Tag("nearby", 5, "Nearby", null, null, "destinations");
    Cursor cursor = getDatabase().rawQuery(
        "SELECT _id FROM " + POI_TABLE + " WHERE " + cellSpecifier, null);
    boolean hasNextResult = cursor.moveToFirst();
    while (hasNextResult) {
      String id = cursor.getString(0);
      hasNextResult = cursor.moveToNext();

      // Only POIs already present in 'featureDict' are considered.
      Feature f = featureDict.get(id);
      if (f != null) {
        f.setDistanceTo(userLocation);
        // Only nearby if within 500 meters.
        if (f.getDistance() < 500) {
          nearbyTag.addFeature(f);
        }
      }
    }
    cursor.close();
    return (nearbyTag.getFeatures().size() <= 0) ? null : nearbyTag;
  }

  /**
   * Grouping by category gives one row per category that has at least one phrase in this language.
   */
  public List<PhraseCategory> getPhraseCategories(String languageId) {
    String sql =
        "SELECT pc._id, pc.name, p.language_id " +
            "FROM Phrase p, PhraseCategory pc " +
            "WHERE p.language_id = ? and pc._id = p.category_id GROUP BY p.category_id";
    Cursor cursor = getDatabase().rawQuery(sql, new String[] { languageId });
    return phraseCategoryMapper.map(cursor);
  }

  public List<Phrase> getPhraseForLanguageByCategory(String language, String category) {
    try {
      Cursor cursor =
          getDatabase()
              .query(
                  PHRASE_TABLE, null, "language_id = ? and category_id = ?",
                  new String[] { language, category }, null, null, "ordinal ASC");
      return phraseMapper.map(cursor);
    } catch (SQLiteException ex) {
      // The Phrase table may be missing from the database.
      return Lists.newArrayList();
    }
  }

  /**
   * Phrasebook page ids double as language ids in the Phrase table. Each id is escaped as a
   * literal: pages "fr" and "de" give language_id in ('fr','de'). An empty list returns early,
   * because "in ()" would be invalid SQL.
   */
  public List<Phrase> getPhraseTranslations(List<HtmlPage> phrasebooks) {
    if (phrasebooks.isEmpty()) {
      return Lists.newArrayList();
    }

    try {
      List<String> ids = Lists.newArrayList();
      for (HtmlPage phrasebook : phrasebooks) {
        ids.add(DatabaseUtils.sqlEscapeString(phrasebook.getId()));
      }
      String query = "language_id in (" + Joiner.on(',').join(ids) + ")";
      Cursor cursor =
          getDatabase().query(
              PHRASE_TABLE, null, query, null, null, null, null);
      return phraseMapper.map(cursor);
    } catch (SQLiteException ex) {
      return Lists.newArrayList();
    }
  }

  /**
   * Languages come from HasLanguage for this destination. When none are linked, every phrasebook
   * page in the guide is returned instead.
   */
  public List<HtmlPage> getPhrasebooks(LocationSnippet destination) {
    String sql = "SELECT h._id, h.name, h.type " +
        "FROM Html h, HasLanguage hl " +
        "WHERE h._id = hl.language_id " +
        "AND hl.location_id = ? ";

    Cursor cursor = getDatabase().rawQuery(sql, new String[] { destination.getId() });
    List<HtmlPage> result = htmlPageMapper.map(cursor);
    if (result.isEmpty()) {
      Log.d("Valvovio", "Location has no language, returning all: " + destination.getId());
      result = getAvailableHtmlPages(LocationStore.HTML_PHRASEBOOK, null);
    }
    return result;
  }

  @Nullable
  public Poi getPoi(String id) {
    return getPoi(id, null);
  }

  /**
   * The place whose Facebook page is the given venue (column facebookid), or null.
   */
  @Nullable
  public Poi getPoiByFacebookVenueId(String venueId) {
    // Two queries: the first finds at most one matching _id, then getPoi loads the full row with
    // its price value.
    Cursor cursor = getDatabase().query(POI_TABLE, new String[] { "_id" }, "facebookid = ?",
        new String[] { venueId }, null, null, null, "1");
    List<String> ids = getStrings(cursor);
    return ids.isEmpty() ? null : getPoi(ids.get(0));
  }

  /**
   * The features of one POI, best score first.
   */
  public List<PoiFeature> getPoiFeaturesForPoi(String poiId) {
    Cursor cursor = getDatabase().query(POI_FEATURE_TABLE, null, "poi_id = ?",
        new String[] { poiId }, null, null, "score desc");
    return poiFeatureMapper.map(cursor);
  }

  /**
   * Computed on first use and then returned from the field.
   */
  public Map<String, String> getPoisSupertags() {
    if (poisSupertags == null) {
      poisSupertags = computePoisSupertags();
    }
    return poisSupertags;
  }

  @Nonnull
  public List<Property> getPropertiesForLocation(String locationId) {
    Cursor cursor = getDatabase().query(PROPERTY_TABLE, new String[] { "name", "value", "target" },
        "location_id = ? ", new String[] { locationId }, null, null, "ordinal ASC");
    return filterProperties(propertyMapper.map(cursor));
  }

  /**
   * The instanceof checks run in order Poi, LocationSnippet, Tour. Any other Place type throws
   * RuntimeException. For tours, the "price from" entries are removed in place from the freshly
   * mapped list.
   */
  @Nonnull
  public List<Property> getPropertiesForPlace(Place place) {
    // TODO know if we have tours enabled here or not.
    List<Property> result;
    if (place instanceof Poi) {
      result = getPropertiesForPoi(place.getId());
    } else if (place instanceof LocationSnippet) {
      result = getPropertiesForLocation(place.getId());
    } else if (place instanceof Tour) {
      result = getPropertiesForTour(place.getId());
      // Tours leave out the "price from" property.
      for (Iterator<Property> it = result.iterator(); it.hasNext();) {
        if (it.next().isPriceFrom()) {
          it.remove();
        }
      }
    } else {
      throw new RuntimeException("Unknown place type: " + place.getClass());
    }

    return result;
  }

  /**
   * Same query and filtering as for locations, matched on poi_id.
   */
  @Nonnull
  public List<Property> getPropertiesForPoi(String poiId) {
    Cursor cursor = getDatabase().query(PROPERTY_TABLE, new String[] { "name", "value", "target" },
        "poi_id = ? ", new String[] { poiId }, null, null, "ordinal ASC");
    return filterProperties(propertyMapper.map(cursor));
  }

  /**
   * Same query and filtering as for locations, matched on tour_id.
   */
  @Nonnull
  public List<Property> getPropertiesForTour(String tourId) {
    Cursor cursor = getDatabase().query(PROPERTY_TABLE, new String[] { "name", "value", "target" },
        "tour_id = ? ", new String[] { tourId }, null, null, "ordinal ASC");
    return filterProperties(propertyMapper.map(cursor));
  }

  /**
   * Returns the location of this guide itself, i.e. its top-level destination.
   */
  public LocationSnippet getRootLocation() {
    // The guide id is also the id of the guide's top location, as isRoot relies on too.
    return getSlimLocation(getGuideId());
  }

  /**
   * The ids of "art" pages linked to the POI through Poi_Feature select the Html rows, ordered by
   * score. A max of 0 or less adds no LIMIT.
   */
  public List<HtmlPage> getSectionsForPoi(String poiId, int max) {
    String sql = "SELECT _id, name, type, imageid, snippet "
        + " FROM " + HTML_TABLE
        + " WHERE _id in ( "
        + " SELECT html_id FROM " + POI_FEATURE_TABLE
        + " WHERE poi_id = ? and type='art' ) ORDER BY score DESC"
        + (max > 0 ? " LIMIT " + max : "");
    Cursor cursor = getDatabase().rawQuery(sql, new String[] { poiId });
    return htmlPageMapper.map(cursor);
  }

  /**
   * Hits come from the 100-entry cache. A miss loads the slim columns; only found activities are
   * cached.
   */
  @Nullable
  public ActivityData getSlimActivity(String locationId, String activityId) {
    String key = locationId + "/" + activityId;
    ActivityData actData = slimActivities.get(key);
    if (actData != null) {
      return actData;
    }
    actData = getActivity(locationId, activityId, SLIM_ACTIVITY_COLUMNS);
    if (actData != null) {
      slimActivities.put(key, actData);
    }
    return actData;
  }

  /**
   * The loaded locations list is scanned first, but only when getLocations has already filled it;
   * this method never triggers that load. The world guide reads stubs only; other guides try the
   * slim Location row and fall back to the stub. Null when neither exists.
   */
  @Nullable
  public LocationSnippet getSlimLocation(String locId) {
    if (locations != null) {
      for (LocationSnippet loc : locations) {
        if (locId.equals(loc.getId())) {
          return loc;
        }
      }
    }
    LocationSnippet result;
    if (isWorld()) {
      result = getLocationStub(locId);
    } else {
      Cursor cursor = getDatabase().query(LOCATION_TABLE, getSlimLocationColumns(),
          "_id=?", new String[] { locId }, null, null, null);
      result = locationMapper.mapSingle(cursor);
      if (result == null) {
        result = getLocationStub(locId);
      }
    }
    return result;
  }

  @Nullable
  public Poi getSlimPoi(String id) {
    return getPoi(id, getSlimPoiColumns());
  }

  /**
   * Returns a list of sub-locations in the hierarchy. It only returns the locations present in
   * this location store.
   */
  @Nonnull
  public List<LocationSnippet> getSubLocations(LocationSnippet destination) {
    return getSubLocations(destination, null);
  }

  /**
   * Returns a list of sub-locations in the hierarchy, optionally only those of the given type. It
   * only returns the locations present in this location store.
   */
  @Nonnull
  public List<LocationSnippet> getSubLocations(
      LocationSnippet destination, @Nullable LocType locType) {
    List<LocationSnippet> locations = Lists.newArrayList();
    // TODO: User caching etc. Some search operation that's efficient?
    if (destination.hasDestinations()) {
      for (LocationSnippet loc : getLocations()) {
        if (locType != null && loc.getType() != locType) {
          continue;
        }
        if (loc.hasParent(destination)) {
          locations.add(loc);
        }
      }
    }
    return locations;
  }

  /**
   * Unlike getSubLocations, this queries Location_Stub directly and matches every path starting
   * with "path/", so all descendants are included. Each row becomes a location Feature with its
   * score. The raw loctype is converted with LocType.typeFor before comparing.
   */
  public List<Feature> getSubLocationsAsFeatures(
      LocationSnippet destination, @Nullable LocType locType) {
    List<Feature> locations = Lists.newArrayList();
    if (destination.hasDestinations()) {
      Cursor cursor = getDatabase().query(LOCATION_STUB_TABLE,
          new String[] { "_id", "parent", "name", "lat", "lng", "score", "loctype" },
          "path LIKE ?", new String[] { destination.getPath() + "/%" }, null, null, null);
      try {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String type = cursor.getString(6);
          if (locType != null && LocType.typeFor(type) != locType) {
            cursor.moveToNext();
            continue;
          }
          String id = cursor.getString(0);
          String parent = cursor.getString(1);
          String name = cursor.getString(2);
          double lat = cursor.getDouble(3);
          double lng = cursor.getDouble(4);
          double score = cursor.getDouble(5);
          Feature f = new Feature(null, id, null, null, null, parent, null, name, lat, lng, this);
          f.setScore(score);
          locations.add(f);
          cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }
    }
    return locations;
  }

  /**
   * Returns one DestinationsGroup per non-empty loctype found below the destination, most frequent
   * type first. The counts only order the groups and are not stored in them.
   */
  public List<ActivityItem> getSubLocationsTypes(LocationSnippet destination) {
    String pathWildcard = destination.getPath() + "/";
    String escaped = escape(pathWildcard);
    Cursor cursor = getDatabase().rawQuery(
        "SELECT loctype, COUNT(1) AS c FROM " + LOCATION_TABLE
            + " WHERE path LIKE '" + escaped + "%' GROUP BY loctype ORDER BY c DESC", null);
    List<ActivityItem> types = Lists.newArrayList();
    try {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        String loctype = cursor.getString(0);
        if (!Strings.isNullOrEmpty(loctype)) {
          LocType type = LocType.typeFor(loctype);
          types.add(new DestinationsGroup(type, null));
        }
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return types;
  }

  public List<String> getSuggestableIds() {
    // "is_suggestable" is used as the whole WHERE clause, so rows where it is non-zero are kept.
    return getIds(POI_TABLE, "is_suggestable", null);
  }

  /**
   * Builds two maps for a location. Tags are keyed by activity_id, and features are keyed by POI,
   * HTML page, location or tour id. The order matters: every feature must be in featureDict before
   * the last query links Activity_Feature rows to tags, and a row whose feature is missing is only
   * logged. Activities dropped by reorderActivities get no tag, so their links are skipped.
   */
  public Pair<Map<String, Tag>, Map<String, Feature>> getTagsAndFeatures(String locId) {
    Map<String, Tag> tagDict = Maps.newHashMap();
    // Dictionary of tour or with-locals activity id -> activity row id.
    Map<String, String> directActivitiesDict = Maps.newHashMap();

    Set<String> superTaggedActivities = Sets.newHashSet();
    // The values are activity row ids, used below as parameters for the tour query.
    for (ActivityData actData : getActivitiesForLocation(locId)) {
      Tag tag = new Tag(actData);
      tagDict.put(actData.getActivityId(), tag);
      // Move top-level activities that aren't shown on the location screen under the "play"
      // category.
      if (Strings.isNullOrEmpty(actData.getParentActivityId()) && tag.isTopLevel()
          && !actData.forLocationScreen()) {
        // Such activities are placed under "play" and remembered in superTaggedActivities.
        tag.setParentActivityId("play");
        superTaggedActivities.add(actData.getActivityId());
      }
      if (!actData.isToursActivity() && !actData.isWithLocalsActivity()) {
        continue;
      }
      directActivitiesDict.put(actData.getActivityId(), actData.getId());
    }

    Map<String, Tag> poiTypeTags = Maps.newHashMap();
    Tag playTag =
        new Tag("play", 7, App.get().getString(R.string.play),
            App.get().getString(R.string.play), "do", null);
    // Gathers POIs that have a positive review score, each added with that score.
    Tag reviewScoreTags = new Tag("review_score", 3, "", "", "review_score", null);
    Map<String, Feature> featureDict = Maps.newHashMap();


    // The column order here fixes the indices read below: 0 is the POI id, 9 is
    // booking_review_score.
    Cursor cursor = getDatabase().query("Poi",
        new String[] { "_id as poi_id", "name", "lat", "lng", "booking_id", "price", "min_price",
            "min_price_currency", "poitype", "booking_review_score" },
        "locid = ?", new String[] { locId }, null, null, null);
    boolean hasNextResult = cursor.moveToFirst();
    while (hasNextResult) {
      String id = cursor.getString(0);
      String name = cursor.getString(1);
      double lat = cursor.getDouble(2);
      double lng = cursor.getDouble(3);
      String bookingId = cursor.getString(4);
      String shownPrice = cursor.getString(5);
      double price = cursor.getDouble(6);
      String currency = cursor.getString(7);
      String poiType = cursor.getString(8);
      double reviewScore = cursor.getDouble(9);

      hasNextResult = cursor.moveToNext();

      Feature feature = new Feature(id, null, null, null, null, locId,
          bookingId, name, lat, lng, this);
      featureDict.put(id, feature);
      // Price fields are set only when a currency is present; price is read from min_price, while
      // the displayed price string comes from price.
      if (!Strings.isNullOrEmpty(currency)) {
        feature.setPriceValue(price, currency);
        feature.setPrice(shownPrice);
      }


      if (!Strings.isNullOrEmpty(poiType)) {
        Tag poiTypeTag = poiTypeTags.get(poiType);
        if (poiTypeTag == null) {
          // The Poi type tag doesn't exist in the db, so it is created on the spot and treated
          // like an activity tag.
          String activityId = "poitype-" + poiType.replace(' ', '_');
          String poiCaps = WordUtils.capitalize(poiType);
          poiTypeTag = new Tag(activityId, 3, poiCaps, poiCaps, "poitype", null);
          poiTypeTags.put(poiType, poiTypeTag);
        }
        // Add the given feature to the tag.
        poiTypeTag.addFeature(feature);
      }

      if (reviewScore > 0) {
        reviewScoreTags.addFeature(feature, reviewScore);
      }
    }
    cursor.close();

    // HTML pages linked to this location through Activity_Feature.
    String sql = "SELECT h._id, h.locid, h.name "
        + "FROM Activity_Feature af "
        + "JOIN Html h ON af.html_id = h._id "
        + "WHERE af.parent = ? ";
    cursor = getDatabase().rawQuery(sql, new String[] { locId });
    hasNextResult = cursor.moveToFirst();
    while (hasNextResult) {
      String id = cursor.getString(0);
      String parent = cursor.getString(1);
      String name = cursor.getString(2);
      hasNextResult = cursor.moveToNext();

      // HTML page features have no coordinates. A POI feature with the same id is kept.
      Feature feature = new Feature(null, null, null, null, id, parent, null, name, 0, 0, this);
      if (!featureDict.containsKey(id)) {
        featureDict.put(id, feature);
      }
    }
    cursor.close();

    // Location features: in the world guide their details come from the bundled store.
    if (LocationStoreInstaller.isWorldGuide()) {
      // In the world guide, location ids come from this store's Activity_Feature rows, but their
      // details are read from the bundled store's Location_Stub table.
      List<String> locationIds = getColumn(ACTIVITY_FEATURE_TABLE, "loc_id",
          "parent = ? AND Activity_Feature.loc_id NOT NULL", new String[] { locId });

      // Look up the locations in batches of at most 100 ids.
      while (!locationIds.isEmpty()) {
        // Splitting into batches of at most 100 keeps the bound parameters per statement low; 250
        // ids are queried as 100, 100 and 50. Both subLists are views of the list read above.
        int batchSize = locationIds.size() > 100 ? 100 : locationIds.size();
        List<String> batch = locationIds.subList(0, batchSize);
        locationIds = locationIds.subList(batchSize, locationIds.size());

        String qmarks = Joiner.on(",").join(Collections.nCopies(batchSize, "?"));
        String sqlActivityFeatures = "SELECT l._id, l.parent, l.name, l.lat, l.lng, l.score "
            + "FROM Location_Stub l WHERE l._id IN (" + qmarks + ")";
        LocationStore bundledStore = LocationStore.getBundledStore();
        cursor = bundledStore.getDatabase().rawQuery(sqlActivityFeatures,
            batch.toArray(new String[batchSize]));
        addLocationsToFeatureDict(cursor, featureDict);
      }
    } else {
      // Other guides join their own Location table. put here replaces any earlier feature with the
      // same id.
      sql = "SELECT l._id, l.parent, l.name, l.lat, l.lng, l.score " +
          "FROM " + ACTIVITY_FEATURE_TABLE + " af " +
          "JOIN " + LOCATION_TABLE + " l ON af.loc_id = l._id " +
          "WHERE af.parent = ? ";
      cursor = getDatabase().rawQuery(sql, new String[] { locId });
      addLocationsToFeatureDict(cursor, featureDict);
    }

    // Tours of the tour and with-locals activities.
    if (!directActivitiesDict.isEmpty()) {
      // The query branches on the database schema. Newer databases join Tour for the tour fields.
      // Older ones read the same six positions from Activity_Feature, with the literal 'EUR'
      // filling the currency column. Parameters are the activity row ids from
      // directActivitiesDict, in map iteration order, matching one "?" each.
      String sqlTours = "SELECT t._id, t.locid, t.name, t.price_retail, t.price_retail_currency, t.vendor_location "
          + "FROM Activity_Feature af JOIN Tour t ON af.tour_id = t._id WHERE ";
      String defaultCurrency = "'EUR'";
      String activitySpecifier =
          "activity_id IN (" + Joiner.on(",").join(Collections.nCopies(directActivitiesDict.size(), "?"))
              + ")";
      String[] params = directActivitiesDict.values().toArray(new String[directActivitiesDict.size()]);

      Cursor tourCursor;
      if (isSheetRollmopsOrLater()) {
        tourCursor =
            getDatabase()
                .rawQuery(
                    sqlTours + activitySpecifier, params);
      } else {
        tourCursor =
            getDatabase()
                .query(
                    ACTIVITY_FEATURE_TABLE, new String[] { "tour_id", "parent", "name",
                        "price_retail", defaultCurrency, "vendor_location" }, activitySpecifier,
                    params, null, null, null);
      }
      boolean tourNext = tourCursor.moveToFirst();
      while (tourNext) {
        String id = tourCursor.getString(0);
        String parent = tourCursor.getString(1);
        String name = tourCursor.getString(2);
        double price = tourCursor.getDouble(3);
        String currency = tourCursor.getString(4);
        String vendorLocation = tourCursor.getString(5);
        tourNext = tourCursor.moveToNext();

        Feature feature = new Feature(null, null, id, vendorLocation, null, parent, null, name,
            0, 0, this);
        // Tours get their price value from the row, and put replaces any feature with the same id.
        feature.setPriceValue(price, currency);
        featureDict.put(id, feature);
      }
      tourCursor.close();
    }

    // Every Activity_Feature row of the location's activities, with the link's own score.
    sql = "SELECT a.activity_id, af.score, af.poi_id, af.loc_id, af.tour_id, af.html_id "
        + "FROM Activity a "
        + "JOIN Activity_Feature af ON a._id = af.activity_id "
        + "WHERE a.locid = ? " +
        "ORDER BY af.activity_id, a.score DESC";
    cursor = getDatabase().rawQuery(sql, new String[] { locId });

    // Add regular activity related features (POIs, nested locations, etc).
    hasNextResult = cursor.moveToFirst();
    while (hasNextResult) {
      String activityId = cursor.getString(0);
      double score = cursor.getDouble(1);
      String poiId = cursor.getString(2);
      // Holds loc_id at first. The chain below keeps it only when there is no POI id, so one
      // variable ends up holding the chosen feature id.
      String feature = cursor.getString(3);
      String tourId = cursor.getString(4);
      String htmlId = cursor.getString(5);

      hasNextResult = cursor.moveToNext();

      Tag tag = tagDict.get(activityId);
      if (tag == null) {
        continue;
      }

      // Prefer the POI, then the location, then the tour, then the HTML page.
      if (!Strings.isNullOrEmpty(poiId)) {
        feature = poiId;
      } else if (!Strings.isNullOrEmpty(feature)) {
        // pass
      } else if (!Strings.isNullOrEmpty(tourId)) {
        feature = tourId;
      } else if (!Strings.isNullOrEmpty(htmlId)) {
        feature = htmlId;
      } else {
        continue;
      }
      Feature f = featureDict.get(feature);
      if (f == null) {
        Log.v("Valvovio", "Feature missing from location store: " + feature);
        continue;
      }
      // The link's score travels with the feature into the tag.
      tag.addFeature(f, score);
    }
    cursor.close();

    // The poi type tags made above are offered like the activity tags.
    for (Tag poiTypeTag : poiTypeTags.values()) {
      // These are added last, so a poi type tag replaces any activity tag whose activity_id
      // matches its "poitype-..." key.
      tagDict.put(poiTypeTag.getActivityId(), poiTypeTag);
    }

    // Only add the "play" tag if it has features.
    if (playTag.hasFeatures()) {
      tagDict.put(playTag.getActivityId(), playTag);
    }

    // Only add the "review_score" tag if some POI has a positive review score.
    if (reviewScoreTags.hasFeatures()) {
      tagDict.put(reviewScoreTags.getActivityId(), reviewScoreTags);
    }

    return Pair.create(tagDict, featureDict);
  }

  /**
   * Picks the highest-scored CITY among the destination's sub-locations; with equal scores the
   * first one found is kept, because the comparison is strict. The destination itself comes back
   * when it has no destinations or no city below it.
   */
  public LocationSnippet getTopLocation(LocationSnippet destination) {
    if (destination.hasDestinations()) {
      LocationSnippet result = null;
      for (LocationSnippet loc : getSubLocations(destination, LocType.CITY)) {
        if ((result == null) || (result.getScore() < loc.getScore())) {
          result = loc;
        }
      }
      if (result != null) {
        destination = result;
      }
    }
    return destination;
  }

  public Tour getTour(String tourId) {
    Cursor cursor = getDatabase().query(TOUR_TABLE, null, "_id = ?",
        new String[] { tourId }, null, null, null);
    // Null when there is no cursor; otherwise the mapped tour, or null when there is no row, with
    // its price value set.
    if (cursor == null) {
      return null;
    }
    Tour tour = tourMapper.mapSingle(cursor);
    if (tour != null) {
      tour.setPriceValue();
    }
    return tour;
  }

  /**
   * The tours of the location; columns null reads them all.
   */
  public List<Tour> getTours(LocationSnippet location, @Nullable String[] columns) {
    // Best score first, each tour with its price value filled by withPriceValues.
    return withPriceValues(tourMapper.map(getDatabase().query(TOUR_TABLE, columns, "locid = ?",
        new String[] { location.getId() }, null, null, "score DESC")));
  }

  /**
   * The tours linked to the activity through Activity_Feature; columns null reads them all.
   */
  public List<Tour> getToursForActivity(ActivityData actData, @Nullable String[] columns) {
    // Matches tours through Activity_Feature on the activity row id, best score first.
    return withPriceValues(tourMapper.map(getDatabase().query(TOUR_TABLE, columns,
        "_id IN (SELECT tour_id FROM " + ACTIVITY_FEATURE_TABLE + " WHERE activity_id = ?)",
        new String[] { actData.getId() }, null, null, "score DESC")));
  }

  /**
   * Updates each tour in place and returns the same list.
   */
  private static List<Tour> withPriceValues(List<Tour> tours) {
    for (Tour tour : tours) {
      tour.setPriceValue();
    }
    return tours;
  }

  /**
   * Receives, per suggestable activity of a location, its id, title, type (tagId), parent
   * category and its best places.
   */
  public interface SuggestableActivityProcessor {
    void process(String activityId, String activityTitle, String tagId, String category,
        List<Searchable> searchables);
  }

  /**
   * Hands every activity of the location that has places to the processor, best activity first,
   * with at most maxSearchables of its best-scored places.
   */
  public void getSuggestableActivities(LocationSnippet location,
      SuggestableActivityProcessor processor, int maxSearchables) {
    // Activities come in SQL score order with all columns; unlike getActivitiesForLocation they
    // are not filtered or re-sorted.
    Cursor cursor = getDatabase().query(ACTIVITY_TABLE, null, "locid = ?",
        new String[] { location.getId() }, null, null, "score DESC");
    for (ActivityData activity : activityMapper.map(cursor)) {
      // The first call loads, in one query, the set of every activity that has POIs; later checks
      // are set lookups.
      if (!hasPoisForActivity(activity)) {
        continue;
      }
      List<Poi> pois = getPoisForActivity(activity);
      List<Searchable> searchables = Lists.newArrayList();
      // Places arrive score descending from getPoisForActivity, so this keeps the first
      // maxSearchables of them, or all of them when fewer exist.
      for (Poi poi : pois.subList(0, Math.min(maxSearchables, pois.size()))) {
        searchables.add(poi);
      }
      // The activity's type is passed as the tagId argument.
      processor.process(activity.getActivityId(), activity.getName(), activity.getType(),
          activity.getParentActivityId(), searchables);
    }
  }

  /**
   * The places linked to the activity through Activity_Feature, best score first.
   */
  public List<Poi> getPoisForActivity(ActivityData actData) {
    // Uses the slim POI columns, so description and article are not loaded; each POI's price value
    // is set after mapping.
    Cursor cursor = getDatabase().query(POI_TABLE, getSlimPoiColumns(),
        "_id IN (SELECT poi_id FROM " + ACTIVITY_FEATURE_TABLE + " WHERE activity_id = ?)",
        new String[] { actData.getId() }, null, null, "score DESC");
    List<Poi> pois = poiMapper.map(cursor);
    for (Poi poi : pois) {
      poi.setPriceValue();
    }
    return pois;
  }

  /**
   * The number of places of the location's activity (by its activity id, e.g. "hotels").
   */
  public int getPoiCountForActivity(String locId, String activityId) {
    // Counts each POI once, even when it is linked several times, and ignores links with a null or
    // empty poi_id. Here activityId is the activity_id text, for example "hotels", not the row id.
    return getInt(getDatabase().rawQuery("SELECT COUNT(DISTINCT af.poi_id) FROM "
        + ACTIVITY_FEATURE_TABLE + " af JOIN " + ACTIVITY_TABLE + " a ON af.activity_id = a._id"
        + " WHERE a.locid = ? AND a.activity_id = ? AND af.poi_id IS NOT NULL AND af.poi_id != ''",
        new String[] { locId, activityId }));
  }

  public boolean hasHotelsActivity(LocationSnippet location) {
    // True only when the location has a "hotels" activity and that activity has at least one POI
    // link.
    ActivityData hotels = getActivity(location.getId(), "hotels", SLIM_ACTIVITY_COLUMNS);
    return hotels != null && hasPoisForActivity(hotels);
  }

  /**
   * The location's pages of one Html.type, best score first, at most max of them.
   */
  public List<HtmlPage> getHtmlPagesForLocation(String locId, String type, int max) {
    // The limit is String.valueOf(max), passed to query as it stands.
    Cursor cursor = getDatabase().query(HTML_TABLE, null, "locid = ? AND type = ?",
        new String[] { locId, type }, null, null, "score DESC", String.valueOf(max));
    return htmlPageMapper.map(cursor);
  }

  public int countHtmlPages(LocationSnippet location, String type) {
    // COUNT always returns one row, so getInt yields the number of pages.
    return getInt(getDatabase().query(HTML_TABLE, new String[] { "COUNT(1)" },
        "locid = ? AND type = ?", new String[] { location.getId(), type }, null, null, null));
  }

  /**
   * The number of direct sub-locations of the region with the given raw loctype.
   */
  public int countSubLocations(String regionId, String loctype) {
    // Matches only direct children through parent, unlike the path-based queries that include
    // every descendant.
    return getInt(getDatabase().query(LOCATION_TABLE, new String[] { "COUNT(1)" },
        "parent = ? AND loctype = ?", new String[] { regionId, loctype }, null, null, null));
  }

  /**
   * Tour type to the number of the location's tours of that type.
   */
  public Map<String, Integer> getTourTypes(LocationSnippet location) {
    // A LinkedHashMap keeps the query's order, most common tour type first.
    Map<String, Integer> types = Maps.newLinkedHashMap();
    Cursor cursor = getDatabase().rawQuery("SELECT type, COUNT(1) FROM " + TOUR_TABLE
        + " WHERE locid = ? AND type IS NOT NULL GROUP BY type ORDER BY COUNT(1) DESC",
        new String[] { location.getId() });
    try {
      // A new cursor sits before its first row, so the first moveToNext lands on row 0.
      while (cursor.moveToNext()) {
        types.put(cursor.getString(0), cursor.getInt(1));
      }
    } finally {
      cursor.close();
    }
    return types;
  }

  public boolean hasHtmlPagesOfType(String htmlType) {
    // True when at least one page of this type exists.
    return CursorMapper.hasResults(
        getDatabase().query(HTML_TABLE, new String[] { "_id" }, "type=?",
            new String[] { htmlType }, null, null, null));
  }

  /**
   * One query loads every activity row id that has a non-empty poi_id; each call after that is a
   * set lookup.
   */
  public boolean hasPoisForActivity(ActivityData actData) {
    if (activitiesWithPois == null) {
      activitiesWithPois = Sets.newHashSet(getStrings(
          getDatabase().rawQuery(
              "SELECT DISTINCT activity_id FROM " + ACTIVITY_FEATURE_TABLE +
                  " WHERE poi_id != '' and poi_id is not null", null)));
    }
    return activitiesWithPois.contains(actData.getId());
  }

  public boolean hasPoisWithIntroForActivity(ActivityData actData) {
    if (activitiesWithPoisWithIntro == null) {
      activitiesWithPoisWithIntro = Sets.newHashSet(getStrings(
          getDatabase().rawQuery("SELECT DISTINCT activity_id FROM " + ACTIVITY_FEATURE_TABLE +
              " JOIN " + POI_TABLE + " ON poi._id = activity_feature.poi_id " +
              " WHERE poi.intro != ''", null)));
    }
    return activitiesWithPoisWithIntro.contains(actData.getId());
  }

  public boolean hasToursForActivity(ActivityData actData) {
    if (activitiesWithTours == null) {
      // Same caching as hasPoisForActivity, for tour links.
      activitiesWithTours = Sets.newHashSet(getStrings(
          getDatabase()
              .rawQuery(
                  "SELECT DISTINCT activity_id FROM " + ACTIVITY_FEATURE_TABLE
                      + " WHERE tour_id != '' and tour_id is not null",
                  null)));
    }
    return activitiesWithTours.contains(actData.getId());
  }

  /**
   * False for online stores. Unlike loadBlob, the id is matched exactly, so an id ending in ".jpg"
   * is not shortened first.
   */
  public boolean imageExists(String imageId) {
    if (!prepareImageDatabase()) {
      return false;
    }
    return CursorMapper.hasResults(
        imageDatabase.query("data", new String[] { "_id" }, "_id = ?",
            new String[] { imageId }, null, null, null));
  }

  public boolean isObsolete() {
    // A store whose manifest is older than the Tripe7 threshold counts as obsolete; a null
    // manifest never does.
    return !this.isSheetTripe7OrLater();
  }

  public boolean isOnline() {
    // Calls getDatabase and so opens the main database if needed. The result depends on which file
    // getDatabase chose.
    return getDatabase().getPath().contains("/online/");
  }

  public boolean isPageWithNoParent(String pageId) {
    // Loaded once; each check then scans the list.
    if (htmlPagesWithNoParent == null) {
      htmlPagesWithNoParent = getIds(HTML_TABLE, "locid is null", null);
    }
    return htmlPagesWithNoParent.contains(pageId);
  }

  public boolean isRoot(LocationSnippet destination) {
    return guideId.equals(destination.getId());
  }

  /**
   * Each check compares the manifest timestamp with a fixed threshold; a null manifest counts as
   * recent enough.
   */
  public boolean isSheetRollmopsOrLater() {
    return manifest == null || manifest.getTimestamp() >= 1440436313;
  }

  public boolean isSheetSaloOrLater() {
    return manifest == null || manifest.getTimestamp() >= 1454661904;
  }

  public boolean isSheetTripe7OrLater() {
    return manifest == null || manifest.getTimestamp() >= 1487500000;
  }

  /** Whether the map tile is held by the guide's tiles (MapStore) or the bundled/offline files. */
  public boolean isTileInAssets(Tile tile) {
    // Reads the whole tile just to test whether it exists.
    return readTile(tile.level, tile.x, tile.y) != null;
  }

  public boolean isWorld() {
    return WORLD_GUIDE_ID.equals(guideId);
  }

  /** The map tile's bytes, read as isTileInAssets finds them. */
  public InputStream loadTile(int level, int x, int y) throws IOException {
    // A tile found by neither source is reported as FileNotFoundException.
    byte[] data = readTile(level, x, y);
    if (data == null) {
      throw new FileNotFoundException("No map tile " + level + "/" + x + "/" + y);
    }
    return new ByteArrayInputStream(data);
  }

  @Nullable
  private static byte[] readTile(int level, int x, int y) {
    // MapStore's assets are checked first; the offline tile files are read only when the assets
    // have no data for this tile.
    byte[] data = MapStore.getStore().getTileFromAssets(x, y, level);
    return data != null ? data : LocationStoreInstaller.readOfflineMapboxTile(
        Integer.toString(level), Integer.toString(x), Integer.toString(y));
  }

  /**
   * Splits the query on punctuation and whitespace and drops the empty pieces left by adjacent
   * separators. "St. Mark's Square" gives {St, Mark, s, Square}, which searchWords lowercases. A
   * null query or a query with no terms returns null, not an empty iterator.
   */
  public CloseableIterator<SearchSnippet> search(
      String query, int limit, @Nullable LocationSnippet rootLoc) {
    // TODO Should also translate numbers and non-ascii characters to prefix search?
    if (query == null) {
      return null;
    }
    Set<String> terms = Sets.newHashSet();
    for (String term : Sets.newHashSet(query.split("[\\p{Punct}\\s]"))) {
      if (!Strings.isNullOrEmpty(term)) {
        terms.add(term);
      }
    }
    return terms.isEmpty() ? null : searchWords(terms, limit, rootLoc);
  }

  public List<LocationSnippet> searchLocationStub(String filterText) {
    List<LocationSnippet> filteredList = Lists.newArrayList();
    // Search for prefix matches first.
    String searchString = escape(filterText.toLowerCase(Locale.US));
    // Prefix matches on the search column are tried first; the substring pattern below is used
    // only when there is no prefix match.
    Iterator<LocationSnippet> iterator =
        getLocationStubsIterator("search LIKE '" + searchString + "%'");

    if (!iterator.hasNext()) {
      // No prefix matches, so search any part of the field.
      // NOTE: This gives a full table scan.
      iterator = getLocationStubsIterator("search LIKE '%" + searchString + "%'");
    }

    // Drains the filtered iterator, so ignored guides are already left out of the list.
    while (iterator.hasNext()) {
      filteredList.add(iterator.next());
    }
    return filteredList;
  }

  @Override
  public String toString() {
    // Shows the guide id and the manifest's own string form, which is "null" when there is no
    // manifest.
    return guideId + ": " + manifest;
  }
}
