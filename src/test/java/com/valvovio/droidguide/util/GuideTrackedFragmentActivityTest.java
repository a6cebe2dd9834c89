/*
 * Checks the order getLocationFromIntent follows. The "location" extra comes first, then
 * "location" inside the search bundle under SearchManager.APP_DATA, and null when the location is
 * an empty string or absent.
 */
package com.valvovio.droidguide.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTrackedFragmentActivityTest {
  /**
   * The activity is never started. It only carries the intent for the method to read.
   */
  private static Activity startedWith(Intent intent) {
    Activity activity = new Activity();
    activity.setIntent(intent);
    return activity;
  }

  /**
   * The bundle also holds a "guide" entry, so the results show the location is taken from the
   * "location" key only.
   */
  private static Bundle searchContext(String locationId) {
    Bundle bundle = new Bundle();
    bundle.putString("guide", "Amsterdam");
    bundle.putString("location", locationId);
    return bundle;
  }

  @Test
  public void locationComesFromTheExtrasThenTheSearchContext() {
    Intent both = new Intent().putExtra("location", "Amsterdam")
        .putExtra(SearchManager.APP_DATA, searchContext("Jordaan"));
    // With both present, the extra wins over the search context.
    assertEquals("Amsterdam", GuideTrackedFragmentActivity.getLocationFromIntent(startedWith(both)));

    Intent search = new Intent().putExtra(SearchManager.APP_DATA, searchContext("Jordaan"));
    assertEquals("Jordaan", GuideTrackedFragmentActivity.getLocationFromIntent(startedWith(search)));

    // An empty extra counts as no location and gives null rather than "".
    Intent empty = new Intent().putExtra("location", "");
    assertNull(GuideTrackedFragmentActivity.getLocationFromIntent(startedWith(empty)));
    assertNull(GuideTrackedFragmentActivity.getLocationFromIntent(startedWith(new Intent())));
  }
}
