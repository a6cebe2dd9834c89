// Plain stand-in for Google Play services (not served here). It reports the services as
// available, so that the app's push registration runs against the GoogleCloudMessaging stand-in.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
  public static int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }

  public static String getErrorString(int resultCode) {
    // Any nonzero code reads SERVICE_MISSING, unlike Play services.
    return resultCode == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_MISSING";
  }

  public static boolean isUserRecoverableError(int resultCode) {
    return false;
  }
}
