/*
 * Tests a push message from delivery to the screen it opens. The test registers a
 * GcmBroadcastReceiver and sends it an ordered broadcast, then takes the service intent the
 * receiver started. It runs GcmIntentService's onHandleIntent directly on that intent and reads
 * the single notification from the shadow NotificationManager. Finally it builds
 * NotificationActivity from the notification's content intent. The UserDatabase singleton is
 * cleared first so the service works on a new database.
 */
package com.valvovio.droidguide.world.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UserDatabase;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A push message becomes a notification, and tapping it opens the message's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GcmIntentServiceTest {
  @Test
  public void aPushShowsANotificationThatOpensItsScreen() throws Exception {
    // The singleton field is private and static, so reflection sets it to null before the push is
    // handled.
    Field singleton = UserDatabase.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    // loc_name feeds the notification title checked below ("Paris" gives "TravelGuide Paris").
    // body ends up as the screen's contentText extra.
    Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("loc_name", "Paris")
        .putExtra("body", "The Louvre is open late tonight")
        .putExtra("n_id", "n42");

    // Delivered as the system delivers pushes: an ordered broadcast to the receiver.
    App.get().registerReceiver(new GcmBroadcastReceiver(),
        new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
    App.get().sendOrderedBroadcast(push, null);
    // Idling the main looper delivers the broadcast, and the receiver then starts the service.
    ShadowLooper.idleMainLooper();
    Intent started = shadowOf(App.get()).getNextStartedService();
    assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
    // Building the intent service does not run its work, so onHandleIntent is called by hand on
    // the test thread.
    Robolectric.buildIntentService(GcmIntentService.class, started).create().get()
        .onHandleIntent(started);

    NotificationManager manager =
        (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> shown = shadowOf(manager).getAllNotifications();
    assertEquals(1, shown.size());
    Notification notification = shown.get(0);
    assertEquals("TravelGuide Paris",
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The PendingIntent's saved intent is what a tap would start.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

    NotificationActivity screen =
        Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
    assertNotNull(screen.findViewById(R.id.webView));
    // The message has no link, so only Close is offered.
    assertEquals(View.GONE, screen.findViewById(R.id.open).getVisibility());
    assertEquals("The Louvre is open late tonight", tap.getStringExtra("contentText"));
  }
}
