/*
 * Tests tips and check-ins for the bundled guide's Port Amsel lighthouse, with a GuideServer
 * running on a temporary folder. Setup empties the Checkin table and registers
 * SynchronizeService's binder, so screens that bind to the service get it. The tests add a tip
 * with a photo on the place screen and sync it, and check that a blank tip is not stored. They
 * edit and remove check-ins from the travel log and sync that, post another account's check-in to
 * the server and fetch it into the place's tips, and check that the travel log groups check-ins by
 * day.
 */
package com.valvovio.droidguide.world.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.util.Base64;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginService;
import com.valvovio.droidguide.world.authentication.Valvovio;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.sync.Fetcher;
import com.valvovio.droidguide.world.sync.SyncRun;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standins.server.GuideServer;

/**
 * Tips and check-ins against the stand-in server: the user's own tip with a photo, their travel
 * log (edit, remove), and another user's tip from the bundle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class TipsTest {
  private static final String POI = "poi_lighthouse";
  private static final String LOCATION = "Port_Amsel";

  @Rule
  public TemporaryFolder data = new TemporaryFolder();

  private GuideServer server;

  @Before
  public void setUp() throws Exception {
    // The server starts first, because sign-ups and syncs in the tests talk to it.
    server = TestSupport.startServer(data.getRoot());
    LocationStoreInstaller.installBundledGuide();
    // The user database is a singleton that outlives a test: each test starts with no check-ins.
    UserDatabase.get().getWritableDatabase().delete("Checkin", null, null);
    // Screens bind to the sync service (as the manifest's service entry lets them in the app).
    SynchronizeService service = Robolectric.buildService(SynchronizeService.class).create().get();
    // Robolectric hands this binder to any bindService call for the component. The service is
    // created once here, and its own onBind result is the one handed out.
    Shadows.shadowOf((Application) App.get()).setComponentNameAndServiceForBindService(
        new ComponentName(App.get(), SynchronizeService.class), service.onBind(new Intent()));
  }

  @After
  public void tearDown() {
    TestSupport.stopServer(server, true);
  }

  /**
   * Creates the account on the server and makes it the signed-in user, so that later check-ins
   * belong to it and syncs authenticate as it.
   */
  private static Valvovio signUp(String email, String name) throws Exception {
    Valvovio user = LoginService.signup(email, name);
    Authenticator.get().setValvovioUser(user);
    return user;
  }

  private static PlaceActivity openLighthouse() {
    return TestSupport.open(PlaceActivity.class, "guide", "world", "poi", POI);
  }

  /**
   * Pending fragment transactions must run first; otherwise the dialog may not exist yet and
   * getDialog returns nothing usable.
   */
  private static AlertDialog dialogOf(AddTipFragment fragment) {
    fragment.getFragmentManager().executePendingTransactions();
    return (AlertDialog) fragment.getDialog();
  }

  /**
   * Types the message, presses the positive button and then runs the main looper. Work posted by
   * the click is then done before the caller checks the result.
   */
  private static void submit(AddTipFragment fragment, String message) {
    AlertDialog dialog = dialogOf(fragment);
    ((EditText) dialog.findViewById(R.id.message)).setText(message);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Walks the view tree depth first and returns true at the first TextView whose text contains the
   * given text.
   */
  private static boolean shows(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Writes a 64 by 48 JPEG at quality 90 into the temporary folder; the width 64 reappears below
   * as the synced image width.
   */
  private File photo() throws Exception {
    File file = data.newFile("lighthouse.jpg");
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    FileOutputStream out = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    out.close();
    return file;
  }

  @Test
  public void aTipWithAPhotoIsSyncedWithTheUploadedPhotoAndShownOnThePlace() throws Exception {
    signUp("ann@example.com", "Ann");
    PlaceActivity place = openLighthouse();
    // The add-tip button shows the dialog as a fragment tagged edit_checkin, and running the
    // pending transactions makes it findable at once.
    place.findViewById(R.id.place_add_tip).performClick();
    place.getSupportFragmentManager().executePendingTransactions();
    AddTipFragment fragment =
        (AddTipFragment) place.getSupportFragmentManager().findFragmentByTag("edit_checkin");
    // Called for its side effect: the dialog has to exist before a picture is added to it.
    dialogOf(fragment);
    fragment.addPicture(photo());
    submit(fragment, "Climb it at sunset");

    // Before any sync there is exactly one check-in. It is marked as needing sync, has a local
    // image and already appears in the place's tips.
    List<Checkin> mine = UserDatabase.get().getPoiCheckinsNotDeleted(null, POI);
    assertEquals(1, mine.size());
    assertTrue(mine.get(0).isNeedsSync());
    assertNotNull(mine.get(0).getLocalImageUri());
    assertTrue(shows(place.findViewById(R.id.place_tips), "Climb it at sunset"));

    // The sync uploads the photo and replaces the local image with a server URL that contains
    // /photo/.
    SyncRun.syncOk();

    Checkin synced = UserDatabase.get().getCheckin(mine.get(0).getId());
    assertFalse(synced.isNeedsSync());
    assertTrue(synced.getPictureUrl(), synced.getPictureUrl().contains("/photo/"));
    assertEquals(64, (int) synced.getImageWidth());
    // Requests the photo by the last path segment of its URL; a 200 shows that the server stored
    // the upload.
    Response photo = new OkHttpClient().newCall(new Request.Builder()
        .url(server.getUrl() + "/photo/" + synced.getPictureUrl().substring(
            synced.getPictureUrl().lastIndexOf('/') + 1)).build()).execute();
    assertEquals(200, photo.code());
    photo.close();
  }

  @Test
  public void aBlankTipWithoutAPhotoIsNotStored() {
    PlaceActivity place = openLighthouse();
    // The dialog "Add a place" opens: no type, so both message and photo are offered.
    AddTipFragment.newInstance("world", LOCATION, null)
        .show(place.getSupportFragmentManager(), "edit_checkin");
    place.getSupportFragmentManager().executePendingTransactions();
    // A message of two spaces with no photo must leave the location without check-ins.
    submit((AddTipFragment) place.getSupportFragmentManager().findFragmentByTag("edit_checkin"), "  ");
    LocationSnippet harbour = LocationStore.getStore("world").getSlimLocation(LOCATION);
    assertTrue(UserDatabase.get().getCheckins(harbour).isEmpty());
  }

  @Test
  public void theTravelLogEditsAndRemovesCheckinsAndSyncsThat() throws Exception {
    signUp("bob@example.com", "Bob");
    LocationStore store = LocationStore.getStore("world");
    LocationSnippet harbour = store.getSlimLocation(LOCATION);
    // One check-in with a poi and one without. Both are synced first, so the later edit and
    // removal are changes to rows the server already has.
    String keep = UserDatabase.get().addCheckin(store.getSlimPoi(POI), harbour, "Windy", "world", null, true);
    String drop = UserDatabase.get().addCheckin(null, harbour, "Closed on Mondays", "world", null, true);
    SyncRun.syncOk();

    OwnTipListActivity log = TestSupport.open(OwnTipListActivity.class, "guide", "world");
    assertTrue(shows(log.list, "Windy"));
    assertTrue(shows(log.list, "Closed on Mondays"));

    // A new ContextMenuBuilder is filled for each check-in. Item 0 is remove and item 1 is edit,
    // as the performItemAction calls use them.
    ContextMenuBuilder menu = new ContextMenuBuilder(log);
    log.createItemContextMenu(menu, UserDatabase.get().getCheckin(keep));
    menu.performItemAction(menu.getItem(1), 0); // edit
    log.getSupportFragmentManager().executePendingTransactions();
    submit((AddTipFragment) log.getSupportFragmentManager().findFragmentByTag("edit_checkin"),
        "Windy, bring a jacket");

    menu = new ContextMenuBuilder(log);
    log.createItemContextMenu(menu, UserDatabase.get().getCheckin(drop));
    menu.performItemAction(menu.getItem(0), 0); // remove
    ShadowLooper.idleMainLooper(); // the list lays out its rows again on the next frame
    assertFalse(shows(log.list, "Closed on Mondays"));

    // This sync sends the edited message and the removal. Afterwards neither row needs sync, and
    // the removed one is still in the table, marked as deleted.
    SyncRun.syncOk();
    Checkin edited = UserDatabase.get().getCheckin(keep);
    assertEquals("Windy, bring a jacket", edited.getMessage());
    // Editing the message keeps the check-in's poi link.
    assertEquals(POI, edited.getPoiId());
    assertFalse(edited.isNeedsSync());
    Checkin removed = UserDatabase.get().getCheckin(drop);
    assertTrue(removed.isDeleted());
    assertFalse(removed.isNeedsSync());
  }

  @Test
  public void anotherUsersTipComesWithTheBundleAndShowsOnThePlace() throws Exception {
    // A second account whose credentials are used to post a check-in straight to the server's sync
    // endpoint.
    Valvovio cat = LoginService.signup("cat@example.com", "Cat");
    // Timestamps are whole seconds, the unit the sync body uses.
    long now = System.currentTimeMillis() / 1000;
    JSONObject checkin = new JSONObject().put("id", "cat-1").put("poi_id", POI)
        .put("loc_id", LOCATION).put("message", "Best view in town").put("lat", 42.9)
        .put("lng", 4.9).put("created_timestamp", now).put("updated_at_timestamp", now);
    JSONObject body = new JSONObject().put("checkins", new JSONArray().put(checkin))
        .put("previous_sync_time_timestamp", 0).put("current_time_timestamp", now);
    // HTTP Basic credentials are built from user id and token. NO_WRAP keeps the Base64 text free
    // of line breaks, so the header stays on one line.
    String credentials = Base64.encodeToString(
        (cat.uid + ":" + cat.token).getBytes("UTF-8"), Base64.NO_WRAP);
    Response response = new OkHttpClient().newCall(new Request.Builder()
        .url(server.getUrl() + "/c/-/sync").header("Authorization", "Basic " + credentials)
        .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build())
        .execute();
    assertEquals(200, response.code());
    response.close();

    // Starts the fetch for the location; the tips arrive later, so the test idles with a limit of
    // 5000 until the lighthouse has one.
    Fetcher.get().definitelyRun(LocationStore.getStore("world").getSlimLocation(LOCATION));
    TestSupport.idleUntil(5000, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !TipsService.get().getTipsForPoi(POI).isEmpty();
      }
    });
    List<Tip> tips = TipsService.get().getTipsForPoi(POI);
    assertEquals(1, tips.size());
    // The author must be the other account's name, which the check-in body does not carry.
    assertEquals("Cat", tips.get(0).getAuthor());

    PlaceActivity place = openLighthouse();
    assertTrue(shows(place.findViewById(R.id.place_tips), "Best view in town"));
    // The place screen shows the author name followed by " on ", checked here as a substring.
    assertTrue(shows(place.findViewById(R.id.place_tips), "Cat on "));
  }

  @Test
  public void theTravelLogGroupsCheckinsByCalendarDayNewestFirst() throws Exception {
    UserDatabase db = UserDatabase.get();
    Calendar day = Calendar.getInstance();
    // Three times are chosen: one minute past midnight and six in the evening on one day, and one
    // minute before midnight on the day before. The earliest and the latest are only two minutes
    // apart but fall on different days.
    day.set(2024, Calendar.MARCH, 4, 0, 1);
    long mondayEarly = day.getTimeInMillis();
    day.set(2024, Calendar.MARCH, 4, 18, 0);
    long mondayEvening = day.getTimeInMillis();
    day.set(2024, Calendar.MARCH, 3, 23, 59);
    long sundayLate = day.getTimeInMillis();
    // Each check-in is added, then its date_created is overwritten with the chosen time, so the
    // insert order does not decide the display order.
    for (long time : new long[] {sundayLate, mondayEvening, mondayEarly}) {
      String id = db.addCheckin(null, null, "at " + time, "world", null, false);
      ContentValues values = new ContentValues();
      values.put("date_created", time);
      db.getWritableDatabase().update("Checkin", values, "_id = ?", new String[] {id});
    }

    OwnTipListActivity log = TestSupport.open(OwnTipListActivity.class, "guide", "world");
    CheckinsAdapter adapter = (CheckinsAdapter) log.list.getExpandableListAdapter();
    // Two groups are expected. The later day comes first with its two check-ins, newest first, and
    // the earlier day follows with one.
    assertEquals(2, adapter.getGroupCount());
    assertEquals(2, adapter.getChildrenCount(0));
    assertEquals(mondayEvening, ((Checkin) adapter.getChild(0, 0)).getDateCreated().getTime());
    assertEquals(mondayEarly, ((Checkin) adapter.getChild(0, 1)).getDateCreated().getTime());
    assertEquals(sundayLate, ((Checkin) adapter.getChild(1, 0)).getDateCreated().getTime());
  }
}
