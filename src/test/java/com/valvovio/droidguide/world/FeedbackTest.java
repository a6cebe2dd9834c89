/*
 * Opens Port Amsel's location screen on the installed world guide and clicks the feedback menu
 * item. It then unpacks the started chooser intent to inspect the email inside it. The body checks
 * look for the screen's class name and a location:id entry, so any change to how a screen
 * describes itself in feedback shows up here.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feedback from a guide screen's menu: an email to the feedback address with the screen's info. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
  @Before
  public void installGuide() throws Exception {
    TestSupport.installWorldGuide();
  }

  @Test
  public void theFeedbackMenuItemStartsAnEmailToTheFeedbackAddress() {
    LocationActivity screen = TestSupport.open(LocationActivity.class, "guide", "world",
        "location", "Port_Amsel");
    assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_util_feedback));
    Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the actual send intent in its EXTRA_INTENT extra.
    Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, email.getAction());
    assertEquals("message/rfc822", email.getType());
    assertArrayEquals(new String[] {"feedback@travel-guide.example"},
        email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback - "));
    String body = email.getStringExtra(Intent.EXTRA_TEXT);
    // The body is passed as the failure message, so a failed check prints the whole text.
    assertTrue(body, body.contains("Class: " + LocationActivity.class.getName()));
    assertTrue(body, body.contains("location:Port_Amsel"));
  }
}
