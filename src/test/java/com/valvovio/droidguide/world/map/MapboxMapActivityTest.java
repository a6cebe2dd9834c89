/*
 * Tests MapboxMapActivity for Port_Amsel and for a country, using MapTrailsAndMenuTest.open to
 * build the screen and wait for it. Before each test, the world guide is installed in a temporary
 * home and the UserDatabase singleton is reset; after each test, the home is restored. The tests
 * check that markers sit on the loaded places and that the markers toggle hides and shows them.
 * They check that a country's map, reached from its location screen, lists Port Amsel. They also
 * check that adding, renaming and deleting a pin through dialogs updates UserDatabase and leaves
 * each change waiting for sync.
 */
package com.valvovio.droidguide.world.map;

import static com.valvovio.droidguide.world.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.userpoi.UserPoi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The map (MapboxMapActivity on the Mapbox SDK, whose native renderer is the stand-in in stubs/)
 * for the bundled guide's harbour town Port_Amsel.
 */
@RunWith(RobolectricTestRunner.class)
public class MapboxMapActivityTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void installBundledGuide() throws Exception {
    TestSupport.useWorldGuide(folder.getRoot());
    // Resetting the singleton lets UserDatabase.get() open a new database in this test's home
    // rather than reuse one from an earlier test.
    ReflectionHelpers.setStaticField(UserDatabase.class, "singleton", null);
    TestSupport.installWorldGuide();
  }

  @After
  public void restoreHome() {
    TestSupport.restoreHome(LocationStore.WORLD_GUIDE_ID);
  }

  /**
   * The map field is private and is read by name, so renaming it breaks these tests with
   * NoSuchFieldException.
   */
  private static MapboxMap mapOf(MapboxMapActivity activity) throws Exception {
    Field map = MapboxMapActivity.class.getDeclaredField("map");
    map.setAccessible(true);
    return (MapboxMap) map.get(activity);
  }

  /**
   * Depth-first search that returns the first EditText in child order, or null if the tree has
   * none.
   */
  private static EditText findEditText(View view) {
    if (view instanceof EditText) {
      return (EditText) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        EditText found = findEditText(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Types into the dialog on screen and presses one of its buttons. */
  private static void answer(String text, int button) {
    // Expects the latest dialog to be an AlertDialog; any other dialog fails the cast.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull(dialog);
    if (text != null) {
      // Text is passed only for dialogs that have an input field; for a dialog without one,
      // findEditText returns null and this line throws.
      findEditText(dialog.getWindow().getDecorView()).setText(text);
    }
    dialog.getButton(button).performClick();
    // Runs whatever the button click posted to the main looper, so database changes are in place
    // before the caller checks them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void theMapOfACityShowsMarkersForItsPlaces() throws Exception {
    final MapboxMapActivity activity = MapTrailsAndMenuTest.open(null);
    assertFalse(activity.isFinishing());
    final MapboxMap map = mapOf(activity);
    await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !map.getMarkers().isEmpty();
      }
    });

    // Every marker stands on one of the places of the city (42.90, 4.90).
    List<NameWithLocation> places = activity.places;
    assertFalse(places.isEmpty());
    // Every loaded place must lie within 0.05 degrees of the city's position, 42.90, 4.90.
    for (NameWithLocation place : places) {
      assertEquals(42.90, place.getLatitude(), 0.05);
      assertEquals(4.90, place.getLongitude(), 0.05);
    }
    for (Marker marker : map.getMarkers()) {
      LatLng at = marker.getPosition();
      boolean onAPlace = false;
      for (NameWithLocation place : places) {
        // A marker counts as on a place if both of its coordinates are within 1e-6 of that place;
        // the |= keeps the result true once a match is found.
        onAPlace |= Math.abs(place.getLatitude() - at.getLatitude()) < 1e-6
            && Math.abs(place.getLongitude() - at.getLongitude()) < 1e-6;
      }
      assertTrue("marker off the places: " + at, onAPlace);
    }

    // The markers button hides them, and shows them again.
    activity.findViewById(R.id.toggle_markers).performClick();
    assertTrue(map.getMarkers().isEmpty());
    activity.findViewById(R.id.toggle_markers).performClick();
    assertFalse(map.getMarkers().isEmpty());
  }

  @Test
  public void aCountrysMapFromItsLocationScreenShowsItsDestinations() throws Exception {
    LocationActivity country =
        TestSupport.open(LocationActivity.class, "guide", "world", "location", "Lindoria");
    // The map button records a started intent, which open then parcels and builds into the map
    // screen.
    country.findViewById(R.id.location_map).performClick();
    final MapboxMapActivity activity =
        MapTrailsAndMenuTest.open(shadowOf(country).getNextStartedActivity());
    await(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return !mapOf(activity).getMarkers().isEmpty();
      }
    });
    List<String> names = new ArrayList<String>();
    for (NameWithLocation place : activity.places) {
      names.add(place.getName());
    }
    // The message lists every loaded name if Port Amsel is missing.
    assertTrue(names.toString(), names.contains("Port Amsel"));
  }

  @Test
  public void aPinIsAddedRenamedAndDeletedAndEachChangeIsKeptForSync() throws Exception {
    MapboxMapActivity activity = MapTrailsAndMenuTest.open(null);
    UserDatabase db = UserDatabase.get();
    Location at = new Location("test");
    at.setLatitude(42.9001);
    at.setLongitude(4.9003);

    // askForPinName opens the naming dialog; answering with the positive button saves the pin at
    // the given point.
    activity.askForPinName(at);
    answer("Bench by the quay", DialogInterface.BUTTON_POSITIVE);
    List<UserPoi> pins = db.getPins(activity.getLocation(), 0, null, 0F);
    assertEquals(1, pins.size());
    UserPoi pin = pins.get(0);
    assertEquals("Bench by the quay", pin.getName());
    assertEquals(42.9001, pin.getLatitude(), 1e-6);
    // A new pin is marked for sync and also joins the activity's favorites list.
    assertTrue(pin.needsSync());
    assertTrue(activity.favorites.contains(pin));

    // The new pin has the focus; tapping the focus box opens its edit dialog.
    activity.focusBox.performClick();
    answer("Lighthouse bench", DialogInterface.BUTTON_POSITIVE);
    assertEquals("Lighthouse bench", db.getPin(pin.getId()).getName());

    activity.focusBox.performClick();
    // The neutral button deletes the pin, and no text is needed for it.
    answer(null, DialogInterface.BUTTON_NEUTRAL);
    // Deletion only flags the row: getPin still returns it with isDeleted true, while getPins
    // leaves it out.
    assertTrue(db.getPin(pin.getId()).isDeleted());
    assertTrue(db.getPins(activity.getLocation(), 0, null, 0F).isEmpty());
    // The deletion is a flagged row still waiting to be synced.
    List<String> waiting = new ArrayList<String>();
    for (UserPoi p : db.getPoisNeedingSync()) {
      waiting.add(p.getId());
    }
    assertTrue(waiting.contains(pin.getId()));
  }

}
