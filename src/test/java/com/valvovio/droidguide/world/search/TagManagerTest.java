package com.valvovio.droidguide.world.search;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TagManagerTest {
  private static final String GUIDE = "Testland";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Object oldManifest;
  private Object oldBaseDir;

  /**
   * The installer keeps the bundled guide's manifest (read from the assets) and the storage folder
   * once per process; the test puts its own guide in both and gives the old ones back after.
   */
  @SuppressWarnings("unchecked")
  private static Object swap(String field, Object value) throws Exception {
    Field f = LocationStoreInstaller.class.getDeclaredField(field);
    f.setAccessible(true);
    return ((AtomicReference<Object>) f.get(null)).getAndSet(value);
  }

  @Before
  public void installGuide() throws Exception {
    oldBaseDir = swap("baseDir", folder.getRoot());
    oldManifest = swap("bundledGuide", GuideManifest.fromJson(
        "{\"id\":\"" + GUIDE + "\",\"name\":\"" + GUIDE + "\",\"path\":\"" + GUIDE
            + "\",\"timestamp\":1500000000}"));
    File db = LocationStoreInstaller.getDatabaseFile(LocationStoreInstaller.getGuideDir(GUIDE));
    SQLiteDatabase guide = SQLiteDatabase.openOrCreateDatabase(db, null);
    String[] sql = {
        "CREATE TABLE Location (_id TEXT, parent TEXT, name TEXT, lat REAL, lng REAL, score REAL,"
            + " path TEXT, loctype TEXT)",
        "INSERT INTO Location VALUES ('Testland', NULL, 'Testland', 52.37, 4.89, 10, 'Testland', 'city')",
        "CREATE TABLE Activity (_id TEXT, activity_id TEXT, locid TEXT, name TEXT, short_name TEXT,"
            + " score REAL, type TEXT, snippet TEXT, seasons_bitset INTEGER, has_description INTEGER)",
        "INSERT INTO Activity VALUES ('1', 'sightseeing', 'Testland', 'Sightseeing', 'Sights', 50, 'do_and_see', NULL, 0, 0)",
        "INSERT INTO Activity VALUES ('2', 'museums', 'Testland', 'Museums', 'Museums', 30, 'do_and_see', NULL, 0, 0)",
        "INSERT INTO Activity VALUES ('3', 'nightlife', 'Testland', 'Nightlife', 'Nightlife', 20, 'do', NULL, 0, 0)",
        "CREATE TABLE Poi (_id TEXT, locid TEXT, name TEXT, lat REAL, lng REAL, booking_id TEXT,"
            + " price TEXT, min_price REAL, min_price_currency TEXT, poitype TEXT, booking_review_score REAL)",
        "INSERT INTO Poi VALUES ('p1', 'Testland', 'Rijksmuseum', 52.36, 4.88, NULL, NULL, 0, NULL, 'museum', 0)",
        "INSERT INTO Poi VALUES ('p2', 'Testland', 'Dam Square', 52.37, 4.89, NULL, NULL, 0, NULL, 'square', 0)",
        "INSERT INTO Poi VALUES ('p3', 'Testland', 'Bar Museum', 52.37, 4.90, NULL, NULL, 0, NULL, 'bar', 0)",
        "CREATE TABLE Activity_Feature (activity_id TEXT, parent TEXT, poi_id TEXT, loc_id TEXT,"
            + " tour_id TEXT, html_id TEXT, score REAL)",
        "INSERT INTO Activity_Feature VALUES ('1', 'Testland', 'p2', NULL, NULL, NULL, 8)",
        "INSERT INTO Activity_Feature VALUES ('2', 'Testland', 'p1', NULL, NULL, NULL, 9)",
        "INSERT INTO Activity_Feature VALUES ('3', 'Testland', 'p3', NULL, NULL, NULL, 6)",
        "CREATE TABLE Html (_id TEXT, locid TEXT, name TEXT)",
        "CREATE TABLE SearchSnippet (_id INTEGER, snippet TEXT, icon TEXT, url TEXT)",
        "INSERT INTO SearchSnippet VALUES (1, 'Rijksmuseum', 'museums', '/poi/p1')",
        "INSERT INTO SearchSnippet VALUES (2, 'Dam Square', 'sightseeing', '/poi/p2')",
        "INSERT INTO SearchSnippet VALUES (3, 'Bar Museum', 'nightlife', '/poi/p3')",
        "CREATE TABLE search_term (term TEXT, snippet_id INTEGER, parent TEXT, score REAL)",
        "INSERT INTO search_term VALUES ('rijksmuseum', 1, 'Testland', 9)",
        "INSERT INTO search_term VALUES ('museum', 1, 'Testland', 9)",
        "INSERT INTO search_term VALUES ('dam', 2, 'Testland', 5)",
        "INSERT INTO search_term VALUES ('square', 2, 'Testland', 5)",
        "INSERT INTO search_term VALUES ('bar', 3, 'Testland', 4)",
        "INSERT INTO search_term VALUES ('museum', 3, 'Testland', 4)",
    };
    for (String statement : sql) {
      guide.execSQL(statement);
    }
    guide.close();
  }

  @After
  public void restore() throws Exception {
    LocationStore.resetStore(GUIDE);
    swap("bundledGuide", oldManifest);
    swap("baseDir", oldBaseDir);
  }

  private static List<String> tagNames(TagManager manager) {
    List<String> names = new ArrayList<String>();
    for (Tag tag : manager.getMatchingTags()) {
      names.add(tag.getName());
    }
    return names;
  }

  private static List<String> snippets(TagManager manager) {
    List<String> names = new ArrayList<String>();
    for (SearchSnippet snippet : manager.getMatchingSearchables()) {
      names.add(snippet.getSnippet());
    }
    return names;
  }

  @Test
  public void searchFindsTagsByNameAndSnippetsHavingEveryWord() throws Exception {
    TagManager manager = TagManager.getManager(
        LocationStore.getStore(GUIDE).getSlimLocation(GUIDE)).getLoadedFuture().get(10, TimeUnit.SECONDS);

    // The activity tag ranks above the poi type tag made from the pois' types.
    manager.search("mus");
    assertEquals("[Museums, Museum]", tagNames(manager).toString());
    assertEquals("[Rijksmuseum, Bar Museum]", snippets(manager).toString());

    manager.search("dam sq");
    assertEquals("[]", tagNames(manager).toString());
    assertEquals("[Dam Square]", snippets(manager).toString());
  }
}
