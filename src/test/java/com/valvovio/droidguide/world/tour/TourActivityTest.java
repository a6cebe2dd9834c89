/*
 * Starts TourActivity under Robolectric on the canal cruise of the TestGuide rule. It checks that
 * the tour's name and its property list are filled from the guide database.
 */
package com.valvovio.droidguide.world.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvovio.droidguide.world.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {
  @Rule public final TestGuide guide = new TestGuide();

  @Test
  public void opensATourFromTheGuideWithItsProperties() {
    Intent intent = new Intent().putExtra("guide", TestGuide.GUIDE).putExtra("tour", "TR__100A")
        .putExtra("up_is_back", true);
    TourActivity activity = Robolectric.buildActivity(TourActivity.class, intent).setup().get();

    assertEquals("Canal cruise", ((TextView) activity.findViewById(R.id.placeName)).getText().toString());
    // TR__100A has one Property row, so at least one child is expected; only a positive count is
    // checked.
    assertTrue(((LinearLayout) activity.findViewById(R.id.tour_properties)).getChildCount() > 0);
  }
}
