/*
 * Opens Port Amsel's location screen before each test. The tests check the screen's effect on the
 * user database and where two of its category rows lead. assertOpens walks the children of
 * location_categories, clicks the one whose text matches, and checks the screen that click starts
 * along with its guide and location extras.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvovio.droidguide.world.citywalks.CityWalkListActivity;
import com.valvovio.droidguide.world.suggestions.SuggestionsActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Port Amsel's location screen of the bundled guide. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
  /**
   * Set fresh by openPortAmsel before each test.
   */
  private LocationActivity screen;

  @Before
  public void openPortAmsel() throws Exception {
    // UserDatabase keeps one helper per process; each test gets a new app and database folder.
    ReflectionHelpers.setStaticField(UserDatabase.class, "singleton", null);
    TestSupport.installWorldGuide();
    screen = TestSupport.open(LocationActivity.class, "guide", "world", "location", "Port_Amsel");
  }

  @Test
  public void openingALocationRecordsItAsTheLastOpened() {
    // The screen was opened once in setup, so the last-opened list holds only this id and its view
    // count is 1.
    assertEquals(Arrays.asList("Port_Amsel"), UserDatabase.get().getLastOpenedLocationIds(1));
    assertEquals(1, UserDatabase.get().getLocationViewedCount("Port_Amsel"));
  }

  @Test
  public void theSuggestionsAndCityWalksRowsOpenTheirScreens() {
    assertOpens(screen.getString(R.string.nav_suggestions), SuggestionsActivity.class);
    assertOpens(screen.getString(R.string.city_walks), CityWalkListActivity.class);
  }

  private void assertOpens(String row, Class<?> screenClass) {
    ViewGroup rows = (ViewGroup) screen.findViewById(R.id.location_categories);
    for (int i = 0; i < rows.getChildCount(); i++) {
      View child = rows.getChildAt(i);
      // The cast assumes every child of location_categories is a TextView. Any other view type
      // there would throw ClassCastException.
      if (row.equals(((TextView) child).getText().toString())) {
        child.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        assertEquals("Port_Amsel", started.getStringExtra("location"));
        assertEquals("world", started.getStringExtra("guide"));
        return;
      }
    }
    // Reached only when no row's text equals the expected label.
    throw new AssertionError("no row " + row);
  }
}
