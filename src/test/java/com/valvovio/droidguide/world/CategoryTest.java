package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.location.ActivityData;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opening a category: the store's lists by type, and the screen a category opens on.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
  private static final String GUIDE = "Browseland";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Object oldManifest;
  private Object oldBaseDir;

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
        "INSERT INTO Tour VALUES ('TR__1', 'Browseland', 'Canal cruise')",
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

  @Test
  public void aGroupListsTheLocationsCategoriesOfItsType() {
    LocationStore store = LocationStore.getStore(GUIDE);
    List<ActivityData> practical = store.getActivitiesForLocation(GUIDE, "practical");
    assertEquals(1, practical.size());
    assertEquals("Money", practical.get(0).getName());
    assertEquals(2, store.getActivitiesForLocation(GUIDE, "do_and_see").size());
    assertTrue(store.getActivitiesForLocation(GUIDE, "do_and_see").get(0).hasDescription());
    assertTrue(store.hasTours(store.getRootLocation()));
  }

  @Test
  public void aCategoryWithPagesOpensOnItsSectionsAndOtherwiseOnItsPlaces() {
    LocationStore store = LocationStore.getStore(GUIDE);
    ActivityData festivals = store.getActivity("2");
    assertTrue(ActivityActivity.createListFragment(store, GUIDE, festivals.getActivityId(),
        festivals) instanceof SectionListFragment);
    ActivityData sights = store.getActivity("1");
    assertTrue(ActivityActivity.createListFragment(store, GUIDE, sights.getActivityId(),
        sights) instanceof PlaceListFragment);
    assertFalse(ActivityActivity.createListFragment(store, GUIDE, "sightseeing+festivals", null)
        instanceof SectionListFragment);
  }

  @Test
  public void syntheticRowsOpenTheirOwnLists() {
    App app = App.get();
    assertTrue(ActivityData.createEventsActivity(app).isEventsActivity());
    assertTrue(ActivityData.createOffersActivity(app).isOffersActivity());
    ActivityData tours = ActivityData.createToursActivity(app);
    assertTrue(tours.isToursActivity());
    assertFalse(tours.isEventsActivity() || tours.isOffersActivity());
  }
}
