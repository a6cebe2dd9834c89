package com.valvovio.droidguide.world.tour;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A small installed guide "Tourland" with one city and three tours, put in place of the bundled
 * guide for the tour tests and given back after.
 */
class TestGuide {
  static final String GUIDE = "Tourland";

  private Object oldManifest;
  private Object oldBaseDir;

  @SuppressWarnings("unchecked")
  private static Object swap(String field, Object value) throws Exception {
    Field f = LocationStoreInstaller.class.getDeclaredField(field);
    f.setAccessible(true);
    return ((AtomicReference<Object>) f.get(null)).getAndSet(value);
  }

  void install(File folder) throws Exception {
    oldBaseDir = swap("baseDir", folder);
    String manifest = "{\"id\":\"" + GUIDE + "\",\"name\":\"" + GUIDE + "\",\"path\":\"" + GUIDE
        + "\",\"timestamp\":1500000000}";
    oldManifest = swap("bundledGuide", GuideManifest.fromJson(manifest));
    // An installed guide has its manifest next to its database, as the installer leaves it.
    File dir = LocationStoreInstaller.getGuideDir(GUIDE);
    Files.asCharSink(new File(dir, "manifest.json"), Charsets.UTF_8).write(manifest);
    File db = LocationStoreInstaller.getDatabaseFile(dir);
    SQLiteDatabase guide = SQLiteDatabase.openOrCreateDatabase(db, null);
    String[] sql = {
        "CREATE TABLE Location (_id TEXT, parent TEXT, name TEXT, lat REAL, lng REAL, score REAL,"
            + " path TEXT, loctype TEXT)",
        "INSERT INTO Location VALUES ('Tourland', NULL, 'Tourland', 52.37, 4.89, 10, 'Tourland', 'city')",
        "CREATE TABLE Activity (_id TEXT, activity_id TEXT, locid TEXT, name TEXT, short_name TEXT,"
            + " score REAL, type TEXT, snippet TEXT, seasons_bitset INTEGER, has_description INTEGER)",
        "CREATE TABLE Poi (_id TEXT, locid TEXT, name TEXT, lat REAL, lng REAL, booking_id TEXT,"
            + " price TEXT, min_price REAL, min_price_currency TEXT, poitype TEXT, booking_review_score REAL)",
        "CREATE TABLE Activity_Feature (activity_id TEXT, parent TEXT, poi_id TEXT, loc_id TEXT,"
            + " tour_id TEXT, html_id TEXT, score REAL)",
        "CREATE TABLE Html (_id TEXT, locid TEXT, name TEXT)",
        "CREATE TABLE SearchSnippet (_id INTEGER, snippet TEXT, icon TEXT, url TEXT)",
        "CREATE TABLE search_term (term TEXT, snippet_id INTEGER, parent TEXT, score REAL)",
        "CREATE TABLE Property (name TEXT, value TEXT, target TEXT, poi_id TEXT, location_id TEXT,"
            + " tour_id TEXT, ordinal INTEGER)",
        "INSERT INTO Property VALUES ('Inclusions', 'Guide and ferry', NULL, NULL, NULL, 'TR__100A', 1)",
        "CREATE TABLE Tour (_id TEXT PRIMARY KEY, locid TEXT, name TEXT, article TEXT,"
            + " description TEXT, price_retail REAL, price_retail_currency TEXT, price_text TEXT,"
            + " price_eur REAL, price_gbp REAL, price_usd REAL, score REAL, duration_in_days REAL,"
            + " type TEXT, url TEXT, vendor INTEGER, vendor_location TEXT)",
        "INSERT INTO Tour VALUES ('TR__100A', 'Tourland', 'Canal cruise', NULL, '<p>By boat.</p>',"
            + " 40, 'EUR', NULL, 40, 0, 0, 6, 0.1, 'tours', 'http://tours.example/cruise', 1, '684')",
        "INSERT INTO Tour VALUES ('TR__200B', 'Tourland', 'Bike tour', NULL, '<p>By bike.</p>',"
            + " 25, 'EUR', NULL, 25, 0, 0, 9, 0.2, 'tours', 'http://tours.example/bike', 1, '684')",
        "INSERT INTO Tour VALUES ('TR__300C', 'Tourland', 'Food walk', NULL, '<p>On foot.</p>',"
            + " 60, 'EUR', NULL, 60, 0, 0, 7, 0.2, 'tours', 'http://tours.example/food', 1, '684')",
    };
    for (String statement : sql) {
      guide.execSQL(statement);
    }
    guide.close();
  }

  void restore() throws Exception {
    LocationStore.resetStore(GUIDE);
    swap("bundledGuide", oldManifest);
    swap("baseDir", oldBaseDir);
  }

  /** Runs the main looper until the condition holds, giving background tasks time to finish. */
  static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
  }
}
