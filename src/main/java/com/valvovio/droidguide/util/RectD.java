package com.valvovio.droidguide.util;

import android.location.Location;

/**
 * A rectangle in double precision, laid out as {@link android.graphics.RectF}: x grows from
 * {@link #left} to {@link #right} and y from {@link #top} to {@link #bottom}, so {@code top} holds
 * the smaller y. For geographic boxes x is the longitude and y the latitude, which makes
 * {@code top} the southern edge.
 */
public class RectD {
  public double left;
  public double top;
  public double right;
  /**
   * The fields are public and mutable; nothing here keeps left below right or top below bottom.
   */
  public double bottom;

  /** An empty rectangle at 0, 0; it contains no point. */
  public RectD() {
  }

  /**
   * @param left the smallest x (western longitude)
   * @param top the smallest y (southern latitude)
   * @param right the largest x (eastern longitude)
   * @param bottom the largest y (northern latitude)
   */
  public RectD(double left, double top, double right, double bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * Whether the point lies inside, with the left and top edges included and the right and bottom
   * edges excluded, as in {@link android.graphics.RectF#contains(float, float)}. An empty
   * rectangle contains nothing.
   */
  public boolean contains(double x, double y) {
    // An empty or inverted box contains nothing. A box across the 180th meridian, such as left 170
    // and right -170, is inverted, so it contains no point at all.
    return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
  }

  /** Whether the location lies inside, taking its longitude as x; false for null. */
  public boolean contains(Location location) {
    // The longitude goes in as x and the latitude as y, matching the field layout.
    return location != null && contains(location.getLongitude(), location.getLatitude());
  }
}
