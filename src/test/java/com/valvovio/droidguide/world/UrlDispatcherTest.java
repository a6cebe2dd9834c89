/*
 * Drives UrlDispatcher from a Port_Amsel LocationActivity and checks, for each in-app guide path,
 * which screen it starts and what that screen shows. The setup installs the bundled guide and
 * opens the location screen. Then follow dispatches a URL, reads the intent started from that same
 * activity's shadow, and builds the target screen from it so its content can be read. Each follow
 * consumes one queued intent, so the dispatches and the reads must stay in step. A full web
 * address is expected to leave as a view intent rather than open an app screen.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvovio.droidguide.world.account.AccountActivity;
import com.valvovio.droidguide.world.layer.LayerActivity;
import com.valvovio.droidguide.world.layer.LayerService;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.map.MapboxMapActivity;
import com.valvovio.droidguide.world.phrasebook.PhrasebookActivity;
import com.valvovio.droidguide.world.tour.TourActivity;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standins.server.GuideServer;

/**
 * Guide links followed from Port Amsel's location screen of the bundled guide: each URL starts its
 * screen, and the screen opens on what the URL names.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlDispatcherTest {
  /**
   * The screen every URL is dispatched from; its shadow queues the intents the dispatcher starts,
   * which follow reads back in order.
   */
  private LocationActivity from;

  @Before
  public void openPortAmsel() throws Exception {
    // Installed before the screen opens, since the location, place and section names checked below
    // are read from the bundled guide.
    LocationStoreInstaller.installBundledGuide();
    from = TestSupport.open(LocationActivity.class, "guide", "world", "location", "Port_Amsel");
  }

  /** Dispatches the URL, checks the started screen and opens it. */
  private Activity follow(String url, Class<? extends Activity> screen) {
    UrlDispatcher.dispatch(from, url);
    // Pops the oldest intent started from the location screen, which pairs it with the dispatch
    // just made as long as each dispatch starts one screen.
    Intent started = shadowOf(from).getNextStartedActivity();
    // The URL is the assertion message, so a failure names the link that went to the wrong place.
    assertEquals(url, screen.getName(), started.getComponent().getClassName());
    // The guide extra is carried over from the opening screen, so the target reads the same guide.
    assertEquals(url, "world", started.getStringExtra("guide"));
    // setup runs create, start and resume, so a screen that rejects its intent and finishes during
    // start-up is caught by the next check.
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

  @Test
  public void appAndPlaceUrlsLandOnTheirScreens() throws Exception {
    GuideServer server = TestSupport.startServer(new File("target/server-data"));
    try { // The world guide fetches tours and mini guides from the stand-in.
      Activity map = follow("/android_map", MapboxMapActivity.class);
      assertEquals("Port_Amsel", map.getIntent().getStringExtra("location"));
      Activity about = follow("/android_about", WebViewActivity.class);
      assertEquals("file:///android_asset/about/index.html", about.getIntent().getStringExtra("url"));
      Activity account = follow("/android_account", AccountActivity.class);
      assertEquals("Port_Amsel", account.getIntent().getStringExtra("location"));
      final Activity tour = follow("/tour/tour_harbour_walk", TourActivity.class);
      // The tour's details arrive from the server after the screen opens, so its name is polled
      // for instead of read at once.
      TestSupport.await(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          return "Harbour walking tour".equals(text(tour, R.id.placeName));
        }
      });
      // The tour's first property row, its inclusions, lists them as bullets.
      assertEquals("\u2022 Local guide\n\u2022 Entry to the lighthouse", ((TextView) ((LinearLayout)
          tour.findViewById(R.id.tour_properties)).getChildAt(0).findViewById(R.id.place_field_value))
          .getText().toString());
      Activity section = follow("/section/Port_Amsel_Understand", SectionActivity.class);
      assertEquals("Understand", text(section, R.id.placeName));
      // Kept first, so the screen shows the stored mini guide instead of relaunching after a fetch.
      LayerService.get().fetchAndSaveLayers(Arrays.asList("harbour_secrets"));
      Activity layer = follow("/layer/harbour_secrets", LayerActivity.class);
      assertEquals("harbour_secrets", layer.getIntent().getStringExtra("layer"));
      // An around-here link opens a place screen for the location, with the location id passed as
      // an extra.
      Activity around = follow("/around/here/Port_Amsel", PlaceActivity.class);
      assertEquals("Port_Amsel", around.getIntent().getStringExtra("location"));

      // A full web address is not routed to an app screen; it is handed to the system as a view
      // intent carrying the address as its data.
      UrlDispatcher.dispatch(from, "http://lighthouse.example/");
      Intent web = shadowOf(from).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, web.getAction());
      assertEquals("http://lighthouse.example/", web.getDataString());
    } finally {
      TestSupport.stopServer(server, false);
    }
  }
}
