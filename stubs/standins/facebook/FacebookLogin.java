/*
 * Stand-in for Facebook Login (an outside sign-in service). It is a plain stand-in: it never signs
 * anyone in and contacts nothing. Every sign-in request is written to the device log under the tag
 * "FacebookLogin" and answered, on the main thread, as not available.
 */
package standins.facebook;

import android.app.Activity;
import android.util.Log;

public class FacebookLogin {
  private static final String TAG = "FacebookLogin";

  /**
   * The outcome of a sign-in request; both methods are called on the main thread.
   */
  public interface Callback {
    /**
     * A real login hands over the app server's session for the Facebook account here. The
     * stand-in never calls it.
     */
    void onSignedIn(String userId, String name, String accessToken);

    void onUnavailable(String reason);
  }

  public static void logIn(final Activity activity, final Callback callback) {
    Log.i(TAG, "stand-in, nobody signed in: Facebook login asked for by "
        + activity.getClass().getSimpleName());
    // On the main thread this answers at once, unlike Facebook Login.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        callback.onUnavailable("Facebook Login is a stand-in in this build");
      }
    });
  }
}
