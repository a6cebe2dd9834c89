// Plain stand-in for Google Cloud Messaging (push; not served here). No message ever reaches
// Google: registration hands out an id made on this device and kept for the install, and a
// message is any broadcast with GCM's receive action (as a test or adb can send).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleCloudMessaging {
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";
  private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  private final Context context;

  private GoogleCloudMessaging(Context context) {
    this.context = context.getApplicationContext();
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging(context);
  }

  public String register(String... senderIds) {
    SharedPreferences prefs = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
    String id = prefs.getString("id", null);
    if (id == null) {
      id = "standin-" + UUID.randomUUID();
      prefs.edit().putString("id", id).commit();
    }
    return id;
  }

  /**
   * The message_type extra is ignored, which GCM returns as given (send_error, deleted_messages).
   */
  public String getMessageType(Intent intent) {
    return RECEIVE.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
  }
}
