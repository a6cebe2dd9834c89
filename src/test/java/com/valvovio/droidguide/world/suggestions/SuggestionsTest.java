/*
 * Builds a small guide named Suggestville in a temporary folder, with one city, two activities and
 * three pois, then drives SuggestionManager for that city. The first pull-to-refresh yields a
 * highlights heading with the top attractions' pois, and the scenario suggester's state records
 * phase 1. A second refresh yields nothing until every suggestion is marked seen. After that it
 * moves to phase 2, with a heading about doing more than sightseeing. The After step hands the
 * guide name to TestSupport.restoreHome.
 */
package com.valvovio.droidguide.world.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Suggestions for a city: its highlights first, and on a refresh the next scenario phase. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SuggestionsTest {
  /**
   * Serves as guide name, city id, city name and path, so the store, the Location row and the
   * locid and parent links all agree.
   */
  private static final String GUIDE = "Suggestville";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void installGuide() throws Exception {
    // Activity_Feature links activity '1' (Top attractions, score 60) to pois p1 and p2, and
    // activity '2' (Nightlife, score 20) to p3. Html and Tour are created with no rows, so reads
    // of them find empty tables.
    TestSupport.useGuide(folder.getRoot(), GUIDE,
        "CREATE TABLE Location (_id TEXT, parent TEXT, name TEXT, lat REAL, lng REAL, score REAL,"
            + " path TEXT, loctype TEXT)",
        "INSERT INTO Location VALUES ('" + GUIDE + "', NULL, '" + GUIDE + "', 52.0, 5.0, 10, '"
            + GUIDE + "', 'city')",
        "CREATE TABLE Activity (_id TEXT, activity_id TEXT, locid TEXT, name TEXT, short_name TEXT,"
            + " score REAL, type TEXT, snippet TEXT, seasons_bitset INTEGER, has_description INTEGER,"
            + " parent TEXT, description TEXT)",
        "INSERT INTO Activity VALUES ('1', 'topattractions', '" + GUIDE + "', 'Top attractions',"
            + " 'Top', 60, 'do_and_see', NULL, 0, 0, 'sightseeing', NULL)",
        "INSERT INTO Activity VALUES ('2', 'nightlife', '" + GUIDE + "', 'Nightlife', 'Nightlife',"
            + " 20, 'do', NULL, 0, 0, 'do', NULL)",
        "CREATE TABLE Poi (_id TEXT, locid TEXT, name TEXT, lat REAL, lng REAL, score REAL,"
            + " snippet TEXT, booking_id TEXT, price TEXT, min_price REAL, min_price_currency TEXT,"
            + " poitype TEXT, booking_review_score REAL)",
        "INSERT INTO Poi VALUES ('p1', '" + GUIDE + "', 'Old Tower', 52.0, 5.0, 9, 'A tower', NULL, NULL, 0, NULL, 'sight', 0)",
        "INSERT INTO Poi VALUES ('p2', '" + GUIDE + "', 'Town Hall', 52.001, 5.0, 8, 'A hall', NULL, NULL, 0, NULL, 'sight', 0)",
        "INSERT INTO Poi VALUES ('p3', '" + GUIDE + "', 'Night Bar', 52.002, 5.0, 5, 'A bar', NULL, NULL, 0, NULL, 'bar', 0)",
        "CREATE TABLE Activity_Feature (activity_id TEXT, parent TEXT, poi_id TEXT, loc_id TEXT,"
            + " tour_id TEXT, html_id TEXT, score REAL)",
        "INSERT INTO Activity_Feature VALUES ('1', '" + GUIDE + "', 'p1', NULL, NULL, NULL, 9)",
        "INSERT INTO Activity_Feature VALUES ('1', '" + GUIDE + "', 'p2', NULL, NULL, NULL, 8)",
        "INSERT INTO Activity_Feature VALUES ('2', '" + GUIDE + "', 'p3', NULL, NULL, NULL, 5)",
        "CREATE TABLE Html (_id TEXT, locid TEXT, name TEXT, type TEXT, score REAL)",
        "CREATE TABLE Tour (_id TEXT, locid TEXT, name TEXT, score REAL, type TEXT)");
  }

  @After
  public void restore() {
    TestSupport.restoreHome(GUIDE);
  }

  /**
   * The displayed title is read from the suggestion's ContentValues under the key "title".
   */
  private static String title(DisplayedSuggestion suggestion) {
    return suggestion.asContentValues().getAsString("title");
  }

  @Test
  public void aCityShowsItsHighlightsAndARefreshBringsTheNextPhase() {
    LocationStore store = LocationStore.getStore(GUIDE);
    LocationSnippet city = store.getSlimLocation(GUIDE);
    SuggestionManager manager = SuggestionManager.get(city, store);
    // Clears stored suggestions so the counts below start from nothing.
    manager.clearStore();

    // Returns 2, the two highlight pois. The shown list has 3 entries because it also holds the
    // heading, which the return value does not count.
    assertEquals(2, manager.requestNewSuggestions(TriggerReason.PullToRefresh));
    List<DisplayedSuggestion> shown = manager.getPreviouslyCalculatedSuggestions();
    assertEquals(3, shown.size());
    assertTrue(shown.get(0).isHeading());
    assertEquals("Check out the highlights to get started", title(shown.get(0)));
    // Old Tower, the higher-scored feature (9 against 8), comes right after the heading.
    assertEquals("Old Tower", title(shown.get(1)));
    assertEquals(1, SuggestionManager.getLastScenarioSuggesterState().get("phase"));

    // Nothing new is worked out while suggestions are unseen.
    assertEquals(0, manager.requestNewSuggestions(TriggerReason.PullToRefresh));

    manager.markAllSeen();
    // Phase 2 adds one suggestion and its heading, placed above phase 1's entries. The list grows
    // from 3 to 5, with the new heading first.
    assertEquals(1, manager.requestNewSuggestions(TriggerReason.PullToRefresh));
    shown = manager.getPreviouslyCalculatedSuggestions();
    assertEquals("There's more to do than just sightseeing...", title(shown.get(0)));
    assertEquals(5, shown.size());
    assertEquals(2, SuggestionManager.getLastScenarioSuggesterState().get("phase"));
  }
}
