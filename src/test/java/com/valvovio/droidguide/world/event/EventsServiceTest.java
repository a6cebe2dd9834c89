/*
 * Robolectric test of the events service over the bundled guide. JSON events are stored for Port
 * Amsel, listed for the coming week, and one is opened on the event screen by its id.
 * updateFromJson takes the location snippet the events belong to, and the later queries and the
 * screen read what it stored.
 */
package com.valvovio.droidguide.world.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class EventsServiceTest {
  /**
   * Builds one event in the JSON the service reads. Times are in seconds, the end comes an hour
   * after the start, and groups pair a name with a weight.
   */
  private static JSONObject event(String id, long startSeconds) throws Exception {
    return new JSONObject().put("id", id).put("name", "Concert " + id).put("description", "Jazz")
        .put("start_time", startSeconds).put("end_time", startSeconds + 3600)
        .put("is_date_only", 0).put("location_id", "Port_Amsel").put("location_name", "Harbour")
        .put("venue_id", "v1").put("lat", 53.1).put("lng", 4.2).put("image_url", "")
        .put("booking_url", JSONObject.NULL).put("score", 1.5).put("groups", "music:0.2,jazz:0.9");
  }

  @Test
  public void bundleEventsAreListedOnlyWhenUpcomingAndOpen() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    LocationSnippet portAmsel = LocationStore.getBundledStore().getSlimLocation("Port_Amsel");
    // Uses seconds, matching the start_time the events carry.
    long now = System.currentTimeMillis() / 1000;
    EventsService service = EventsService.get();
    // A single upcoming event is enough for the Events row.
    service.updateFromJson(new JSONArray().put(event("soon", now + 86400)), portAmsel);
    assertTrue(service.areThereEventsInDb("Port_Amsel"));
    // The second update holds an event from a day ago, the event from the first update again, and
    // one two days ahead.
    service.updateFromJson(new JSONArray().put(event("past", now - 86400))
        .put(event("soon", now + 86400)).put(event("later", now + 2 * 86400)), portAmsel);

    // Only the two future events fall within the next seven days, and the earlier of them comes
    // first.
    List<Event> upcoming = service.getEventsForNextSevenDaysForLoc("Port_Amsel");
    assertEquals(2, upcoming.size());
    assertEquals("soon", upcoming.get(0).getId());
    // Groups are sorted by weight, highest first, so jazz at 0.9 leads music at 0.2.
    assertEquals("jazz", upcoming.get(0).getSortedGroups().get(0));
    assertTrue(service.areThereEventsInDb("Port_Amsel"));

    // The screen finds the stored event by its id extra.
    EventActivity activity = TestSupport.open(EventActivity.class, "event", "soon", "guide", "world");
    assertEquals("Concert soon",
        ((TextView) activity.findViewById(R.id.event_name)).getText().toString());
  }
}
