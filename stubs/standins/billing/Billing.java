/*
 * Stand-in for in-app billing (the store's purchase service, an outside service). It is a plain
 * stand-in: it sells nothing and contacts nothing. Every purchase request is written to the device
 * log under the tag "Billing" and answered, on the main thread, as not paid. Pro itself never comes
 * from here: the app learns it only from the synced account properties.
 */
package standins.billing;

import android.app.Activity;
import android.util.Log;

public class Billing {
  private static final String TAG = "Billing";

  /**
   * The outcome of a purchase request, called on the main thread.
   */
  public interface Callback {
    /** A real store would report a completed payment for the product here. Never called. */
    void onPaid(String productId);

    void onUnpaid(String productId, String reason);
  }

  public static void purchase(final Activity activity, final String productId,
      final Callback callback) {
    Log.i(TAG, "stand-in, nothing bought: purchase of " + productId + " asked for by "
        + activity.getClass().getSimpleName());
    // On the main thread this answers at once, unlike a store.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        callback.onUnpaid(productId, "In-app billing is a stand-in in this build");
      }
    });
  }
}
