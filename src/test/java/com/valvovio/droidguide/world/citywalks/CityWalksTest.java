/*
 * Robolectric tests for city walks over a small guide that the setup builds from SQL: ten sights
 * in a column running north from the city centre, each tied to one sightseeing activity with
 * falling scores. The tests order hand-made places into a tour and generate walks for two lengths,
 * measuring each with the minimum spanning tree. They also apply two sync updates to one stored
 * walk and click the walk list's header buttons. The guide is installed into a temporary folder
 * before each test, and the guide home is restored after it.
 */
package com.valvovio.droidguide.world.citywalks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.map.MapboxMapActivity;
import com.valvovio.droidguide.world.search.TagManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Walks from places in tour order, generated walks that keep to the asked length, and the walk
 * list's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class CityWalksTest {
  private static final String GUIDE = "Walkton";
  /** Ten places 300 m apart on a meridian, the best ones nearest the start. */
  private static final int PLACES = 10;
  /**
   * Latitude step in degrees between neighbouring sights. 0.0027 degrees of latitude is about 300
   * m, so sight i lies about 300·i m north of the city centre at 52.0, 5.0.
   */
  private static final double STEP = 0.0027;

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void installGuide() throws Exception {
    // Sets up one city row that is its own parent-less root and path, and one sightseeing activity
    // with id 1. The Poi and Activity_Feature tables start empty and the loop below fills them.
    List<String> sql = Lists.newArrayList(
        "CREATE TABLE Location (_id TEXT, parent TEXT, name TEXT, lat REAL, lng REAL,"
            + " score REAL, path TEXT, loctype TEXT)",
        "INSERT INTO Location VALUES ('" + GUIDE + "', NULL, '" + GUIDE
            + "', 52.0, 5.0, 10, '" + GUIDE + "', 'city')",
        "CREATE TABLE Activity (_id TEXT, activity_id TEXT, locid TEXT, name TEXT,"
            + " short_name TEXT, score REAL, type TEXT, snippet TEXT, seasons_bitset INTEGER,"
            + " has_description INTEGER)",
        "INSERT INTO Activity VALUES ('1', 'sightseeing', '" + GUIDE
            + "', 'Sightseeing', 'Sights', 50, 'do_and_see', NULL, 0, 0)",
        "CREATE TABLE Poi (_id TEXT, locid TEXT, name TEXT, lat REAL, lng REAL,"
            + " booking_id TEXT, price TEXT, min_price REAL, min_price_currency TEXT, poitype TEXT,"
            + " booking_review_score REAL)",
        "CREATE TABLE Activity_Feature (activity_id TEXT, parent TEXT, poi_id TEXT,"
            + " loc_id TEXT, tour_id TEXT, html_id TEXT, score REAL)");
    // Sight i gets score 10 - i in activity 1. Sight 0, at the start, scores 10, and Sight 9, 2700
    // m away, scores 1.
    for (int i = 0; i < PLACES; i++) {
      sql.add("INSERT INTO Poi VALUES ('p" + i + "', '" + GUIDE + "', 'Sight " + i + "', "
          + (52.0 + i * STEP) + ", 5.0, NULL, NULL, 0, NULL, 'sight', 0)");
      sql.add("INSERT INTO Activity_Feature VALUES ('1', '" + GUIDE + "', 'p" + i
          + "', NULL, NULL, NULL, " + (10 - i) + ")");
    }
    sql.add("CREATE TABLE Html (_id TEXT, locid TEXT, name TEXT)");
    // The guide is set up from these statements inside the rule's temporary folder, so every test
    // starts from the same ten sights.
    TestSupport.useGuide(folder.getRoot(), GUIDE, sql.toArray(new String[0]));
  }

  @After
  public void restore() {
    // Paired with useGuide in the setup and run after every test, so the Walkton guide does not
    // carry over.
    TestSupport.restoreHome(GUIDE);
  }

  /**
   * Only latitude and longitude are set, which is all the distanceTo calls below compare.
   */
  private static Location at(double lat, double lng) {
    Location location = new Location("test");
    location.setLatitude(lat);
    location.setLongitude(lng);
    return location;
  }

  /**
   * Collects entry names in the order the walk returns them. Comparing the list's toString
   * therefore checks both membership and order.
   */
  private static List<String> titles(CityWalk walk) throws Exception {
    List<String> titles = Lists.newArrayList();
    for (CityWalkEntry entry : walk.getEntries(null)) {
      titles.add(entry.getName());
    }
    return titles;
  }

  @Test
  public void aWalkOfThreePlacesVisitsThemInTourOrder() throws Exception {
    // The places are given in the order A, C, B, while going north they lie A, B, C, 0.01 degrees
    // apart. Only an ordering by position yields A, B, C.
    List<Place> places = Lists.<Place>newArrayList(
        new Feature("a", null, null, null, null, GUIDE, null, "A", 52.0, 5.0, null),
        new Feature("c", null, null, null, null, GUIDE, null, "C", 52.02, 5.0, null),
        new Feature("b", null, null, null, null, GUIDE, null, "B", 52.01, 5.0, null));
    CityWalk walk = CityWalkService.calculateTour(new CityWalk(), places);
    assertEquals("[A, B, C]", titles(walk).toString());

    // Fewer than three bookmarked places make no walk.
    assertNull(CityWalkService.calculateTour(Collections.<Bookmark>emptyList(), null));
  }

  @Test
  public void aCreatedWalkKeepsToTheAskedLength() throws Exception {
    // Waits up to ten seconds for the city's tag manager to finish loading, then hands the loaded
    // manager to cityWalkSearch.
    TagManager tagManager = TagManager.getManager(LocationStore.getStore(GUIDE).getSlimLocation(GUIDE))
        .getLoadedFuture().get(10, TimeUnit.SECONDS);
    Location start = at(52.0, 5.0);

    // Both walks start at the city centre, which is also where Sight 0, the best-scored sight,
    // lies.
    CityWalk shortWalk = CityWalkService.cityWalkSearch(tagManager, 2000, start);
    CityWalk longWalk = CityWalkService.cityWalkSearch(tagManager, 6000, start);

    for (CityWalk walk : new CityWalk[] { shortWalk, longWalk }) {
      List<CityWalkEntry> entries = walk.getEntries(null);
      // Builds the full distance matrix, in metres, between every pair of the walk's entries.
      float[][] distances = new float[entries.size()][entries.size()];
      Set<Integer> all = new HashSet<Integer>();
      for (int i = 0; i < entries.size(); i++) {
        all.add(i);
        for (int j = 0; j < entries.size(); j++) {
          distances[i][j] = at(entries.get(i).getLatitude(), entries.get(i).getLongitude())
              .distanceTo(at(entries.get(j).getLatitude(), entries.get(j).getLongitude()));
        }
      }
      int bound = walk == shortWalk ? 2000 : 6000;
      // Twice the spanning tree's length is the bound checked here, as a route out along the tree
      // and back covers each edge twice. On this line of sights a tree over k places is at least
      // 300·(k−1) m long, so the 2000 m walk can hold at most four places.
      assertTrue(2 * MinumumSpanningTree.mst(distances, all) <= bound);
    }
    assertTrue(titles(shortWalk).size() >= 3);
    assertTrue(titles(longWalk).size() > titles(shortWalk).size());
    // The best place lies at the start, and the long walk's 2 x 2700 m tree fits 6000 m.
    assertTrue(titles(shortWalk).contains("Sight 0"));
    assertEquals(PLACES, titles(longWalk).size());
  }

  /**
   * Builds the map a sync update carries for walk w1 in Walkton. It has one entry per title, whose
   * id, title and searchable URL all come from that title.
   */
  private static Map<String, Object> syncedWalk(String... titles) {
    Map<String, Object> walk = new HashMap<String, Object>();
    walk.put("id", "w1");
    walk.put("location_id", GUIDE);
    walk.put("title", "My walk");
    // Every call puts in the same id and timestamp, so two updates differ only in their entries.
    walk.put("updated_at_timestamp", 1400000000L);
    List<Map<String, Object>> entries = Lists.newArrayList();
    for (String title : titles) {
      Map<String, Object> entry = new HashMap<String, Object>();
      entry.put("entry_id", title);
      entry.put("title", title);
      entry.put("searchable_url", "/poi/" + GUIDE + "/" + title);
      entries.add(entry);
    }
    walk.put("entries", entries);
    return walk;
  }

  @Test
  public void aSyncedEditOfAStoredWalkSurvivesAReload() throws Exception {
    CityWalkSyncAdapter adapter = new CityWalkSyncAdapter();
    // Both updates name walk w1. The second must replace the first one's entries rather than add
    // to them, and the walk read back from the service must show that.
    adapter.update(syncedWalk("Sight 0", "Sight 1"));
    adapter.update(syncedWalk("Sight 2", "Sight 3"));
    assertEquals("[Sight 2, Sight 3]", titles(CityWalkService.get().getCityWalk("w1")).toString());
  }

  @Test
  public void theWalkListHeaderOpensTheNewWalkAndBookmarksWalkScreens() throws Exception {
    // Three bookmarks is the least that makes a walk, so the bookmarks walk button has a walk to
    // open.
    for (int i = 0; i < 3; i++) {
      UserDatabase.get().addFavorite(new Bookmark(LocationStore.getStore(GUIDE).getPoi("p" + i)));
    }
    // The extras the location screen's city walks row gives the screen.
    final CityWalkListActivity list = TestSupport.open(CityWalkListActivity.class,
        "guide", GUIDE, "location", GUIDE);
    ListView listView = (ListView) list.findViewById(R.id.sectionList);
    // The two create buttons sit in the list's single header view, so they are found through the
    // list view.
    assertEquals(1, listView.getHeaderViewsCount());

    listView.findViewById(R.id.create_walk).performClick();
    // The create button starts its screen straight away, with the city's id as the location extra.
    Intent create = shadowOf(list).getNextStartedActivity();
    assertEquals(CreateCityWalkActivity.class.getName(), create.getComponent().getClassName());
    assertEquals(GUIDE, create.getStringExtra("location"));

    listView.findViewById(R.id.create_bookmarks_walk).performClick();
    // The bookmarks walk starts its map screen later. The test polls with peek, which leaves the
    // intent queued for the get call below.
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return shadowOf(list).peekNextStartedActivity() != null;
      }
    });
    Intent map = shadowOf(list).getNextStartedActivity();
    assertEquals(MapboxMapActivity.class.getName(), map.getComponent().getClassName());
    // The walk travels as a serialized extra and holds the three bookmarked sights.
    assertEquals(3, ((CityWalk) map.getSerializableExtra("citywalk")).getEntries(null).size());
  }
}
