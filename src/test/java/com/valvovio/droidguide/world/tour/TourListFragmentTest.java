/*
 * Opens TourListActivity for the test guide's location and lets the main looper run what was
 * queued. It then reads the tour names straight off the list view, once before and once after
 * clicking the price-sort control.
 */
package com.valvovio.droidguide.world.tour;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.valvovio.droidguide.world.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TourListFragmentTest {
  @Rule public final TestGuide guide = new TestGuide();

  /** The names of the tours the list shows; none while it has no adapter. */
  static List<String> shownTours(ListView list) {
    List<String> names = new ArrayList<String>();
    // The adapter is checked on every pass, so a list without one yields an empty result instead
    // of failing; items that are not Tour objects are skipped.
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      Object item = list.getItemAtPosition(i);
      if (item instanceof Tour) {
        names.add(((Tour) item).getName());
      }
    }
    return names;
  }

  @Test
  public void listsTheLocationsToursByScoreThenByPrice() {
    Intent intent = new Intent().putExtra("guide", TestGuide.GUIDE)
        .putExtra("location", TestGuide.GUIDE).putExtra("up_is_back", true);
    TourListActivity activity = Robolectric.buildActivity(TourListActivity.class, intent)
        .setup().get();
    // Runs what was posted to the main looper during setup, so that the list is read after that
    // work has finished.
    ShadowLooper.idleMainLooper();
    ListView list = (ListView) activity.findViewById(android.R.id.list);

    // Scores 9, 7 and 6 put the bike tour first, then the food walk, then the canal cruise.
    assertEquals("[Bike tour, Food walk, Canal cruise]", shownTours(list).toString());

    activity.findViewById(R.id.price_sort).performClick();
    // Prices 25, 40 and 60 give this order. The same ListView is read again right after the click,
    // with no looper idle in between.
    assertEquals("[Bike tour, Canal cruise, Food walk]", shownTours(list).toString());
  }
}
