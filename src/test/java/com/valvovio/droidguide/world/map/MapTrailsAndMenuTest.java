/*
 * Tests the Mapbox map screen showing a city walk as a trail, and the map's long-press menu. Each
 * test installs the world guide into a temporary home and starts a GuideServer. The static open
 * helper, which MapboxMapActivityTest also uses, passes an intent through a Parcel, builds
 * MapboxMapActivity and waits until both its map view and places futures are done. The trail test
 * works out a walk over three places, steps through it with previous and next, checks the drawn
 * route and shares the walk. The menu test long-presses the map, checks its five items and follows
 * the nearby and share intents.
 */
package com.valvovio.droidguide.world.map;

import static com.valvovio.droidguide.world.TestSupport.await;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.valvovio.droidguide.world.NearbyPoisActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.citywalks.CityWalk;
import com.valvovio.droidguide.world.citywalks.CityWalkEntry;
import com.valvovio.droidguide.world.citywalks.CityWalkService;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import standins.server.GuideServer;

/** A city walk as a trail on the map, the long-press menu, and sharing the walk. */
@RunWith(RobolectricTestRunner.class)
public class MapTrailsAndMenuTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private GuideServer server;

  @Before
  public void setUp() throws Exception {
    TestSupport.useWorldGuide(folder.getRoot());
    // Setting the static singleton to null lets the next UserDatabase.get() build a new database
    // after the home has been pointed at this test's folder.
    ReflectionHelpers.setStaticField(UserDatabase.class, "singleton", null);
    TestSupport.installWorldGuide();
    // The server gets its own subfolder, separate from the guide home in the same temporary
    // folder.
    server = TestSupport.startServer(folder.newFolder("server"));
  }

  @After
  public void tearDown() {
    TestSupport.stopServer(server, false);
    TestSupport.restoreHome(LocationStore.WORLD_GUIDE_ID);
  }

  /** Starts the intent as Android would, parcelled; with none, the map of Port_Amsel's places. */
  static MapboxMapActivity open(Intent intent) throws Exception {
    // With no intent, the helper opens Port_Amsel's places in POI mode for the world guide, using
    // a plain built Activity as the context for getMapIntent.
    if (intent == null) {
      intent = MapActivity.getMapIntent(Robolectric.setupActivity(Activity.class),
          MapActivity.POI_MODE, null, null, null, null, "Port_Amsel", LocationStore.WORLD_GUIDE_ID);
    }
    // Writing the intent to a Parcel and reading it back checks that every extra survives
    // parcelling, as it must on real delivery. setDataPosition(0) rewinds the parcel before
    // reading.
    Parcel parcel = Parcel.obtain();
    intent.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    final MapboxMapActivity map = Robolectric.buildActivity(MapboxMapActivity.class,
        Intent.CREATOR.createFromParcel(parcel)).setup().get();
    // Markers and places load in the background, so callers get the activity only once both
    // futures are done.
    await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return map.mapViewFuture.isDone() && map.placesFuture.isDone();
      }
    });
    return map;
  }

  @Test
  public void aCityWalkIsDrawnAsATrailAndSteppedThroughByPreviousAndNext() throws Exception {
    MapboxMapActivity city = open(null);
    // A walk through three sights, opened as CreateCityWalkActivity opens the walk it worked out.
    CityWalk walk = CityWalkService.calculateTour(new CityWalk(city.getLocation()), Arrays.asList(
        (Place) city.places.get(0), (Place) city.places.get(1), (Place) city.places.get(2)));
    walk.setId("walk1");
    final MapboxMapActivity trail = open(MapActivity.getMapIntentForCityWalk(city, walk));
    final List<CityWalkEntry> stops = walk.getEntries(null);
    assertEquals(View.VISIBLE, trail.findViewById(R.id.trail_control_box).getVisibility());
    await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Opening a walk puts the focus on its first stop.
        return trail.focus != null && stops.get(0).getId().equals(trail.focus.getId());
      }
    });
    // Next stops at the last index, 2, and previous stops at 0. So three presses of next give 1,
    // 2, 2, three presses of previous give 1, 0, 0, and the focus follows the index each time.
    int[] steps = {R.id.next, R.id.next, R.id.next, R.id.previous, R.id.previous, R.id.previous};
    int[] expected = {1, 2, 2, 1, 0, 0};
    for (int i = 0; i < steps.length; i++) {
      trail.findViewById(steps[i]).performClick();
      assertEquals(expected[i], trail.currentDestinationIndex);
      assertEquals(stops.get(expected[i]).getId(), trail.focus.getId());
    }
    // The walking route runs through the stops and back to the first.
    final MapboxMap map = ReflectionHelpers.getField(trail, "map");
    await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !map.getPolylines().isEmpty();
      }
    });
    // The stand-in walks in straight lines.
    List<LatLng> points = map.getPolylines().get(0).getPoints();
    // The route closes the loop. With three stops it has four points, stop 0, 1, 2 and then 0
    // again, and i % stops.size() maps index 3 back to stop 0.
    assertEquals(stops.size() + 1, points.size());
    for (int i = 0; i < points.size(); i++) {
      CityWalkEntry stop = stops.get(i % stops.size());
      assertEquals(stop.getLatitude(), points.get(i).getLatitude(), 1e-5);
      assertEquals(stop.getLongitude(), points.get(i).getLongitude(), 1e-5);
    }
    // Hiding the markers keeps the route.
    trail.findViewById(R.id.toggle_markers).performClick();
    // The markers toggle leaves the single route polyline in place.
    assertEquals(1, map.getPolylines().size());
    // Share walk: the map's menu sends the walk's name and page.
    RoboMenu menu = new RoboMenu(trail);
    trail.onCreateOptionsMenu(menu);
    menu.findMenuItem(trail.getString(R.string.share)).click();
    // The started activity is a chooser, and the send intent is its EXTRA_INTENT.
    Intent shared = shadowOf(trail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(walk.getWebsiteUrl()));
  }

  @Test
  public void theLongPressMenuOffersFiveActionsAndStartsNearbyAndShare() throws Exception {
    MapboxMapActivity city = open(null);
    long now = SystemClock.uptimeMillis();
    // A down event at (10, 10) with no matching up. Idling the main looper 100 ms past the
    // long-press timeout lets the long press fire and show its dialog.
    city.findViewById(R.id.map).dispatchTouchEvent(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, MILLISECONDS);
    ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(Arrays.asList(city.getString(R.string.nearby_places),
        city.getString(R.string.share_location), city.getString(R.string.open_location_in_other_app),
        city.getString(R.string.add_pin), city.getString(R.string.city_walk)),
        Arrays.asList(menu.getItems()));
    menu.clickOnItem(0);
    Intent nearby = shadowOf(city).getNextStartedActivity();
    // Class name and location are joined into one string so a single assert checks both.
    assertEquals(NearbyPoisActivity.class.getName() + " Port_Amsel",
        nearby.getComponent().getClassName() + " " + nearby.getStringExtra("location"));
    // The location where the map was pressed travels in the nearby intent, and the share check
    // reuses it.
    Location at = nearby.getParcelableExtra("gpslocation");
    menu.clickOnItem(1);
    Intent share = shadowOf(city).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The share text starts with latitude and longitude at six decimals. Locale.US keeps the
    // decimal point a dot whatever the default locale is.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
        String.format(Locale.US, "%.6f, %.6f", at.getLatitude(), at.getLongitude())));
  }
}
