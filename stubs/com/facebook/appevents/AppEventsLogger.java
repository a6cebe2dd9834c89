// Plain stand-in for Facebook's app-events logger (an outside ad and sign-in service).
// It sends nothing anywhere: it only writes the logged purchase to the log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
  public static AppEventsLogger newLogger(Context context) {
    return new AppEventsLogger();
  }

  public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
    Log.i("AppEventsLogger", "stand-in, not sent: purchase " + amount + " " + currency + " "
        + parameters);
  }
}
