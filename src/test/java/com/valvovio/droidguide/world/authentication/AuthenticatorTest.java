/*
 * Runs one Authenticator through sign-in and logout and checks both its in-memory state and what a
 * newly made Authenticator reads from the app's stored preferences. A LogoutRecorder registered on
 * the Otto bus around logout captures the posted LogoutEvent. That event must be posted once and
 * must name the authenticator that logged out.
 */
package com.valvovio.droidguide.world.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.squareup.otto.Subscribe;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TheBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AuthenticatorTest {
  /**
   * Collects every LogoutEvent posted on the bus while it is registered.
   */
  public static class LogoutRecorder {
    final List<LogoutEvent> events = new ArrayList<LogoutEvent>();

    @Subscribe
    public void onLogout(LogoutEvent event) {
      events.add(event);
    }
  }

  @Test
  public void storedLoginSignsInUntilLogoutWhichIsPosted() {
    Authenticator authenticator = Authenticator.get();
    // Starts signed out, so the test needs no stored login from an earlier run.
    assertFalse(authenticator.isAuthenticated());

    authenticator.setValvovioUser(new Valvovio("ann@example.com", "Ann", "secret", "u1", "t1"));
    assertTrue(authenticator.isAuthenticatedValvovio());
    assertEquals("u1", authenticator.getUserId());
    assertEquals("t1", authenticator.getAccessToken());
    // The session is stored: read anew from the preferences, it is still signed in.
    Authenticator stored = new Authenticator(RuntimeEnvironment.getApplication());
    assertTrue(stored.isAuthenticated());
    assertEquals("t1", stored.getAccessToken());

    LogoutRecorder recorder = new LogoutRecorder();
    TheBus.get().register(recorder);
    // Unregistering in finally keeps the recorder off the shared bus even if logout throws.
    try {
      authenticator.logout();
    } finally {
      TheBus.get().unregister(recorder);
    }
    assertFalse(authenticator.isAuthenticated());
    assertNull(authenticator.getUserId());
    assertNull(authenticator.getAccessToken());
    // Logout also clears the stored session, not only this instance's fields.
    assertFalse(new Authenticator(RuntimeEnvironment.getApplication()).isAuthenticated());
    // Exactly one event, carrying this same authenticator.
    assertEquals(1, recorder.events.size());
    assertSame(authenticator, recorder.events.get(0).getAuthenticator());
  }
}
