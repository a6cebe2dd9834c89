/*
 * A JUnit rule that builds a small guide for one test and removes it afterwards. It extends
 * TemporaryFolder so that the folder exists before anything is written into it. before() first
 * lets the superclass create the root. It then hands that root, the guide name and the SQL
 * statements to TestSupport.useGuide. after() calls TestSupport.restoreHome with the same name,
 * and only then lets the superclass delete the folder. Tests reach the guide only through GUIDE.
 */
package com.valvovio.droidguide.world.tour;

import com.valvovio.droidguide.world.TestSupport;

import org.junit.rules.TemporaryFolder;

/**
 * A small installed guide "Tourland" with one city and three tours, put in place of the bundled
 * guide for the tour tests (as a rule, in a temporary folder) and given back after.
 */
class TestGuide extends TemporaryFolder {
  /**
   * Also the _id of the only Location row, which every Tour row names as its locid, so tests pass
   * it both as the guide and as the location.
   */
  static final String GUIDE = "Tourland";

  @Override
  protected void before() throws Throwable {
    // This must come first: it creates the folder that getRoot() returns, and getRoot() throws
    // before that.
    super.before();
    // The tours have scores 6, 9 and 7 and euro prices 40, 25 and 60. Sorted by score they run
    // bike, food, canal; sorted by price they run bike, canal, food, so the two list orders
    // differ. The only Property row belongs to TR__100A, the tour TourActivityTest opens.
    TestSupport.useGuide(getRoot(), GUIDE,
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
            + " 60, 'EUR', NULL, 60, 0, 0, 7, 0.2, 'tours', 'http://tours.example/food', 1, '684')");
  }

  @Override
  protected void after() {
    // Runs before super.after(), which deletes the temporary folder that holds the guide's files.
    TestSupport.restoreHome(GUIDE);
    super.after();
  }
}
