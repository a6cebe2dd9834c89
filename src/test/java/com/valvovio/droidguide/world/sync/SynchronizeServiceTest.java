/*
 * Runs full syncs through SyncRun against a GuideServer started on a temporary folder. Two tests
 * play two devices of one account with SyncRun.Devices, which swaps user.db and the sync clock
 * between them. In the first, a bookmark added on one device reaches the other, and its removal
 * there comes back. In the second, an option changed twice on one device arrives with its last
 * value. The third test uses a wrong access token and checks that the failed sync signs the user
 * out and posts a notification that opens the sign-in screen.
 */
package com.valvovio.droidguide.world.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.app.Notification;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.account.MeasurementUnitOption;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginService;
import com.valvovio.droidguide.world.authentication.SignInActivity;
import com.valvovio.droidguide.world.authentication.Valvovio;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.location.Poi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standins.server.GuideServer;

/**
 * Sync against the stand-in server: two devices of one user share bookmarks and options, and a
 * refused session logs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SynchronizeServiceTest {
  @Rule
  public TemporaryFolder data = new TemporaryFolder();

  private GuideServer server;

  @Before
  public void start() throws Exception {
    // UserDatabase and AccountOptionsData keep one instance per process; each test has a new app.
    ReflectionHelpers.setStaticField(UserDatabase.class, "singleton", null);
    ReflectionHelpers.setStaticField(AccountOptionsData.class, "instance", null);
    server = TestSupport.startServer(data.getRoot());
  }

  @After
  public void stop() {
    TestSupport.stopServer(server, true);
  }

  /**
   * Signs in an existing account through LoginService and builds the session from the response's
   * id and access_token. The name and the third constructor field stay null.
   */
  private static Valvovio signIn(String email, String password) throws Exception {
    JSONObject login = LoginService.login(email, password);
    assertNotNull(login);
    return new Valvovio(email, null, null, login.getString("id"), login.getString("access_token"));
  }

  /**
   * Builds a new poi Bookmark with the given id and name, parent "paris" and a fixed location; the
   * row check below reads that parent back.
   */
  private static Bookmark poiBookmark(String id, String name) {
    Poi poi = new Poi();
    poi.setId(id);
    poi.setParentId("paris");
    poi.setName(name);
    Location location = new Location("test");
    location.setLatitude(48.8606);
    location.setLongitude(2.3376);
    poi.setLocation(location);
    return new Bookmark(poi);
  }

  @Test
  public void twoDevicesOfOneUserSeeEachOthersBookmarks() throws Exception {
    SyncRun.Devices devices = new SyncRun.Devices();
    // The first switch has no running device to put aside, so the phone keeps the app's current
    // user.db and starts with a sync clock of 0.
    devices.switchTo("phone", TestSupport.signUp("ann@example.com", "Ann", "secret1"));
    UserDatabase.get().addFavorite(poiBookmark("louvre", "Louvre"));
    SyncRun.syncOk();
    // The server echoed the bookmark, so nothing is left to send.
    assertTrue(UserDatabase.get().getFavoritesNeedingSync().isEmpty());

    // Switching moves the phone's user.db aside and saves its clock. The tablet has never run, so
    // it starts with no user.db and clock 0 and has to download everything.
    devices.switchTo("tablet", signIn("ann@example.com", "secret1"));
    assertNull(UserDatabase.get().getFavorite("louvre"));
    // somethingChanged must be set because this download added the bookmark.
    assertTrue(SyncRun.syncOk().somethingChanged);
    assertTrue(UserDatabase.get().isFavorite(poiBookmark("louvre", "Louvre")));
    // Reads the raw row, so the test checks not only that the bookmark exists but that the name,
    // parent and type came over from the server.
    Cursor row = UserDatabase.get().getReadableDatabase().query("favorites",
        new String[] { "name", "parent", "type" }, "id = 'louvre'", null, null, null, null);
    assertTrue(row.moveToFirst());
    assertEquals("Louvre", row.getString(0));
    assertEquals("paris", row.getString(1));
    assertEquals("poi", row.getString(2));
    row.close();

    // Removed as the place screen's bookmark toggle does it.
    UserDatabase.get().removeFavorite(poiBookmark("louvre", "Louvre"));
    SyncRun.syncOk();
    assertNull(UserDatabase.get().getFavorite("louvre"));

    // Back on the phone, its saved user.db still holds the bookmark until a sync brings the
    // removal.
    devices.switchTo("phone", signIn("ann@example.com", "secret1"));
    assertNotNull(UserDatabase.get().getFavorite("louvre"));
    SyncRun.syncOk();
    assertNull(UserDatabase.get().getFavorite("louvre"));
    // The removal came from the server, so nothing is left queued to send back.
    assertTrue(UserDatabase.get().getFavoritesNeedingSync().isEmpty());
  }

  @Test
  public void anOptionChangedOnOneDeviceReachesTheOther() throws Exception {
    SyncRun.Devices devices = new SyncRun.Devices();
    devices.switchTo("phone", TestSupport.signUp("bea@example.com", "Ann", "secret2"));
    // Two syncs with two values: the tablet must receive MILES, the later one, not KILOMETERS.
    AccountOptionsData.getInstance().setMeasurementUnit(MeasurementUnitOption.KILOMETERS);
    SyncRun.syncOk();
    AccountOptionsData.getInstance().setMeasurementUnit(MeasurementUnitOption.MILES);
    SyncRun.syncOk();

    devices.switchTo("tablet", signIn("bea@example.com", "secret2"));
    SyncRun.syncOk();
    assertEquals(MeasurementUnitOption.MILES, AccountOptionsData.getInstance().getMeasurementUnit());
    // The option is also stored as a user property whose value is the display string.
    assertEquals("Miles", UserDatabase.get().getUserProperty("MeasurementUnit").getValue());
  }

  @Test
  public void aRefusedSessionLogsOutAndAsksToSignInAgain() throws Exception {
    // signUp yields a valid session, which is then replaced by one for the same user with a token
    // the server never issued.
    Valvovio user = TestSupport.signUp("cy@example.com", "Ann", "secret3");
    Authenticator.get().setValvovioUser(
        new Valvovio(user.email, user.name, null, user.uid, "not-the-token"));

    // sync() is used instead of syncOk(), because a failed event is the expected result here.
    Object result = SyncRun.sync();

    assertTrue(result instanceof SynchronizerFailedEvent);
    assertTrue(((SynchronizerFailedEvent) result).getException() instanceof AuthenticationException);
    assertFalse(Authenticator.get().isAuthenticated());
    NotificationManager manager =
        (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is looked up by the id the service posts it under; its content intent must
    // target SignInActivity.
    Notification notification = shadowOf(manager).getNotification(1391606405);
    assertNotNull(notification);
    assertEquals(SignInActivity.class.getName(), shadowOf(notification.contentIntent)
        .getSavedIntent().getComponent().getClassName());
  }
}
