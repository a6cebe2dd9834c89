/*
 * Checks how GuideUrl parses guide paths and how it builds activity paths. The count includes one
 * more bit than the path has segments, so segments start at index 1. getId is expected to give the
 * last bit for poi paths, and for section paths the rest from index 2.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideUrlTest {

  @Test
  public void splitsThePathIntoDecodedBitsAfterTheLeadingSlash() {
    GuideUrl poi = new GuideUrl("/poi/Paris/Eiffel%20Tower");
    assertEquals(4, poi.countBits());
    assertEquals("poi", poi.getBit(1));
    assertEquals("Paris", poi.getBit(2));
    assertEquals("Eiffel Tower", poi.getBit(3));
    // Asking for a bit past the last one gives null rather than throwing.
    assertNull(poi.getBit(4));
    assertEquals("Eiffel Tower", poi.getId());

    GuideUrl shortPoi = new GuideUrl("/poi/abc");
    assertEquals(3, shortPoi.countBits());
    assertEquals("abc", shortPoi.getId());
  }

  @Test
  public void restJoinsTheBitsFromAnIndexOn() {
    GuideUrl phrasebook = new GuideUrl("/phrasebook/Spanish_Latin");
    assertEquals("phrasebook/Spanish_Latin", phrasebook.getRest(1));
    assertEquals("Spanish_Latin", phrasebook.getRest(2));
    // An index past the last bit gives null from getRest as well.
    assertNull(phrasebook.getRest(3));

    GuideUrl section = new GuideUrl("/section/phrasebook/Spanish");
    assertEquals("phrasebook/Spanish", section.getRest(2));
    assertEquals("phrasebook/Spanish", section.getId());
  }

  @Test
  public void activityUrlsCarryTheLocationBeforeTheActivity() {
    String url = GuideUrl.rawUrlForActivity("eat & drink", "New_York");
    // The activity name is form-encoded, with spaces as + and & as %26, and parsing decodes it
    // back to the original.
    assertEquals("/activity/New_York/eat+%26+drink", url);
    GuideUrl parsed = new GuideUrl(url);
    assertEquals(4, parsed.countBits());
    assertEquals("New_York", parsed.getBit(2));
    assertEquals("eat & drink", parsed.getBit(3));

    assertEquals("/activity/sightseeing", GuideUrl.rawUrlForActivity("sightseeing", null));
    // A null or empty location leaves the location segment out, giving /activity/sightseeing,
    // which parses to three bits.
    assertEquals(3, new GuideUrl(GuideUrl.rawUrlForActivity("sightseeing", "")).countBits());
  }
}
