package com.valvovio.droidguide.world.tour;

import static org.junit.Assert.assertEquals;

import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.location.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standins.server.GuideServer;

/** The "available from" filter asks the stand-in server which tours have places that day. */
@RunWith(RobolectricTestRunner.class)
public class TourBookingServiceTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();
  private GuideServer server;

  @Before
  public void startServer() throws Exception {
    // The cruise runs on Mondays only; the bike tour every day.
    FileOutputStream out = new FileOutputStream(new File(data.getRoot(), "tours.json"));
    out.write(("{\"viator:684\": [{\"code\": \"100A\", \"capacity\": 10, \"weekdays\": [1]},"
        + " {\"code\": \"200B\", \"capacity\": 10}]}").getBytes("UTF-8"));
    out.close();
    server = TestSupport.startServer(data.getRoot());
  }

  @After
  public void stopServer() {
    TestSupport.stopServer(server, false);
  }

  private static Feature tour(String id) {
    return new Feature(null, null, id, "684", null, "Tourland", null, id, 0, 0, null);
  }

  private static List<String> ids(List<Feature> features) {
    List<String> ids = new ArrayList<String>();
    for (Feature f : features) {
      ids.add(f.getTourId());
    }
    return ids;
  }

  private static Calendar next(int weekday) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_YEAR, 1);
    while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
      day.add(Calendar.DAY_OF_YEAR, 1);
    }
    return day;
  }

  @Test
  public void keepsOnlyToursWithPlacesOnTheDate() throws Exception {
    List<Feature> tours = Arrays.asList(tour("TR__100A"), tour("TR__200B"), tour("TR__300C"));
    TourBookingService service = TourBookingService.getInstance();

    assertEquals("[TR__100A, TR__200B]",
        ids(service.checkTourAvailability(tours, next(Calendar.MONDAY))).toString());
    assertEquals("[TR__200B]",
        ids(service.checkTourAvailability(tours, next(Calendar.TUESDAY))).toString());
    assertEquals("[]", ids(service.checkTourAvailability(
        Arrays.asList(tour("TR__100A")), next(Calendar.TUESDAY))).toString());
  }
}
