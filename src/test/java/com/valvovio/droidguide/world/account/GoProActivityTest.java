/*
 * Signs up on a GuideServer started by TestSupport, opens GoProActivity, and shows that pro status
 * follows only the synced account properties. A purchase attempt leaves the screen unchanged and
 * shows a not purchased toast. Setting UserIsValvovioPro on the server and running a sync flips
 * AccountOptionsData to pro. The same open screen then updates its status text and hides the buy
 * button without being reopened.
 */
package com.valvovio.droidguide.world.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import android.app.Activity;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginService;
import com.valvovio.droidguide.world.authentication.Valvovio;
import com.valvovio.droidguide.world.sync.SyncRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standins.server.GuideServer;

/**
 * Pro comes only from the account properties the sync brings: buying through the billing
 * stand-in grants nothing, and a pro flag set for the account on the server shows after a sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GoProActivityTest {
  @Rule
  public TemporaryFolder data = new TemporaryFolder();

  private GuideServer server;

  @Before
  public void start() throws Exception {
    // Clearing the cached instances makes UserDatabase and AccountOptionsData start anew for this
    // test's app instead of keeping an earlier test's state.
    ReflectionHelpers.setStaticField(UserDatabase.class, "singleton", null);
    ReflectionHelpers.setStaticField(AccountOptionsData.class, "instance", null);
    server = TestSupport.startServer(data.getRoot());
  }

  @After
  public void stop() {
    TestSupport.stopServer(server, true);
  }

  @Test
  public void proShowsOnlyOnceTheSyncedAccountHasIt() throws Exception {
    Valvovio user = LoginService.signup("dee@example.com", "Dee");
    Authenticator.get().setValvovioUser(user);
    // The screen is built from the intent GoProActivity's own factory makes, so its extras match
    // what the app passes.
    GoProActivity activity = Robolectric.buildActivity(GoProActivity.class,
        GoProActivity.getGoProIntent(Robolectric.buildActivity(Activity.class).get()))
        .setup().get();
    TextView status = (TextView) activity.findViewById(R.id.go_pro_status);
    View buy = activity.findViewById(R.id.go_pro_buy);
    assertEquals(activity.getString(R.string.go_pro_status_not_pro), status.getText().toString());

    buy.performClick();
    // The purchase result is delivered through the main looper, so the toast exists only after the
    // looper has run.
    ShadowLooper.idleMainLooper();
    assertEquals(activity.getString(R.string.go_pro_not_purchased), ShadowToast.getTextOfLatestToast());
    assertFalse(AccountOptionsData.getInstance().isPro());
    assertEquals(View.VISIBLE, buy.getVisibility());

    // What a store purchase does on the server's side; a client sync cannot set it.
    server.setUserProperty(user.uid, "UserIsValvovioPro", "true");
    // Runs a sync against the server, which brings the new account property into
    // AccountOptionsData.
    SyncRun.syncOk();
    assertTrue(AccountOptionsData.getInstance().isPro());
    // The screen opened before the sync shows the change, so it reacts to the update and does not
    // read pro status only when it starts.
    assertEquals(activity.getString(R.string.go_pro_status_pro), status.getText().toString());
    assertEquals(View.GONE, buy.getVisibility());
  }
}
