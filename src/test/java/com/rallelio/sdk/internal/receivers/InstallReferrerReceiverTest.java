/*
 * Checks that the manifest registers InstallReferrerReceiver for the Play store's install
 * broadcast and that the receiver stores the referrer URL-decoded. It also checks that a second
 * broadcast does not replace the value stored first, and that a referrer whose escape cannot be
 * decoded is stored as sent. Each test reads the result back through a fresh Storage.
 */
package com.rallelio.sdk.internal.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rallelio.sdk.Button;
import com.rallelio.sdk.internal.core.Storage;
import com.valvovio.droidguide.world.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The Play store's install broadcast reaches the manifest's receiver, which keeps the referrer. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
  /**
   * Runs before each test, so neither test finds storage left from the other.
   */
  @Before
  public void forgetTheSdk() {
    // Button keeps the storage of the app it was first made for in a static singleton.
    ReflectionHelpers.setStaticField(Button.class, "sInstance", null);
  }

  @Test
  public void theInstallBroadcastsReferrerIsStoredDecoded() {
    // %3D and %26 are the URL escapes of "=" and "&", so the decoded value is the plain query
    // string asserted below.
    Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source%3Dpartner%26utm_campaign%3Dspring");
    boolean registered = false;
    // Robolectric lists the manifest receivers whose filters match the intent. The OR makes any
    // one match enough.
    for (Object receiver : shadowOf(App.get()).getReceiversForIntent(install)) {
      registered |= receiver instanceof InstallReferrerReceiver;
    }
    assertTrue("no receiver in the manifest", registered);

    App.get().sendBroadcast(install);
    // The broadcast is delivered only when the main looper runs, so storage is read after idling.
    ShadowLooper.idleMainLooper();
    assertEquals("utm_source=partner&utm_campaign=spring", new Storage(App.get()).getInstallReferrer());

    // This copy of the intent carries a different referrer, yet the first value is still expected,
    // so only the first referrer is kept.
    App.get().sendBroadcast(new Intent(install).putExtra("referrer", "utm_source%3Dother"));
    ShadowLooper.idleMainLooper();
    assertEquals("utm_source=partner&utm_campaign=spring", new Storage(App.get()).getInstallReferrer());
  }

  @Test
  public void aReferrerWithABrokenEscapeIsStoredRaw() {
    // The trailing "%" has no two hex digits after it, so decoding fails and the exact text is
    // what the assertion expects.
    App.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source=partner&utm_term=100%"));
    ShadowLooper.idleMainLooper();
    assertEquals("utm_source=partner&utm_term=100%", new Storage(App.get()).getInstallReferrer());
  }
}
