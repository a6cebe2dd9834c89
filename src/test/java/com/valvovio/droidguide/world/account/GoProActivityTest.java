package com.valvovio.droidguide.world.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginService;
import com.valvovio.droidguide.world.authentication.Valvovio;
import com.valvovio.droidguide.world.sync.SyncRun;

import java.lang.reflect.Field;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
    for (Class<?> type : new Class<?>[] { UserDatabase.class, AccountOptionsData.class }) {
      Field field = type.getDeclaredField(type == UserDatabase.class ? "singleton" : "instance");
      field.setAccessible(true);
      field.set(null, null);
    }
    server = GuideServer.start(0, data.getRoot());
    System.setProperty("droidguide.server", server.getUrl());
  }

  @After
  public void stop() {
    System.clearProperty("droidguide.server");
    Authenticator.get().logout();
    server.stop();
  }

  /** What the account's store purchase does on the server side: it sets the pro property. */
  private void grantProOnServer(Valvovio user) throws Exception {
    long now = System.currentTimeMillis() / 1000;
    String json = "{\"user_properties\":[{\"id\":\"UserIsValvovioPro\",\"value\":\"true\","
        + "\"created_at_timestamp\":" + now + ",\"updated_at_timestamp\":" + now + "}],"
        + "\"previous_sync_time_timestamp\":0,\"current_time_timestamp\":" + now + "}";
    Response response = new OkHttpClient().newCall(new Request.Builder()
        .url(server.getUrl() + "/c/-/sync")
        .header("Authorization", Credentials.basic(user.uid, user.token))
        .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute();
    assertEquals(200, response.code());
    response.close();
  }

  @Test
  public void proShowsOnlyOnceTheSyncedAccountHasIt() throws Exception {
    Valvovio user = LoginService.signup("dee@example.com", "Dee");
    Authenticator.get().setValvovioUser(user);
    GoProActivity activity = Robolectric.buildActivity(GoProActivity.class,
        GoProActivity.getGoProIntent(Robolectric.buildActivity(android.app.Activity.class).get()))
        .setup().get();
    TextView status = (TextView) activity.findViewById(R.id.go_pro_status);
    View buy = activity.findViewById(R.id.go_pro_buy);
    assertEquals(activity.getString(R.string.go_pro_status_not_pro), status.getText().toString());

    buy.performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(activity.getString(R.string.go_pro_not_purchased), ShadowToast.getTextOfLatestToast());
    assertFalse(AccountOptionsData.getInstance().isPro());
    assertEquals(View.VISIBLE, buy.getVisibility());

    grantProOnServer(user);
    SyncRun.syncOk();
    assertTrue(AccountOptionsData.getInstance().isPro());
    assertEquals(activity.getString(R.string.go_pro_status_pro), status.getText().toString());
    assertEquals(View.GONE, buy.getVisibility());
  }
}
