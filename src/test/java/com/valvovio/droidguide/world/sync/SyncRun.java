package com.valvovio.droidguide.world.sync;

import android.content.SharedPreferences;

import com.squareup.otto.Subscribe;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.Valvovio;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: runs one sync the way the app starts it (the SynchronizeService's start command)
 * and waits for its end event; and keeps apart the local state of several devices of one user
 * (user.db, the sync clock and the session) so one test can play them in turn.
 */
public class SyncRun {
  /**
   * Set by either subscriber. It stays null until the sync posts its end event.
   */
  private Object result;

  @Subscribe
  public void onCompleted(SynchronizerCompletedEvent event) {
    result = event;
  }

  @Subscribe
  public void onFailed(SynchronizerFailedEvent event) {
    result = event;
  }

  /**
   * Starts the service as SynchronizeService.go() does and returns the
   * SynchronizerCompletedEvent or SynchronizerFailedEvent it posts.
   */
  public static Object sync() throws InterruptedException {
    SyncRun run = new SyncRun();
    // Registers before the start, so an end event posted during startCommand is not missed.
    TheBus.get().register(run);
    try {
      Robolectric.buildService(SynchronizeService.class).create().startCommand(0, 1);
      // Polls at most 200 times with 50 ms sleeps, about 10 seconds. Idling the main looper
      // delivers events posted to it.
      for (int i = 0; i < 200 && run.result == null; i++) {
        ShadowLooper.idleMainLooper();
        if (run.result == null) {
          Thread.sleep(50);
        }
      }
      if (run.result == null) {
        throw new AssertionError("The sync did not end");
      }
      return run.result;
    } finally {
      // Unregisters even when the run fails, so no stale subscriber stays on the shared bus.
      TheBus.get().unregister(run);
    }
  }

  /** Like {@link #sync()}, failing unless the sync completed. */
  public static SynchronizerCompletedEvent syncOk() throws InterruptedException {
    Object result = sync();
    if (!(result instanceof SynchronizerCompletedEvent)) {
      // sync() returns one of only two event types, so anything else here is a
      // SynchronizerFailedEvent.
      throw new AssertionError("Sync failed: " + ((SynchronizerFailedEvent) result).getException());
    }
    return (SynchronizerCompletedEvent) result;
  }

  /** Devices of one user: the local state each keeps while another one runs. */
  public static class Devices {
    private final Map<String, Long> syncClocks = new HashMap<String, Long>();
    private final Map<String, Valvovio> sessions = new HashMap<String, Valvovio>();
    private String current;

    /**
     * Puts the running device's user.db and sync clock aside and brings back those of the given
     * device (none for a device never run: a fresh install), signed in with the given session.
     */
    public void switchTo(String device, Valvovio session) {
      // On the first call there is no current device: the user.db in place becomes the given
      // device's.
      if (current != null) {
        // The database is closed before its files are renamed.
        UserDatabase.get().close();
        moveDatabase("user.db", "user.db." + current);
        // Saves the running device's sync clock under its name. 0 means it never synced.
        syncClocks.put(current, clock().getLong("previous_sync_time_timestamp", 0));
        moveDatabase("user.db." + device, "user.db");
      }
      Long clock = syncClocks.get(device);
      // Clearing wipes the whole synchronize_service preferences file, not just the clock. A
      // device never run starts at 0.
      clock().edit().clear().putLong("previous_sync_time_timestamp", clock == null ? 0 : clock)
          .commit();
      current = device;
      sessions.put(device, session);
      Authenticator.get().setValvovioUser(session);
    }

    private static SharedPreferences clock() {
      return App.get().getSharedPreferences("synchronize_service", 0);
    }

    private static void moveDatabase(String from, String to) {
      // The rollback journal, WAL and shared-memory files move with the database, so they stay
      // paired with it.
      for (String suffix : new String[] { "", "-journal", "-wal", "-shm" }) {
        File source = App.get().getDatabasePath(from + suffix);
        File target = App.get().getDatabasePath(to + suffix);
        // The target is deleted first. When the source is missing, no stale file from another
        // device stays in its place.
        target.delete();
        if (source.exists() && !source.renameTo(target)) {
          throw new IllegalStateException("Cannot move " + source + " to " + target);
        }
      }
    }
  }
}
