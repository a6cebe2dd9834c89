/*
 * Stand-in for the analytics tracker (the app's comments name Google Analytics). It is a plain
 * stand-in: it records nothing remotely. Every hit is written to the device log under the tag
 * "Analytics", together with the custom variables set so far, the way the real tracker would attach
 * them to the hits it sends.
 */
package standins.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AnalyticsTracker {
  private static final String TAG = "Analytics";

  private final String appName;
  private final String appVersion;
  private final Map<Integer, String> customVars = new TreeMap<Integer, String>();

  public AnalyticsTracker(String appName, String appVersion) {
    this.appName = appName;
    this.appVersion = appVersion;
  }

  /**
   * Sets the custom variable in the given slot; later hits carry it as "name=value".
   */
  public synchronized void setCustomVar(int index, String name, String value) {
    customVars.put(index, name + "=" + value);
  }

  public void trackEvent(String category, String action, String label, Integer value) {
    log("event " + category + "/" + action + "/" + label + (value == null ? "" : "/" + value));
  }

  public void trackPageView(String page) {
    log("pageview " + page);
  }

  private synchronized void log(String hit) {
    Log.d(TAG, appName + " " + appVersion + ": " + hit + (customVars.isEmpty() ? "" : " " + customVars.values()));
  }
}
