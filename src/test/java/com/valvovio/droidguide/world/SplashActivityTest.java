/*
 * Runs the launch flow twice in one test. On a first launch the splash is expected to start the
 * sign-up screen. Closing that screen starts the world guide list and clears the first-launch
 * flag, and a second launch then goes straight to the list. The launch helper builds the splash,
 * waits through StartApp.waitForNextActivity for the screen it starts, and checks that the splash
 * is finishing.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valvovio.droidguide.world.authentication.SignUpFirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app launched from its launcher, as the README's start command does. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  private static Intent launch() throws InterruptedException {
    Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    Intent next = StartApp.waitForNextActivity(splash);
    assertTrue(splash.isFinishing());
    return next;
  }

  private static void assertWorldGuideList(Intent intent) {
    assertEquals(GuideListActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("world", intent.getStringExtra("guide"));
  }

  @Test
  public void firstLaunchOpensTheSignUpSplashAndAfterItsSkipALaterLaunchOpensTheGuideList()
      throws Exception {
    assertTrue(SplashActivity.isFirstLaunch());
    Intent first = launch();
    assertEquals(SignUpFirstActivity.class.getName(), first.getComponent().getClassName());

    SignUpFirstActivity signUp =
        Robolectric.buildActivity(SignUpFirstActivity.class, first).setup().get();
    signUp.findViewById(R.id.closeView).performClick();
    assertWorldGuideList(shadowOf(signUp).getNextStartedActivity());
    assertTrue(signUp.isFinishing());
    // Closing sign-up is what clears the flag, and the second launch below depends on this.
    assertFalse(SplashActivity.isFirstLaunch());

    assertWorldGuideList(launch());
  }
}
