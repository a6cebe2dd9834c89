/*
 * Tests nearby places at two levels. The first test calls BaseNearbyActivity.nearest on a
 * hand-made list of points. The second uses the nearby list that a place page opens on the
 * installed world guide. That test clicks place_nearby, builds NearbyLocationsActivity from the
 * intent the click started, and polls the main looper until the list shows something.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.location.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NearbyPlacesTest {
  private static Feature poi(String id, double lat, double lng) {
    // The id is also passed as a later text argument. Every other argument is a fixed name or
    // null, and only the coordinates vary.
    return new Feature(id, "Testland", null, null, null, "Testland", null, id, lat, lng, null);
  }

  private static Location at(double lat, double lng) {
    Location location = new Location("test");
    location.setLatitude(lat);
    location.setLongitude(lng);
    return location;
  }

  @Test
  public void nearbyPoisAreTheOnesWithinReachNearestFirstAndCapped() {
    // From 52.37, 4.89, near is about 0.1 km away, mid about 1.1 km and far about 14 km. A reach
    // of 5000 is expected to keep near and mid but not far. Unplaced, at 0, 0, is thousands of
    // kilometres away.
    List<Feature> pois = Lists.newArrayList(poi("far", 52.50, 4.89), poi("mid", 52.38, 4.89),
        poi("near", 52.371, 4.89), poi("unplaced", 0, 0));
    List<Feature> near = BaseNearbyActivity.nearest(pois.iterator(), null, at(52.37, 4.89), 5000, 10);
    assertEquals(2, near.size());
    assertEquals("near", near.get(0).getId());
    assertEquals("mid", near.get(1).getId());
    // The last argument caps the result, so with a cap of 1 only one entry comes back.
    assertEquals(1, BaseNearbyActivity.nearest(pois.iterator(), null, at(52.37, 4.89), 5000, 1).size());
  }

  @Test
  public void aLocationPagesNearbyListsTheWorldGuidesDestinationsAroundIt() throws Exception {
    TestSupport.installWorldGuide();
    PlaceActivity page =
        TestSupport.open(PlaceActivity.class, "guide", "world", "location", "Port_Amsel");
    page.findViewById(R.id.place_nearby).performClick();
    NearbyLocationsActivity nearby = Robolectric.buildActivity(NearbyLocationsActivity.class,
        shadowOf(page).getNextStartedActivity()).setup().get();
    final ListView list = (ListView) nearby.findViewById(R.id.simpleList);
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !PlaceListSortTest.shownPlaces(list).isEmpty();
      }
    });
    // Lindoria's centre is about 47 km from Port Amsel's; Port Amsel itself is left out.
    assertEquals("[Lindoria]", PlaceListSortTest.shownPlaces(list).toString());
  }
}
