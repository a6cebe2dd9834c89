/*
 * Registers the device for cloud push messages and turns each delivered push into a system
 * notification. registerInBackground does nothing once a registration id is stored in the
 * "settings" preferences, and it also stops when Play Services is unavailable. Otherwise it
 * retries registration on a background task, stores the id, and starts a sync so the id can reach
 * the server. onHandleIntent takes delivered messages, builds a notification whose tap opens
 * NotificationActivity with the message fields as extras, and logs a receive event.
 * getRegistrationId is the shared read of the stored id that the sync classes use.
 */
package com.valvovio.droidguide.world.notifications;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import android.os.AsyncTask;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.sync.SynchronizeService;

/**
 * Implementation of the Google Cloud Messaging service.
 */
public class GcmIntentService extends IntentService {

  private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  public GcmIntentService() {
    super("GcmIntentService");
  }

  /**
   * Returns true only for ConnectionResult.SUCCESS. Any other code is logged with its readable
   * error string and reported as false, so registerInBackground gives up without trying to
   * register.
   */
  private static boolean checkPlayServices(Activity context) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    if (resultCode == ConnectionResult.SUCCESS) {
      return true;
    } else {
      Log.w("TravelGuide", "This device is not supported by GooglePlayServices. "
          + GooglePlayServicesUtil.getErrorString(resultCode));
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
      }
      return false;
    }
  }

  /**
   * Reads the id saved by storeRegistrationId. Null means registration has not succeeded yet:
   * registerInBackground treats that as needing registration, and NotificationSyncAdapter as
   * nothing to send.
   */
  public static String getRegistrationId() {
    SharedPreferences prefs = getSettingsSharedPreferences();
    return prefs.getString("registration_id", null);
  }

  /**
   * Private preferences file named "settings", opened through the application context, so every
   * component reads and writes the same store.
   */
  public static SharedPreferences getSettingsSharedPreferences() {
    return App.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /**
   * The stored-id check comes first, so an already registered device returns before Play Services
   * is queried. The activity is used only for that availability check; registration itself uses
   * the application context.
   */
  public static void registerInBackground(final Activity activity) {
    if (getRegistrationId() != null) {
      return;
    }
    if (!checkPlayServices(activity)) {
      return;
    }
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        // Retry with exponential backoff.
        for (int retry = 0; retry < 10; retry++) {
          try {
            Log.i("TravelGuide", "Trying to get a GCM registration ID");
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(App.get());
            String regId = gcm.register(SENDER_ID);
            // The id is persisted before returning true, so the sync started in onPostExecute
            // already finds it in preferences.
            storeRegistrationId(regId);
            return true;
          } catch (Exception e) {
            long waitTimeSeconds = (long) Math.pow(2, retry);
            Log.e("TravelGuide", String.format("GCM registration failed. Retrying in: %ds", waitTimeSeconds), e);
            long waitTimeMillis = 1000 * waitTimeSeconds;
            try {
              Thread.sleep(waitTimeMillis);
            } catch (InterruptedException e1) {
              return false;
            }
          }
        }
        return false;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread after doInBackground. Only a successful
        // registration triggers a sync.
        if (success) {
          SynchronizeService.go(); // The GCM registration ID needs to be synchronized.
        }
      }
    }.execute();
  }

  /**
   * Show a notification.
   */
  private static void showNotification(String title, String ticker, String url, String slimLocationId,
      String notificationId) {
    Context context = App.get();
    Intent intent = new Intent(context, NotificationActivity.class);
    intent.putExtra("ticker", ticker);
    intent.putExtra("title", title);
    intent.putExtra("contentText", ticker);
    intent.putExtra("url", url);
    intent.putExtra("location", slimLocationId);
    intent.putExtra("notification_id", notificationId);
    // FLAG_CANCEL_CURRENT cancels any existing pending intent with the same request code and
    // intent, so a tap delivers the extras set here.
    PendingIntent contentIntent =
        PendingIntent.getActivity(context, App.generateRequestId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    // The message body fills the ticker, the collapsed text line and the expanded big-text view.
    // Auto-cancel removes the notification once it is tapped.
    android.app.Notification notification = new NotificationCompat.Builder(context)
        .setContentIntent(contentIntent)
        .setSmallIcon(R.drawable.notification_valvovio_small)
        .setTicker(ticker)
        .setAutoCancel(true)
        .setContentTitle(title)
        .setContentText(ticker)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
        .build();
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .notify(App.getVolatileNotificationId(), notification);
  }

  /**
   * Logs a "register" user event, then writes the id with commit(), which blocks until the write
   * is done. Here it runs on the background thread of registerInBackground.
   */
  private static void storeRegistrationId(String regId) {
    UserEvent.addUserEvent("APN", "register", (String) null, null);
    getSettingsSharedPreferences().edit().putString("registration_id", regId).commit();
    Log.i("TravelGuide", "GooglePlayServices id stored");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    assert extras != null;
    GoogleCloudMessaging cloudMessaging = GoogleCloudMessaging.getInstance(this);
    final String messageType = cloudMessaging.getMessageType(intent);
    // Only non-empty intents whose message type is "gcm" produce a notification; any other intent
    // goes straight to completion.
    if (!extras.isEmpty() && "gcm".equals(messageType)) {
      // For example, loc_name "Paris" gives the title "TravelGuide Paris"; without loc_name the
      // title is just "TravelGuide".
      String title = "TravelGuide";
      if (intent.hasExtra("loc_name")) {
        title += " " + intent.getStringExtra("loc_name");
      }
      String slimLocationId = intent.getStringExtra("loc_id");
      String ticker = intent.getStringExtra("body");
      String notificationId = intent.getStringExtra("n_id");
      showNotification(title, ticker, intent.getStringExtra("url"), slimLocationId, notificationId);
      UserEvent.addUserEvent("APN", "receive", (String) null, null);
    }
    // Reached for every intent, handled or not, so the wakeful start that delivered it is always
    // completed.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }
}
