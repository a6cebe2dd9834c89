/*
 * Drives SignInActivity and RegisterActivity against a GuideServer started by TestSupport, which
 * begins each test with one registered account. Each test fills the form fields and clicks the
 * button. It then runs the main looper until the screen either shows a toast or finishes, since
 * the server's answer arrives asynchronously. The outcome is read from the toast text, the
 * finishing state, the result code and the Authenticator.
 */
package com.valvovio.droidguide.world.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.server.GuideServer;

/** Sign-in and register through their screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndRegisterTest {
  @Rule public TemporaryFolder data = new TemporaryFolder();

  private GuideServer server;

  @Before
  public void startServerWithAnn() throws Exception {
    server = TestSupport.startServer(data.getRoot());
    // Creates the account every test signs in with or collides with.
    TestSupport.signUp("ann@example.com", "Ann", "secret1");
  }

  @After
  public void stopServer() {
    TestSupport.stopServer(server, true);
  }

  /** Runs the main looper until the screen has shown a message or finished. */
  private static void waitForAnswer(final Activity activity) throws Exception {
    TestSupport.idleUntil(10000, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // A toast marks a refused request and finishing marks success, so either one ends the
        // wait.
        return ShadowToast.getLatestToast() != null || activity.isFinishing();
      }
    });
  }

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  @Test
  public void aWrongPasswordShowsTheErrorAndStaysTheRightOneSignsIn() throws Exception {
    SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
    // The capitalised email stays in the field for the second attempt, which succeeds, so the
    // account lookup does not depend on the letter case of the address.
    type(signIn, R.id.emailView, "Ann@example.com");
    type(signIn, R.id.passwordView, "wrong");
    signIn.findViewById(R.id.btnLogin).performClick();
    waitForAnswer(signIn);
    assertEquals(signIn.getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
    assertFalse(signIn.isFinishing());
    assertFalse(Authenticator.get().isAuthenticated());

    // Without the reset, the old toast would end the next wait at once.
    ShadowToast.reset();
    type(signIn, R.id.passwordView, "secret1");
    signIn.findViewById(R.id.btnLogin).performClick();
    waitForAnswer(signIn);
    assertTrue(Authenticator.get().isAuthenticatedValvovio());
    assertTrue(signIn.isFinishing());
    // Success finishes with RESULT_OK, so a caller that started the screen for a result learns
    // that sign-in happened.
    assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
  }

  @Test
  public void registeringATakenEmailShowsTheTakenEmailError() throws Exception {
    RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    type(register, R.id.name, "Another Ann");
    type(register, R.id.email, "ann@example.com");
    register.findViewById(R.id.register).performClick();
    waitForAnswer(register);
    // Registering an email the server already has is refused with this message and leaves the user
    // signed out.
    assertEquals("We have an account for this email address, please click sign in below and "
        + "reset your password.", ShadowToast.getTextOfLatestToast());
    assertFalse(register.isFinishing());
    assertFalse(Authenticator.get().isAuthenticated());
  }
}
