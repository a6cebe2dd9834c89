// Plain stand-in for the AppsFlyer install-attribution SDK, which no registry serves here.
// It sends nothing anywhere: it only writes the tracked event to the log.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
  public static void trackEvent(Context context, String eventName, Map<String, Object> values) {
    Log.i("AppsFlyer", "stand-in, not sent: " + eventName + " " + values);
  }
}
