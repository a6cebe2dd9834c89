/*
 * Sets the active network through Robolectric's ConnectivityManager shadow and checks three
 * helpers. Internet needs a connected active network of any type, and wifi needs that network to
 * also be wifi. checkInternetConnectivity shows a dialog only when offline, and with the finish
 * flag it closes the activity once that dialog is dismissed.
 */
package com.valvovio.droidguide.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valvovio.droidguide.world.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
  private Context context;
  private ConnectivityManager connectivity;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * The NetworkInfo arguments are the detailed state, the network type, subtype 0, available, and
   * the coarse state, which are both set from the same flag.
   */
  private void setActiveNetwork(int type, boolean connected) {
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        type, 0, true,
        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
  }

  @Test
  public void internetNeedsAConnectedActiveNetwork() {
    setActiveNetwork(ConnectivityManager.TYPE_MOBILE, true);
    assertTrue(Network.hasInternetConnectivity(context));

    setActiveNetwork(ConnectivityManager.TYPE_MOBILE, false);
    assertFalse(Network.hasInternetConnectivity(context));

    // With no active network at all, the result is false rather than an exception.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertFalse(Network.hasInternetConnectivity(context));
  }

  @Test
  public void wifiCountsOnlyWhenTheConnectedNetworkIsWifi() {
    setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
    assertTrue(Network.hasWifiConnectivity(context));

    // A connected mobile network is not wifi, and a wifi network that is disconnected does not
    // count either.
    setActiveNetwork(ConnectivityManager.TYPE_MOBILE, true);
    assertFalse(Network.hasWifiConnectivity(context));

    setActiveNetwork(ConnectivityManager.TYPE_WIFI, false);
    assertFalse(Network.hasWifiConnectivity(context));
  }

  @Test
  public void checkWarnsOnlyWhenOfflineAndCanFinishTheActivity() {
    // A fully set-up activity lets the dialog attach to it and lets isFinishing be observed.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
    assertTrue(Network.checkInternetConnectivity(activity));
    // When online, the check passes without showing anything.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    setActiveNetwork(ConnectivityManager.TYPE_WIFI, false);
    // This overload takes the message resource and a flag asking for the activity to finish after
    // the warning.
    assertFalse(Network.checkInternetConnectivity(activity, R.string.network_internet_required, true));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The activity is not finished yet, only warned.
    assertFalse(activity.isFinishing());
    dialog.dismiss();
    // Idling the main looper delivers the dismissal, after which the activity is finishing.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }
}
