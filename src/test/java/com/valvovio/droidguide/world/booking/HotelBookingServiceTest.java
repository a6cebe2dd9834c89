/*
 * Starts a GuideServer for each test and covers two paths of hotel booking. The first builds
 * HotelSearchCriteria, from JSON or from two calendars and a guest count, and reads the URL
 * parameters it adds to a map; the guests are split into one comma-separated count per room. The
 * second signs up and has the server hold a Bookings account property. It then syncs and opens the
 * hotel's place page, where the booking is listed with its length of stay.
 */
package com.valvovio.droidguide.world.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valvovio.droidguide.util.LinearListView;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginService;
import com.valvovio.droidguide.world.authentication.Valvovio;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.sync.SyncRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import standins.server.GuideServer;

/**
 * A hotel search spreads the guests over the rooms, and the bookings the account syncs show on
 * their hotel's page.
 */
@RunWith(RobolectricTestRunner.class)
public class HotelBookingServiceTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private GuideServer server;

  @Before
  public void startServer() throws Exception {
    server = TestSupport.startServer(data.getRoot());
  }

  @After
  public void stopServer() {
    TestSupport.stopServer(server, false);
  }

  @Test
  public void personsAreSpreadOverTheRooms() throws Exception {
    HotelSearchCriteria criteria = new HotelSearchCriteria(new JSONObject(
        "{\"arrival_date\": \"2030-05-03\", \"departure_date\": \"2030-05-05\","
            + " \"available_rooms\": 3, \"persons\": 7}"));
    Map<String, String> params = new HashMap<String, String>();
    criteria.addHotelCheckUrlParameters(params);
    // 7 guests over 3 rooms gives 2 each, with the one left over added to the last room, hence
    // 2,2,3.
    assertEquals("2,2,3", params.get("persons"));
    // The in parameter carries the arrival date in the same form as the JSON gives it.
    assertEquals("2030-05-03", params.get("in"));
    assertEquals("3", params.get("rooms"));

    Calendar in = Calendar.getInstance();
    Calendar out = (Calendar) in.clone();
    // A one-night stay starting now; only the persons parameter is checked.
    out.add(Calendar.DAY_OF_YEAR, 1);
    params.clear();
    new HotelSearchCriteria(in, out, 3).addHotelCheckUrlParameters(params);
    // Criteria made from calendars and a count of 3 give a single count of 3, so this path
    // searches for one room.
    assertEquals("3", params.get("persons"));
  }

  @Test
  public void aSyncedBookingShowsOnItsHotelsPage() throws Exception {
    // UserDatabase and AccountOptionsData keep one instance per process; each test has a new app.
    ReflectionHelpers.setStaticField(UserDatabase.class, "singleton", null);
    ReflectionHelpers.setStaticField(AccountOptionsData.class, "instance", null);
    // Installed so that poi_anker and Port_Amsel exist in the guide the page reads.
    LocationStoreInstaller.installBundledGuide();
    Valvovio user = LoginService.signup("eve@example.com", "Eve");
    // The server's property below is keyed by this signed-in account's uid.
    Authenticator.get().setValvovioUser(user);
    // Bookings are an account property only the server's side sets.
    server.setUserProperty(user.uid, "Bookings", "[{\"id\": \"b1\", \"poi_id\": \"poi_anker\","
        + " \"loc_id\": \"Port_Amsel\", \"arrival_date\": 1904040000, \"length_of_stay\": 2}]");
    // The sync brings the Bookings property into the app before the page opens.
    SyncRun.syncOk();

    // The page is opened for the poi the booking names, inside the booking's location.
    PlaceActivity page = TestSupport.open(PlaceActivity.class,
        "guide", "world", "location", "Port_Amsel", "poi", "poi_anker");
    LinearListView bookings = (LinearListView) page.findViewById(R.id.place_bookings);
    assertEquals(View.VISIBLE, bookings.getVisibility());
    assertEquals(1, bookings.getChildCount());
    // A length_of_stay of 2 is shown as the nights count at the end of the caption.
    assertTrue(((TextView) bookings.getChildAt(0).findViewById(R.id.caption)).getText().toString()
        .endsWith("(2 nights)"));
  }
}
