package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A category's place list on the bundled guide, opened as the location's category list opens it,
 * sorted by the button chosen in its sort toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceListSortTest {
  @Before
  public void installGuide() throws Exception {
    LocationStoreInstaller.installBundledGuide();
  }

  /**
   * Names are collected in adapter order. Items that are not Features are skipped. With no adapter
   * set yet the list is empty, so polls can call this early.
   */
  static List<String> shownPlaces(ListView list) {
    List<String> names = new ArrayList<String>();
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      Object item = list.getItemAtPosition(i);
      if (item instanceof Feature) {
        names.add(((Feature) item).getName());
      }
    }
    return names;
  }

  /** Opens the category with Activity row id {@code row} in Port Amsel and waits for its list. */
  static ActivityActivity openCategory(String row) throws Exception {
    // The row value is the Activity table's row id, not its activity_id.
    Intent intent = new Intent(App.get(), ActivityActivity.class).putExtra("guide", "world")
        .putExtra("location", "Port_Amsel").putExtra("activity", row)
        .putExtra("up_is_back", true);
    ActivityActivity screen = Robolectric.buildActivity(ActivityActivity.class, intent).setup()
        .get();
    final ListView list = (ListView) screen.findViewById(R.id.simpleList);
    // Waits up to 10 s for at least one place to appear; a category with no places would time out
    // here.
    TestSupport.idleUntil(10000, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !shownPlaces(list).isEmpty();
      }
    });
    return screen;
  }

  @Test
  public void theToolbarSortsThePlacesByScoreDistanceAndName() throws Exception {
    // Hotels: Ankerplatz scores 8.6 and is 0.4 km from the centre, Dune Guesthouse 7.9 and 1 km.
    ActivityActivity screen = openCategory("3");
    ListView list = (ListView) screen.findViewById(R.id.simpleList);
    assertEquals("[Hotel Ankerplatz, Dune Guesthouse]", shownPlaces(list).toString());

    // Sorting by name puts "Dune" before "Hotel".
    screen.findViewById(R.id.alpha_sort).performClick();
    assertEquals("[Dune Guesthouse, Hotel Ankerplatz]", shownPlaces(list).toString());

    // Sorting by distance puts Ankerplatz (0.4 km) ahead of Dune Guesthouse (1 km) again, so an
    // earlier sort does not stick.
    screen.findViewById(R.id.distance_sort).performClick();
    assertEquals("[Hotel Ankerplatz, Dune Guesthouse]", shownPlaces(list).toString());
  }

  @Test
  public void aRowShowingAPlaceAgainKeepsAllItsBadges() {
    LocationStore store = LocationStore.getBundledStore();
    Poi netLoft = store.getPoi("poi_netloft");
    // The badges come from the place's features, so those are set on the Poi before the row is
    // filled.
    netLoft.setPoiFeature(store.getPoiFeaturesForPoi("poi_netloft"));
    // The row is inflated with no parent so it stands alone, as the map's focus box does.
    View row = LayoutInflater.from(App.get()).inflate(R.layout.place_list_item, null);
    ViewGroup badges = (ViewGroup) row.findViewById(R.id.tagsLayoutContainer);
    PlaceAdapter.fillListItem(row, netLoft, null, null);
    // The count from the first fill is the baseline. Refilling must neither drop badges nor add
    // duplicates.
    int shown = badges.getChildCount();
    assertTrue(shown > 0);
    // The row, as the map's focus box, shows another place and then the first one again.
    PlaceAdapter.fillListItem(row, store.getLocation("Port_Amsel"), null, null);
    PlaceAdapter.fillListItem(row, netLoft, null, null);
    assertEquals(shown, badges.getChildCount());
  }
}
