/*
 * Opens PlaceActivity for Port_Amsel and builds its options menu by hand. It clicks the belt item,
 * then pauses the screen. The click must check the item and set BeltService's target to the place,
 * and pausing must uncheck it.
 */
package com.valvovio.droidguide.world.belt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** The place page's belt toggle guides the belt to the place while the page is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PlaceBeltToggleTest {
  @Test
  public void theToggleVibratesTowardsThePlaceUntilThePageIsLeft() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    Intent intent = new Intent(App.get(), PlaceActivity.class).putExtra("guide", "world")
        .putExtra("location", "Port_Amsel");
    ActivityController<PlaceActivity> controller =
        Robolectric.buildActivity(PlaceActivity.class, intent).setup();
    RoboMenu menu = new RoboMenu(controller.get());
    // Calling onCreateOptionsMenu on a RoboMenu gives a handle on the belt item to click.
    controller.get().onCreateOptionsMenu(menu);
    RoboMenuItem belt = (RoboMenuItem) menu.findItem(R.id.place_belt);

    belt.click();
    assertTrue(belt.isChecked());
    // target is private in BeltService, so it is read by reflection.
    Place target = ReflectionHelpers.getField(BeltService.get(), "target");
    assertEquals("Port_Amsel", target.getId());

    // Pausing the page stops the guidance and unchecks the item.
    controller.pause();
    assertFalse(belt.isChecked());
  }
}
