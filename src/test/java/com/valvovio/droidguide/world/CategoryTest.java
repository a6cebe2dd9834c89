/*
 * Before each test this builds a small one-city guide in a temporary folder, and afterwards it
 * gives back the previous home. The tests check what LocationStore returns for that guide and
 * which list fragment ActivityActivity picks for a category. The Activity rows make two do_and_see
 * categories and one practical one. Only festivals has an Activity_Feature row pointing at an Html
 * page, and the fragment test relies on that. The Tour row is what lets the root location report
 * tours.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Opening a category: the store's lists by type, and the screen a category opens on.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
  /**
   * Serves as the guide id, the root location id and the bundled guide's name, so restoreHome
   * drops the store cached under this same key.
   */
  private static final String GUIDE = "Browseland";

  /**
   * A new folder for each test, so every run builds its database from the statements in
   * installGuide.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void installGuide() throws Exception {
    // The column order of each CREATE TABLE fixes the meaning of the positional values in the
    // INSERTs that follow it. Adding a column means adding a value to every INSERT for that table.
    TestSupport.useGuide(folder.getRoot(), GUIDE,
        "CREATE TABLE Location (_id TEXT, parent TEXT, name TEXT, lat REAL, lng REAL, score REAL,"
            + " path TEXT, loctype TEXT)",
        "INSERT INTO Location VALUES ('Browseland', NULL, 'Browseland', 52.37, 4.89, 10,"
            + " 'Browseland', 'city')",
        "CREATE TABLE Activity (_id TEXT, activity_id TEXT, locid TEXT, name TEXT, short_name TEXT,"
            + " score REAL, type TEXT, snippet TEXT, seasons_bitset INTEGER, has_description INTEGER)",
        "INSERT INTO Activity VALUES ('1', 'sightseeing', 'Browseland', 'Sightseeing', 'Sights',"
            + " 50, 'do_and_see', NULL, 0, 1)",
        "INSERT INTO Activity VALUES ('2', 'festivals', 'Browseland', 'Festivals', 'Festivals',"
            + " 30, 'do_and_see', NULL, 0, 0)",
        "INSERT INTO Activity VALUES ('3', 'money', 'Browseland', 'Money', 'Money', 20,"
            + " 'practical', NULL, 0, 0)",
        "CREATE TABLE Activity_Feature (activity_id TEXT, parent TEXT, poi_id TEXT, loc_id TEXT,"
            + " tour_id TEXT, html_id TEXT, score REAL)",
        "INSERT INTO Activity_Feature VALUES ('2', 'Browseland', NULL, NULL, NULL, 'h1', 5)",
        "CREATE TABLE Html (_id TEXT, imageid TEXT, locid TEXT, name TEXT, type TEXT, score REAL,"
            + " snippet TEXT)",
        "INSERT INTO Html VALUES ('h1', NULL, 'Browseland', 'Spring fair', 'festival', 5, NULL)",
        "CREATE TABLE Tour (_id TEXT PRIMARY KEY, locid TEXT, name TEXT)",
        "INSERT INTO Tour VALUES ('TR__1', 'Browseland', 'Canal cruise')");
  }

  @After
  public void restore() {
    // TestSupport keeps the app's home and bundled guide in static fields. Without this step,
    // later tests in the same JVM would still see this folder and this guide.
    TestSupport.restoreHome(GUIDE);
  }

  @Test
  public void aGroupListsTheLocationsCategoriesOfItsType() {
    LocationStore store = LocationStore.getStore(GUIDE);
    // Only Money has the type practical, so the list for that type holds exactly one entry.
    List<ActivityData> practical = store.getActivitiesForLocation(GUIDE, "practical");
    assertEquals(1, practical.size());
    assertEquals("Money", practical.get(0).getName());
    assertEquals(2, store.getActivitiesForLocation(GUIDE, "do_and_see").size());
    // Only Sightseeing has has_description set to 1, so this expects it first of the two
    // do_and_see rows.
    assertTrue(store.getActivitiesForLocation(GUIDE, "do_and_see").get(0).hasDescription());
    assertTrue(store.hasTours(store.getRootLocation()));
  }

  @Test
  public void aCategoryWithPagesOpensOnItsSectionsAndOtherwiseOnItsPlaces() {
    LocationStore store = LocationStore.getStore(GUIDE);
    // Festivals has an Activity_Feature row linking it to Html page h1 and is expected to open on
    // sections. Sightseeing has no such row and is expected to open on places.
    ActivityData festivals = store.getActivity("2");
    assertTrue(ActivityActivity.createListFragment(store, GUIDE, festivals.getActivityId(),
        festivals) instanceof SectionListFragment);
    ActivityData sights = store.getActivity("1");
    assertTrue(ActivityActivity.createListFragment(store, GUIDE, sights.getActivityId(),
        sights) instanceof PlaceListFragment);
    // An id that joins two activity ids with a plus sign, passed with no ActivityData, must not
    // open on sections.
    assertFalse(ActivityActivity.createListFragment(store, GUIDE, "sightseeing+festivals", null)
        instanceof SectionListFragment);
  }

  @Test
  public void syntheticRowsOpenTheirOwnLists() {
    // These rows are built from the app rather than read from the database, and each one must
    // answer true only to its own kind.
    App app = App.get();
    assertTrue(ActivityData.createEventsActivity(app).isEventsActivity());
    assertTrue(ActivityData.createOffersActivity(app).isOffersActivity());
    ActivityData tours = ActivityData.createToursActivity(app);
    assertTrue(tours.isToursActivity());
    assertFalse(tours.isEventsActivity() || tours.isOffersActivity());
  }
}
