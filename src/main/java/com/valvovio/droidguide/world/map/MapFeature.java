package com.valvovio.droidguide.world.map;

import java.nio.charset.Charset;

/**
 * The kinds of things a vector tile draws, with their look. A tile names a feature by its
 * constant name: in text tiles the first field of a line, in binary tiles two ASCII bytes
 * (a one-letter name is padded with a space or a NUL).
 */
public enum MapFeature {
  /** Railway: the solid under-line. */
  RR(0xFF707070, 8f, 2f),
  /** Railway: the light dashes drawn over {@link #RR}. */
  RR2(0xFFF0F0F0, 5f, 1f),
  /** Land and buildings: the ground colour, filled. */
  B(0xFFF2EFE9, 0f, 0f),
  /** Water, filled. */
  W(0xFFAAD3DF, 0f, 0f);

  private static final Charset ASCII = Charset.forName("US-ASCII");

  /** ARGB colour. */
  public final int color;
  /** Stroke width in tile units at level 12; scaled with the tile's zoom. */
  public final float strokeWidth;
  /** Narrowest stroke in pixels, whatever the zoom. */
  public final float minimumStrokeWidth;

  MapFeature(int color, float strokeWidth, float minimumStrokeWidth) {
    this.color = color;
    this.strokeWidth = strokeWidth;
    this.minimumStrokeWidth = minimumStrokeWidth;
  }

  /** Lines are stroked; areas are filled. */
  public boolean isArea() {
    // A stroke width of 0 is what marks an area, so every line feature needs a nonzero width.
    return strokeWidth == 0f;
  }

  /**
   * The feature named by a binary tile's two feature bytes.
   *
   * @throws IllegalArgumentException when they name no feature.
   */
  public static MapFeature valueOf(byte[] code) {
    // Only the first two bytes name the feature; a shorter array gives a shorter name.
    String name = new String(code, 0, Math.min(code.length, 2), ASCII);
    int end = name.length();
    // Padding spaces and NULs are dropped from the end, so a one-letter name with either padding
    // finds its constant.
    while (end > 0 && (name.charAt(end - 1) == ' ' || name.charAt(end - 1) == '\0')) {
      end--;
    }
    // Enum valueOf throws IllegalArgumentException for an unknown name, including the empty name
    // left when both bytes are padding.
    return valueOf(name.substring(0, end));
  }
}
