/*
 * Android service for a two-way sync with the server. It gathers pending local changes from nine
 * fixed SyncAdapters, posts them with the last server timestamp and applies the reply through the
 * same adapters. onStartCommand starts one Synchronizer AsyncTask at a time, and that task posts
 * started, completed or failed events on TheBus. On a 403 the task logs the user out and shows a
 * sign-in notification. Sync state lives in the "synchronize_service" preferences: the server's
 * last timestamp in seconds and a reset flag that makes the next request send 0. Static helpers
 * convert between Date and the "<key>_timestamp" seconds fields used in sync maps.
 */
package com.valvovio.droidguide.world.sync;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.DeviceSyncAdapter;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UserEventSyncAdapter;
import com.valvovio.droidguide.world.account.AccountOptionsSyncAdapter;
import com.valvovio.droidguide.world.account.UserPropertySyncAdapter;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.SignInActivity;
import com.valvovio.droidguide.world.bookmark.BookmarkSyncAdapter;
import com.valvovio.droidguide.world.citywalks.CityWalkSyncAdapter;
import com.valvovio.droidguide.world.notifications.NotificationSyncAdapter;
import com.valvovio.droidguide.world.tip.TipSyncAdapter;
import com.valvovio.droidguide.world.userpoi.UserPoisSyncAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Response;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizeService extends Service {

  private final IBinder binder = new LocalBinder();
  /**
   * Non-null while a sync runs; onPostExecute clears it so a later start can begin another.
   */
  private Synchronizer task;
  /**
   * Records whether this request sent the reset 0, so a reset set after the request was built
   * stays pending for the next sync.
   */
  private boolean resetSent;
  private static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  /**
   * The pattern has no zone suffix and formats in UTC with Locale.US; epoch 0 gives
   * "1970-01-01T00:00:00.000".
   */
  private static final FastDateFormat ISO8601_DATE_FORMAT = FastDateFormat
      .getInstance(ISO8601_PATTERN,
          TimeZone.getTimeZone("UTC"), Locale.US);

  private static final String VALVOVIO_SYNC_URL = "https://api.travelguide.example/c/-/sync";

  private void addPreviousSyncTimeToMap(Map map) {
    SharedPreferences pref = getSharedPreferences();

    // A pending reset makes this sync send 0, asking for a full sync; the flag is cleared once
    // that sync's time is saved.
    boolean hasReset = pref.getBoolean("reset_previous_sync_time", false);
    resetSent = hasReset;
    long previousSyncTimestamp;
    if (hasReset) {
      previousSyncTimestamp = 0;
    } else {
      // Also 0 when never synced, so a first sync sends the same value as a reset.
      previousSyncTimestamp = pref.getLong("previous_sync_time_timestamp", 0);
    }
    map.put("previous_sync_time_timestamp", previousSyncTimestamp);
  }

  /**
   * Stores whole seconds under key + "_timestamp", and a null date adds nothing. For example,
   * "current_time" with 90,500 ms gives current_time_timestamp=90.
   */
  public static void addTimeToMap(Map map, String key, Date date) {
    if (date != null) {
      long time = date.getTime() / DateUtils.SECOND_IN_MILLIS;
      map.put(key + "_timestamp", time);
    }
  }

  /**
   * Connectivity is checked first, so the authentication check with its sign-in message is reached
   * only when online.
   */
  public static boolean checkSyncingIsPossible(Activity activity) {
    if (!Network.checkInternetConnectivity(activity)) {
      return false;
    }
    return Authenticator.get().checkAuthenticated(activity, R.string.authenticate_to_sync);
  }

  /**
   * The stored value is in seconds, hence the conversion to milliseconds; 0 means never synced.
   */
  public static Date getLastSyncDate() {
    long time = getSharedPreferences().getLong("previous_sync_time_timestamp", 0);
    if (time == 0) {
      return null;
    }
    return new Date(time * DateUtils.SECOND_IN_MILLIS);
  }

  @Nonnull
  public static Date getTime(Object thing) {
    long ts;
    if (thing instanceof Integer) {
      ts = (Integer) thing;
    } else if (thing instanceof Long) {
      ts = (Long) thing;
    } else if (thing instanceof Double) { // Note that gson returns Double.
      ts = ((Double) thing).longValue();
    } else {
      throw new ClassCastException("Map element not int/long: " + thing);
    }
    return new Date(ts * DateUtils.SECOND_IN_MILLIS);
  }

  @Nonnull
  public static Date getTimeFromJson(JSONObject object, String key) throws JSONException {
    return getTime(object.get(key + "_timestamp"));
  }

  @Nonnull
  public static Date getTimeFromMap(Map map, String key) {
    String timestampKey = key + "_timestamp";
    Object thing = map.get(timestampKey);
    if (thing == null) {
      throw new NullPointerException("Map missing element: " + timestampKey);
    }
    return getTime(thing);
  }

  /**
   * Offline, no start is requested; onStartCommand ignores starts while a sync is running.
   */
  public static void go() {
    if (Network.hasInternetConnectivity()) {
      Context context = App.get();
      context.startService(new Intent(context, SynchronizeService.class));
    }
  }

  /**
   * The service is stopped before the flag is set, and the next request built after this sends 0.
   */
  public static void resetLastSyncTime() {
    stop();
    getSharedPreferences().edit().putBoolean("reset_previous_sync_time", true).commit();
  }

  /**
   * Takes the server's seconds timestamp and clears the reset flag only if this sync sent it, both
   * in one commit.
   */
  private void saveLastSyncTime(Number number) {
    SharedPreferences.Editor editor = getSharedPreferences()
        .edit()
        .putLong("previous_sync_time_timestamp", number.longValue());
    if (resetSent) {
      editor.remove("reset_previous_sync_time");
    }
    editor.commit();
  }

  private static SharedPreferences getSharedPreferences() {
    return App.get().getSharedPreferences("synchronize_service", Context.MODE_PRIVATE);
  }

  public static void stop() {
    Context context = App.get();
    // True only when the service was running; it is just logged.
    boolean hasBeenStopped = context.stopService(new Intent(context, SynchronizeService.class));
    Log.d("TravelGuide", "Stopped SynchronizeService: " + hasBeenStopped);
  }

  public static String toIso8601(Date date) {
    return date == null ? null : ISO8601_DATE_FORMAT.format(date);
  }

  /**
   * Binding is asynchronous, so getService returns null until onServiceConnected runs and again
   * after a disconnect; unbinding is left to the caller.
   */
  public static ServiceConnectionWithService getServiceConnection(Context context) {
    ServiceConnectionWithService conn = new ServiceConnectionWithService() {
      private SynchronizeService service = null;

      @Nullable
      public SynchronizeService getService() {
        return service;
      }

      public void onServiceConnected(ComponentName className, IBinder binder) {
        this.service = ((SynchronizeService.LocalBinder) binder)
            .getService();
      }

      public void onServiceDisconnected(ComponentName className) {
        this.service = null;
      }
    };
    context.bindService(new Intent(context,
        SynchronizeService.class), conn, Context.BIND_AUTO_CREATE);
    return conn;
  }

  /**
   * Overridable hook that sets which adapters a sync uses.
   */
  protected Synchronizer createSynchronizer(SyncAdapter... adapters) {
    return new Synchronizer(adapters);
  }

  public IBinder onBind(Intent intent) {
    return binder;
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    // Repeated starts during a sync do nothing; START_NOT_STICKY keeps the system from recreating
    // the service after killing it.
    if (task == null) {
      // Changes are sent and replies applied in this adapter order.
      task = createSynchronizer(new DeviceSyncAdapter(),
          new BookmarkSyncAdapter(),
          new UserPropertySyncAdapter(),
          new TipSyncAdapter(),
          new AccountOptionsSyncAdapter(),
          new UserEventSyncAdapter(),
          new NotificationSyncAdapter(),
          new UserPoisSyncAdapter(),
          new CityWalkSyncAdapter());
      task.execute();
    }
    return START_NOT_STICKY;
  }

  protected class Synchronizer extends AsyncTask<Void, Void, Boolean> {
    private SyncAdapter[] syncAdapters;
    /**
     * Set in doInBackground and read in onPostExecute; null means no error was recorded.
     */
    private Throwable exception;

    public Synchronizer(SyncAdapter[] adapters) {
      syncAdapters = adapters;
    }

    /**
     * Types with nothing pending are left out. An adapter with two pending entities maps its type
     * name to a list of two sync maps.
     */
    private Map<String, Object> getChanges() {
      Map<String, Object> changes = Maps.newHashMap();
      for (SyncAdapter syncAdapter : syncAdapters) {
        String typeName = syncAdapter.getType();
        List<Map<String, Object>> syncables = Lists.newArrayList();
        Collection<Synchronizable> entities = syncAdapter.getSyncablesNeedingSync();
        for (Synchronizable entity : entities) {
          syncables.add(entity.getJsonSyncData());
        }
        if (!syncables.isEmpty()) {
          changes.put(typeName, syncables);
        }
      }
      return changes;
    }

    protected Boolean doInBackground(Void... voids) {
      // Offline returns false with no exception, so a completed event with false is posted instead
      // of a failure.
      if (!Network.hasInternetConnectivity()) {
        return false;
      }
      Authenticator auth = Authenticator.get();
      try {
        // True only when the server's reply applied at least one update.
        return sync(auth) > 0;
      } catch (IOException | ParseException | JsonSyntaxException | OutOfMemoryError e) {
        exception = e;
      } catch (AuthenticationException e) {
        // Logs out before the failure event and notification in onPostExecute.
        auth.logout();
        exception = e;
      }
      Log.e("TravelGuide", "Failed sync", exception);
      return false;
    }

    protected void onPostExecute(Boolean stuffHasChanged) {
      if (exception != null) {
        TheBus.get().post(new SynchronizerFailedEvent(exception));
        // Tapping opens SignInActivity, and the fixed notification id replaces any earlier
        // auth-failure notice.
        if (exception instanceof AuthenticationException) {
          Notification notification = new NotificationCompat.Builder(getApplicationContext())
              .setSmallIcon(R.drawable.notification_valvovio_small)
              .setContentTitle(getString(R.string.authentication_failed))
              .setContentText(getString(R.string.tap_to_sign_in_again))
              .setContentIntent(PendingIntent.getActivity(getApplicationContext(),
                  0,
                  new Intent(getApplicationContext(), SignInActivity.class),
                  PendingIntent.FLAG_UPDATE_CURRENT))
              .build();
          ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
              SignInActivity.AUTHENTICATION_FAILURE_NOTIFICATION_ID, notification);
        }
      } else {
        TheBus.get().post(new SynchronizerCompletedEvent(stuffHasChanged));
      }
      task = null;  // To allow a new task to be started when the Synchronizer service gets started.
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Posted on the main thread before any background work starts.
      TheBus.get().post(new SynchronizerStartedEvent());
    }

    private int sync(Authenticator auth)
        throws IOException, ParseException, AuthenticationException {
      // Order matters: addPreviousSyncTimeToMap also sets resetSent, which the later
      // saveLastSyncTime reads.
      Map<String, Object> map = getChanges();
      addPreviousSyncTimeToMap(map);
      addTimeToMap(map, "current_time", new Date());
      // serializeNulls keeps null fields of entity maps in the request body.
      String json = new GsonBuilder().serializeNulls().create().toJson(map);
      Response response = Network.makeAuthenticatedRequest(VALVOVIO_SYNC_URL, json);
      int statusCode = response.code();
      if (statusCode == 403) {
        throw new AuthenticationException();
      } else if (!response.isSuccessful()) {
        // For example, a 404 fails with "Not Found (404)"; the body is read and closed only on
        // success.
        throw new IOException(response.message() + " (" + statusCode + ")");
      }
      String responseContent = Network.getResponseAndClose(response);
      Log.d("TravelGuide", "Received from TravelGuide server: " + responseContent);
      return processResponse(responseContent);
    }

    protected int processResponse(String data) throws IOException, ParseException,
        JsonSyntaxException {
      // Gson parses numbers as Double, and empty input parses to null, which is reported as a
      // ParseException.
      Map parsedData = new Gson().fromJson(data, Map.class);
      if (parsedData == null) {
        throw new ParseException("null", -1);
      }
      // Updates are applied before the sync time is saved, so if saving updates throws, the next
      // sync asks again from the same point.
      int nChanges = saveUpdates(parsedData);
      Number currentServerTime = (Number) parsedData.get("current_time_timestamp");
      saveLastSyncTime(currentServerTime);
      return nChanges;
    }

    /**
     * For each adapter in order, applies its type's list from the response and sums update's
     * return values. A null element aborts the remaining adapters, though earlier ones stay
     * applied. onSyncEnd runs for each adapter reached, even without data.
     */
    protected int saveUpdates(Map response) throws ParseException, IOException {
      int numUpdates = 0;

      for (SyncAdapter syncAdapter : syncAdapters) {
        Object data = response.get(syncAdapter.getType());
        if (data != null) {
          List list = (List) data;
          for (Object object : list) {
            if (object == null) {
              throw new ParseException("Got null element in the list", -1);
            }
            numUpdates += syncAdapter.update((Map) object);
          }
        }
        syncAdapter.onSyncEnd();
      }
      return numUpdates;
    }
  }

  /**
   * Local binding hands clients the service object itself.
   */
  public class LocalBinder extends Binder {
    public SynchronizeService getService() {
      return SynchronizeService.this;
    }
  }

  /**
   * A ServiceConnection that also exposes the bound service.
   */
  public interface ServiceConnectionWithService extends ServiceConnection {
    SynchronizeService getService();
  }
}
