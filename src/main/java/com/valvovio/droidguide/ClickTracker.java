package com.valvovio.droidguide;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.offer.Offer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures how a user takes up an offer shown on a screen. A "long click" is a visit that shows
 * real interest: the screen stayed open for the given number of seconds, or the user acted on the
 * offer (opened its place or claimed it) before that. A claim is counted on its own. Each is
 * recorded at most once per screen, as a user event (sent to the server with the next sync, with
 * the offer id and the seconds since the screen opened) and to analytics.
 */
public class ClickTracker {
  private final Activity activity;
  private final Offer offer;
  private final long startMillis;
  /**
   * The timer runs on the main thread. The flags are not synchronized, so onClaim and onLongClick
   * must be called on the main thread too.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean longClickRecorded = false;
  private boolean claimRecorded = false;

  private final Runnable longVisit = new Runnable() {
    @Override
    public void run() {
      // A screen that was closed before the time ran out doesn't count.
      if (!activity.isFinishing()) {
        onLongClick();
      }
    }
  };

  public ClickTracker(Activity activity, Offer offer, double secs) {
    this.activity = activity;
    this.offer = offer;
    this.startMillis = SystemClock.elapsedRealtime();
    // For example, 2.5 seconds waits 2500 ms.
    handler.postDelayed(longVisit, (long) (secs * 1000));
  }

  private void record(String action) {
    // elapsedRealtime is not affected by clock changes; whole seconds are rounded down, so 2999 ms
    // counts as 2.
    long seconds = (SystemClock.elapsedRealtime() - startMillis) / 1000;
    JSONObject json = new JSONObject();
    try {
      json.put("offer_id", offer.getId());
      json.put("seconds", seconds);
    } catch (JSONException e) {
      Log.e("Valvovio", "Offer event not recorded", e);
      return;
    }
    UserEvent.addUserEvent("offer", action, offer.getParentId(), json);
    Analytics.getInstance().trackEvent("Offers", action, offer.getId(), (int) seconds);
  }

  /**
   * Records the claim of the offer, once.
   */
  public void onClaim() {
    if (!claimRecorded) {
      claimRecorded = true;
      record("claim");
    }
  }

  /**
   * Records the visit as a long click, once; called by the screen when the user acts on the offer,
   * and by the tracker itself when the time has passed.
   */
  public void onLongClick() {
    // Drops the pending timer after an early act, so the handler no longer holds this tracker and
    // its activity.
    handler.removeCallbacks(longVisit);
    if (!longClickRecorded) {
      longClickRecorded = true;
      record("long_click");
    }
  }
}
