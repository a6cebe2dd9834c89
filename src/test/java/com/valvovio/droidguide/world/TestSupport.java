package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginService;
import com.valvovio.droidguide.world.authentication.Valvovio;
import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.FormBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standins.server.GuideServer;

/**
 * Test support: a guide home in a test folder, the stand-in server, opening screens and waiting
 * for background work.
 */
public final class TestSupport {
  /**
   * Saved by useGuide or useWorldGuide and put back by restoreHome. There is only one slot, so
   * each use must be paired with restoreHome before the next one, or the first saved values are
   * overwritten.
   */
  private static Object oldBaseDir;
  private static Object oldManifest;

  private TestSupport() {}

  /**
   * Sets the named static AtomicReference of LocationStoreInstaller and returns the value it held
   * before, so the caller can put that value back.
   */
  private static Object swap(String field, Object value) {
    return ReflectionHelpers.<AtomicReference<Object>>getStaticField(
        LocationStoreInstaller.class, field).getAndSet(value);
  }

  /**
   * Makes the folder the app's home, with a guide made by the statements as bundled guide,
   * installed: its manifest lies next to its database, as the installer leaves it.
   */
  public static void useGuide(File folder, String guide, String... sql) throws Exception {
    // The home is swapped first, so the guide folder asked for below is looked up under the new
    // home.
    oldBaseDir = swap("baseDir", folder);
    // For guide "mini" this gives
    // {"id":"mini","name":"mini","path":"mini","timestamp":1500000000}. The guide name is pasted
    // in as it is, so it must contain no quote or backslash.
    String manifest = "{\"id\":\"" + guide + "\",\"name\":\"" + guide + "\",\"path\":\""
        + guide + "\",\"timestamp\":1500000000}";
    // The same text is parsed here and written below, so the bundled manifest and the stored one
    // always agree.
    oldManifest = swap("bundledGuide", GuideManifest.fromJson(manifest));
    Files.asCharSink(new File(LocationStoreInstaller.getGuideDir(guide), "manifest.json"),
        Charsets.UTF_8).write(manifest);
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
        LocationStoreInstaller.getDatabaseFile(LocationStoreInstaller.getGuideDir(guide)), null);
    // Statements run one at a time, in the order given. If one fails, the exception leaves
    // useGuide.
    for (String statement : sql) {
      db.execSQL(statement);
    }
    db.close();
  }

  /** Makes the empty folder the app's home, with the world guide of the assets as bundled guide. */
  public static void useWorldGuide(File folder) {
    oldBaseDir = swap("baseDir", folder);
    // Cleared so that a guide set by an earlier useGuide does not stay the bundled one.
    oldManifest = swap("bundledGuide", null);
    // Drops any world store cached from an earlier home.
    LocationStore.resetStore(LocationStore.WORLD_GUIDE_ID);
  }

  /** Installs the bundled guide and the map assets and drops the cached store. */
  public static void installWorldGuide() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    LocationStoreInstaller.installMapAssets();
    // Reset after installing, so the next use opens the new files instead of a store cached
    // before.
    LocationStore.resetStore(LocationStore.WORLD_GUIDE_ID);
  }

  /** Gives back the home and bundled guide that useGuide or useWorldGuide replaced. */
  public static void restoreHome(String guide) {
    // Dropped while the test home is still current, so no later test reuses this store.
    LocationStore.resetStore(guide);
    // Put back in the reverse order of useGuide.
    swap("bundledGuide", oldManifest);
    swap("baseDir", oldBaseDir);
  }

  /** Starts the stand-in server on the data folder and points the app at it. */
  public static GuideServer startServer(File data) throws Exception {
    // Port 0 asks for any free port, so the URL is read back from the server.
    GuideServer server = GuideServer.start(0, data);
    // A system property holds for the whole JVM until stopServer clears it.
    System.setProperty("droidguide.server", server.getUrl());
    return server;
  }

  /** Points the app back at its own servers (signing out if asked) and stops the stand-in. */
  public static void stopServer(GuideServer server, boolean logOut) {
    System.clearProperty("droidguide.server");
    if (logOut) {
      Authenticator.get().logout();
    }
    server.stop();
  }

  /** Registers on the server and gives the account a password through the reset form. */
  public static Valvovio signUp(String email, String name, String password) throws Exception {
    Valvovio user = LoginService.signup(email, name);
    // Here the password is set through the reset form. This call must succeed before the account
    // can sign in.
    Response reset = Network.makeRequest("http://www.guideapp.example/user/resetpassword/",
        new FormBody.Builder().add("email", email).add("password", password).build(), false);
    assertEquals(200, reset.code());
    // Closing the response releases its connection.
    reset.close();
    return user;
  }

  /** Opens the screen with the given string extras, given as name, value, name, value... */
  public static <T extends Activity> T open(Class<T> screen, String... extras) {
    Intent intent = new Intent(App.get(), screen);
    // Extras must come in name/value pairs. An odd count throws on the last name, and no extras
    // gives a plain intent.
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    // setup() takes the screen through create, start and resume to visible.
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  /** Runs the main looper until the condition holds or the time is up; tells which. */
  public static boolean idleUntil(long millis, Callable<Boolean> condition) throws Exception {
    // The condition is checked after each idle, so it is checked at least once even when millis is
    // 0. The check runs every 20 ms.
    for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
      ShadowLooper.idleMainLooper();
      if (condition.call()) {
        return true;
      }
      // The check comes after the condition, so a condition that holds at the deadline still
      // counts as true.
      if (System.currentTimeMillis() > end) {
        return false;
      }
    }
  }

  /** Runs the main looper until the condition holds, failing after 20 seconds. */
  public static void await(Callable<Boolean> condition) throws Exception {
    if (!idleUntil(20000, condition)) {
      throw new AssertionError("timed out");
    }
  }
}
