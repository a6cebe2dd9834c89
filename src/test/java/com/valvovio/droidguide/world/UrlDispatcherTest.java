package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.phrasebook.PhrasebookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Guide links followed from Port Amsel's location screen of the bundled guide: each URL starts its
 * screen, and the screen opens on what the URL names.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlDispatcherTest {
  private LocationActivity from;

  @Before
  public void openPortAmsel() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    from = TestSupport.open(LocationActivity.class, "guide", "world", "location", "Port_Amsel");
  }

  /** Dispatches the URL, checks the started screen and opens it. */
  private Activity follow(String url, Class<? extends Activity> screen) {
    UrlDispatcher.dispatch(from, url);
    Intent started = shadowOf(from).getNextStartedActivity();
    assertEquals(url, screen.getName(), started.getComponent().getClassName());
    assertEquals(url, "world", started.getStringExtra("guide"));
    Activity opened = Robolectric.buildActivity(screen, started).setup().get();
    assertFalse(url, opened.isFinishing());
    return opened;
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void guideUrlsLandOnTheirScreens() {
    Activity place = follow("/poi/poi_lighthouse", PlaceActivity.class);
    assertEquals("Harbour Lighthouse", text(place, R.id.placeName));

    Activity country = follow("/loc/Lindoria", LocationActivity.class);
    assertEquals("Lindoria", text(country, R.id.location_name));

    Activity category = follow("/activity/Port_Amsel/eatingout", ActivityActivity.class);
    assertEquals("eatingout", category.getIntent().getStringExtra("activity_id"));
    assertEquals("Port_Amsel", ((ActivityActivity) category).getLocation().getId());

    Activity phrasebook = follow("/phrasebook/Dutch", PhrasebookActivity.class);
    assertEquals("phrasebook/Dutch", phrasebook.getIntent().getStringExtra("languageId"));
    assertEquals("Dutch Phrasebook", phrasebook.getIntent().getStringExtra("phrasebookName"));
  }
}
