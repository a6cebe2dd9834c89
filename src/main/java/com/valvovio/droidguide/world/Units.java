package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts density-independent sizes to pixels and answers questions about the screen. The
 * one-argument forms use the application's resources.
 */
public final class Units {
  /**
   * Smallest screen width, in dp, from which the device counts as a tablet.
   */
  private static final int TABLET_MIN_WIDTH_DP = 600;

  private Units() {
  }

  /**
   * Pixels for the given dip value on the application's display, rounded to the nearest pixel.
   */
  public static int dip(float value) {
    return dip(App.get(), value);
  }

  public static int dip(Context context, float value) {
    // The result is rounded to whole pixels, e.g. at density 1.5, dip(1) = 1.5 px rounds to 2 and
    // dip(3) = 4.5 rounds to 5.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
        getDisplayMetrics(context)));
  }

  /**
   * Pixels for the given scaled-pixel value, which follows the user's font size setting.
   */
  public static float sp(float value) {
    // Unlike dip, this is not rounded, so text sizes keep their fraction.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getDisplayMetrics(App.get()));
  }

  public static boolean isLandscape() {
    // This uses the application's configuration, so it reflects the current orientation.
    return App.get().getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * A device counts as a tablet when its shorter screen side is at least 600 dp.
   */
  public static boolean isTablet() {
    // smallestScreenWidthDp does not change with rotation, so a tablet stays one in portrait and
    // in landscape.
    return App.get().getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
  }

  private static DisplayMetrics getDisplayMetrics(Context context) {
    return context.getResources().getDisplayMetrics();
  }
}
