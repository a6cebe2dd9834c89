/*
 * Robolectric test that goes from Port Amsel's things-to-do list to its tour list and filters the
 * tours by an availability date, against a GuideServer serving target/server-data. It clicks the
 * row whose ActivityData is the tours activity and builds the TourListActivity from the intent
 * that click recorded. It then picks the next Monday and runs the looper so the picked date is
 * applied. Last, it presses the availability button and waits until one tour is left.
 */
package com.valvovio.droidguide.world.tour;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovio.droidguide.world.ActivityListActivity;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.PlaceListView;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.location.ActivityData;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standins.server.GuideServer;

/** Port Amsel's tours, narrowed by the "available from" date to those the stand-in has room on. */
@RunWith(RobolectricTestRunner.class)
public class TourDateFilterTest {
  private GuideServer server;

  @Before
  public void start() throws Exception {
    TestSupport.installWorldGuide();
    server = TestSupport.startServer(new File("target/server-data"));
  }

  @After
  public void stop() {
    TestSupport.stopServer(server, false);
  }

  @Test
  public void aMondayKeepsOnlyTheDailyHarbourWalk() throws Exception {
    // Port Amsel's things-to-do list as the location screen opens it; its tours row opens the list.
    Intent group = new Intent(App.get(), ActivityListActivity.class).putExtra("guide", "world")
        .putExtra("location", "Port_Amsel").putExtra("activityGroup", "seedo")
        .putExtra("title", R.string.location_things_to_do).putExtra("up_is_back", true);
    ActivityListActivity categories = Robolectric.buildActivity(ActivityListActivity.class, group)
        .setup().get();
    ListView rows = (ListView) categories.findViewById(android.R.id.list);
    // This stays -1 if there is no tours row; if there are several, the loop keeps the last one.
    int toursRow = -1;
    for (int i = 0; i < rows.getAdapter().getCount(); i++) {
      Object row = rows.getAdapter().getItem(i);
      if (row instanceof ActivityData && ((ActivityData) row).isToursActivity()) {
        toursRow = i;
      }
    }
    // performItemClick with a null view still calls the list's item click listener for that
    // position.
    rows.performItemClick(null, toursRow, toursRow);
    // Robolectric records the started intent instead of launching the activity, so the test builds
    // the activity itself from that intent.
    Intent next = shadowOf(categories).getNextStartedActivity();
    assertEquals(TourListActivity.class.getName(), next.getComponent().getClassName());
    TourListActivity screen = Robolectric.buildActivity(TourListActivity.class, next).setup().get();
    final ListView list = (ListView) screen.findViewById(android.R.id.list);
    assertEquals("[Harbour walking tour, Boat trip to the dune islands]",
        TourListFragmentTest.shownTours(list).toString());

    // The boat sails Wednesdays and weekends only: pick the next Monday in the date picker.
    Calendar monday = Calendar.getInstance();
    // The offset is always 1 to 7 days, never 0, and the +6 keeps the dividend non-negative; with
    // Calendar.MONDAY = 2, Sunday (1) gives 7 % 7 + 1 = 1, Saturday (7) gives 1 + 1 = 2, and
    // Monday gives 6 + 1 = 7, a week later.
    monday.add(Calendar.DAY_OF_YEAR,
        (Calendar.MONDAY - monday.get(Calendar.DAY_OF_WEEK) + 6) % 7 + 1);
    screen.findViewById(R.id.availabilityDate).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(monday.get(Calendar.YEAR), monday.get(Calendar.MONTH),
        monday.get(Calendar.DAY_OF_MONTH));
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dialog hands its click on through the main looper; the date is set once that runs.
    ShadowLooper.idleMainLooper();
    screen.findViewById(R.id.availabilityButton).performClick();
    // The tour availability request is asynchronous; idleUntil runs the main looper for up to
    // 10000 ms until one tour remains.
    TestSupport.idleUntil(10000, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TourListFragmentTest.shownTours(list).size() == 1;
      }
    });
    assertEquals("[Harbour walking tour]", TourListFragmentTest.shownTours(list).toString());
    // The label uses the same DATE_FORMAT as PlaceListView, so the expected text follows from the
    // picked Calendar.
    assertEquals("Available from " + PlaceListView.DATE_FORMAT.format(monday),
        ((TextView) screen.findViewById(R.id.availabilityText)).getText().toString());
  }
}
