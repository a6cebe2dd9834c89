package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valvovio.droidguide.world.location.LocationSnippet;

import javax.annotation.Nullable;

import standins.analytics.AnalyticsTracker;

/**
 * The app's analytics: events, page views and custom variables, sent through the tracker. One
 * instance serves the whole process.
 */
public class Analytics {
  /**
   * Created on the first getInstance call, under the class lock.
   */
  private static Analytics instance;

  private final AnalyticsTracker tracker;

  private Analytics(Context context) {
    tracker = new AnalyticsTracker(getPackageShortName(context), getPackageVersion(context));
  }

  public static Analytics getInstance() {
    // App.get() is null before the application exists. The first call would then fail with a
    // NullPointerException.
    return getInstance(App.get());
  }

  public static synchronized Analytics getInstance(Context context) {
    if (instance == null) {
      // The application context, so the process-wide instance keeps no activity alive.
      instance = new Analytics(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * The last part of the app's package name, e.g. "world" for com.valvovio.droidguide.world; null
   * while the app is not running.
   */
  @Nullable
  public static String getPackageShortName() {
    Context context = App.get();
    return context == null ? null : getPackageShortName(context);
  }

  private static String getPackageShortName(Context context) {
    String packageName = context.getPackageName();
    // A name without a dot gives index -1 + 1 = 0, so the whole name is returned.
    return packageName.substring(packageName.lastIndexOf('.') + 1);
  }

  /**
   * The app's version name from its manifest; null while the app is not running or when the
   * package manager does not know it.
   */
  @Nullable
  public static String getPackageVersion() {
    Context context = App.get();
    return context == null ? null : getPackageVersion(context);
  }

  private static String getPackageVersion(Context context) {
    try {
      // Flags 0 ask only for the basic package info, which includes versionName.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("Valvovio", "Own package not found", e);
      return null;
    }
  }

  public AnalyticsTracker getTracker() {
    return tracker;
  }

  /**
   * An event without a value.
   */
  public void trackEvent(String category, String action, String label) {
    tracker.trackEvent(category, action, label, null);
  }

  public void trackEvent(String category, String action, String label, int value) {
    tracker.trackEvent(category, action, label, value);
  }

  /**
   * A map opening, as page "/map/&lt;location&gt;/&lt;focus&gt;"; either part is left out when
   * missing.
   */
  public void trackMapView(@Nullable String focusId, @Nullable LocationSnippet location) {
    // E.g. location "x1" and focus "f2" give "/map/x1/f2"; location only gives "/map/x1"; neither
    // gives "/map".
    StringBuilder page = new StringBuilder("/map");
    if (location != null) {
      page.append('/').append(location.getId());
    }
    if (focusId != null) {
      page.append('/').append(focusId);
    }
    tracker.trackPageView(page.toString());
  }

  /**
   * A screen shown, as page "/&lt;screen&gt;".
   */
  public void trackScreen(String screen) {
    tracker.trackPageView("/" + screen);
  }
}
