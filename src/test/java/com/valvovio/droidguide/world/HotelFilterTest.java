/*
 * Robolectric test of the hotel list's date and guest filter, run against a GuideServer that reads
 * hotels.json from a temporary folder. setUp writes availability for two hotels, keyed 100001 and
 * 100002, with booking dates counted from today, so the booking always overlaps the stay the test
 * picks. The test opens category 3 through PlaceListSortTest, picks check-in and check-out in the
 * date pickers, and sets the guest count. It then waits until the list shrinks to one hotel and
 * checks the cached minimum price and the filter summary. Last, it checks that clearing the filter
 * brings both hotels back.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valvovio.droidguide.world.booking.HotelBookingService;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import standins.server.GuideServer;

/**
 * The hotel list's filter: the guest picks dates and guests, and the list keeps the hotels the
 * stand-in server has rooms for.
 */
@RunWith(RobolectricTestRunner.class)
public class HotelFilterTest {
  /**
   * JUnit creates and deletes the folder around each test, so server data never carries over
   * between tests.
   */
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private GuideServer server;

  /**
   * Formats today plus the given days as yyyy-MM-dd in Locale.US, which keeps the digits ASCII
   * whatever the default locale is; day(5), for example, is the date five days from now.
   */
  private static String day(int daysFromNow) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_YEAR, daysFromNow);
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
  }

  @Before
  public void setUp() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    // Ankerplatz has free doubles; the Dune Guesthouse's one double is booked for the stay.
    FileOutputStream out = new FileOutputStream(new File(data.getRoot(), "hotels.json"));
    // Hotel 100002's only double is booked from day 5 to day 20, which covers the day 10 to 12
    // stay and leaves it only singles of capacity 1; hotel 100001 keeps three doubles at 95.
    out.write(("{\"100001\": {\"currency_code\": \"EUR\", \"ranking\": 1, \"rooms\":"
        + " [{\"type\": \"double\", \"capacity\": 2, \"count\": 3, \"price\": 95}]},"
        + " \"100002\": {\"currency_code\": \"EUR\", \"ranking\": 2, \"rooms\":"
        + " [{\"type\": \"single\", \"capacity\": 1, \"count\": 4, \"price\": 50},"
        + " {\"type\": \"double\", \"capacity\": 2, \"count\": 1, \"price\": 60}],"
        + " \"booked\": [{\"type\": \"double\", \"in\": \"" + day(5) + "\", \"out\": \""
        + day(20) + "\", \"count\": 1}]}}").getBytes("UTF-8"));
    out.close();
    // The server is started on the folder that now holds hotels.json.
    server = TestSupport.startServer(data.getRoot());
  }

  @After
  public void tearDown() {
    TestSupport.stopServer(server, false);
  }

  /**
   * Clicking the box opens a DatePickerDialog, taken as the latest dialog Robolectric saw. The
   * date is set to today plus daysFromNow and confirmed with the positive button.
   */
  private static void pickDate(ActivityActivity screen, int boxId, int daysFromNow) {
    screen.findViewById(boxId).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_YEAR, daysFromNow);
    // Calendar.MONTH is zero-based, the same as the month that updateDate expects.
    picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void twoGuestsForTwoNightsKeepTheHotelWithFreeDoubles() throws Exception {
    ActivityActivity screen = PlaceListSortTest.openCategory("3");
    final ListView list = (ListView) screen.findViewById(R.id.simpleList);
    assertEquals("[Hotel Ankerplatz, Dune Guesthouse]",
        PlaceListSortTest.shownPlaces(list).toString());

    // A stay from day 10 to day 12 is two nights and falls inside the day 5 to day 20 booking.
    pickDate(screen, R.id.start_date_container, 10);
    pickDate(screen, R.id.end_date_container, 12);
    // The guests dialog's search button starts the search.
    screen.findViewById(R.id.persons_box).performClick();
    AlertDialog guests = (AlertDialog) ShadowDialog.getLatestDialog();
    ((NumberPicker) guests.findViewById(R.id.persons)).setValue(2);
    guests.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // The availability search is asynchronous; idleUntil runs the main looper until the list holds
    // one row, for at most 10000 ms.
    TestSupport.idleUntil(10000, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return PlaceListSortTest.shownPlaces(list).size() == 1;
      }
    });
    assertEquals("[Hotel Ankerplatz]", PlaceListSortTest.shownPlaces(list).toString());
    // The filtered list is already in order, and the list view is still told of its new rows.
    assertEquals(list.getAdapter().getCount(), list.getCount());
    // Hotel 100001 has one room type, a double at 95, so its minimum price is 95; the 0.001 delta
    // allows for floating point.
    assertEquals(95, HotelBookingService.getInstance().getAvailabilities("Port_Amsel")
        .get("100001").getMinPrice(), 0.001);
    String condition = ((TextView) screen.findViewById(R.id.applied_filter)).getText().toString();
    assertTrue(condition, condition.contains("2 nights") && condition.contains("2 guests"));

    // The full list is asserted straight after the click, so clearing must restore it without
    // waiting on the server.
    screen.findViewById(R.id.clear).performClick();
    assertEquals("[Hotel Ankerplatz, Dune Guesthouse]",
        PlaceListSortTest.shownPlaces(list).toString());
    assertEquals(list.getAdapter().getCount(), list.getCount());
  }
}
