package com.valvovio.droidguide.world.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayedSuggestionTest {
  @Test
  public void survivesStoringWithItsSubSuggestions() {
    DisplayedSuggestion child = DisplayedSuggestion.createSimple("Louvre", "Museum", "Art",
        "/activity/Paris/museums", "http://img/l.jpg", "museums", 7, null);
    DisplayedSuggestion multi = DisplayedSuggestion.createMulti("Museums", null, null,
        "/activity/Paris/sightseeing", "http://img/m.jpg", "sightseeing",
        Lists.newArrayList(child), "More", 10, null);

    // Store keeps suggestions as Parcel-serialised ContentValues.
    DisplayedSuggestion restored = new DisplayedSuggestion(
        Store.deserializeState(Store.serializeState(multi.asContentValues())), null);
    assertTrue(restored.hasUrl());
    assertEquals(10, restored.getScore(), 0.0);
    assertEquals("http://img/m.jpg", restored.getPictureUrl());
    Set<String> ids = Sets.newHashSet();
    restored.addSuggestedPlacesIdsTo(ids);
    assertEquals(Sets.newHashSet("sightseeing", "museums"), ids);

    DisplayedSuggestion heading = new DisplayedSuggestion(DisplayedSuggestion.createHeading(
        "pushed-1", "From us", "user", null).asContentValues(), null);
    assertTrue(heading.isHeading());
    Set<String> headingIds = Sets.newHashSet();
    heading.addSuggestedPlacesIdsTo(headingIds);
    assertEquals(Sets.newHashSet("pushed-1"), headingIds);
  }
}
