/*
 * Draws a map scale bar: a metric bracket below a horizontal line and a miles/feet bracket above
 * it, each labelled. When the map bounds change, the view picks, from each fixed table, the
 * largest round distance narrower than the width allowed by onMeasure, then redraws. setBounds
 * must run first, because converting a distance to pixels reads the bounds field. Either bracket
 * is left out when no table entry fits, and nothing is drawn when neither does.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valvovio.droidguide.world.Units;

public class Scale extends View implements MapBounds.Listener {
  private static final int COLOR = 0xff000000;
  private static final int MAX_WIDTH_DIP = 150;
  private static final int SHADOW_COLOR = 0xffffffff;
  private static final float TEXT_SIZE_DIP = 14f;

  public MapBounds bounds;
  private int maxWidthPixels;
  private Distance metricDistance;
  private Distance nonMetricDistance;

  /**
   * Candidates run from longest to shortest. getDistance returns the first one that fits, so this
   * order makes it pick the longest bar that fits.
   */
  private final Distance[] metricDistancesPerZoomLevel = new Distance[]{
      new Distance(this, 2000, Unit.KM),
      new Distance(this, 1000, Unit.KM),
      new Distance(this, 500, Unit.KM),
      new Distance(this, 200, Unit.KM),
      new Distance(this, 100, Unit.KM),
      new Distance(this, 50, Unit.KM),
      new Distance(this, 20, Unit.KM),
      new Distance(this, 10, Unit.KM),
      new Distance(this, 5, Unit.KM),
      new Distance(this, 2, Unit.KM),
      new Distance(this, 1, Unit.KM),
      new Distance(this, 500, Unit.M),
      new Distance(this, 200, Unit.M),
      new Distance(this, 100, Unit.M),
      new Distance(this, 50, Unit.M),
      new Distance(this, 20, Unit.M),
      new Distance(this, 10, Unit.M),
      new Distance(this, 5, Unit.M)
  };
  /**
   * Imperial candidates, also from longest to shortest: miles down to 1 mi, then feet from 2000
   * ft.
   */
  private final Distance[] feetDistancesPerZoomLevel = new Distance[]{
      new Distance(this, 1000, Unit.MI),
      new Distance(this, 500, Unit.MI),
      new Distance(this, 200, Unit.MI),
      new Distance(this, 100, Unit.MI),
      new Distance(this, 50, Unit.MI),
      new Distance(this, 20, Unit.MI),
      new Distance(this, 10, Unit.MI),
      new Distance(this, 5, Unit.MI),
      new Distance(this, 2, Unit.MI),
      new Distance(this, 1, Unit.MI),
      new Distance(this, 2000, Unit.FT),
      new Distance(this, 1000, Unit.FT),
      new Distance(this, 500, Unit.FT),
      new Distance(this, 200, Unit.FT),
      new Distance(this, 100, Unit.FT),
      new Distance(this, 50, Unit.FT),
      new Distance(this, 20, Unit.FT)
  };

  private final Paint linePaint = new Paint();
  private final Paint linePaintContour;
  private final Paint textPaint;
  private final Paint textPaintContour;

  /**
   * Padding to the left of the bar, px.
   */
  private int leftMargin;
  /**
   * Spacing between the bar and the text, px.
   */
  private int textMargin;
  /**
   * Height of the text, px.
   */
  private int textHeight;

  public Scale(Context context) {
    this(context, null);
  }

  public Scale(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public Scale(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setColor(COLOR);
    linePaint.setStrokeWidth(Units.dip(2));
    linePaint.setStrokeCap(Paint.Cap.SQUARE);
    linePaintContour = new Paint(linePaint);
    linePaintContour.setColor(SHADOW_COLOR);
    // The white contour is drawn under the black line and is 2 px wider, so a light halo outlines
    // the bar on any map background.
    linePaintContour.setStrokeWidth(linePaint.getStrokeWidth() + 2);
    textPaint = new Paint();
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(COLOR);
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(Units.dip(TEXT_SIZE_DIP));
    textPaintContour = new Paint(textPaint);
    textPaintContour.setColor(SHADOW_COLOR);
    textPaintContour.setStyle(Paint.Style.STROKE);
    textPaintContour.setStrokeWidth(Units.dip(1));
    leftMargin = Units.dip(8);
    textMargin = Units.dip(4);

    Rect textBounds = new Rect();
    // Measures a sample label once. Its height sets both the end tick length and the baseline of
    // the lower label.
    textPaint.getTextBounds("59ft", 0, 4, textBounds);
    textHeight = textBounds.height();
  }

  private void drawText(Canvas canvas, String text, int y) {
    canvas.drawText(text, textMargin, y, textPaintContour);
    canvas.drawText(text, textMargin, y, textPaint);
  }

  /**
   * Scans in table order and returns the first entry strictly narrower than maxWidthPixels. If 2
   * km is 240 px, 1 km is 120 px and the limit is 134, it skips 2 km and returns 1 km. It returns
   * null when nothing fits, including when the limit is zero or less before measuring.
   */
  private Distance getDistance(Distance[] distancesPerZoomLevel) {
    for (Distance distance : distancesPerZoomLevel) {
      if (distance.getValueInPixels() < maxWidthPixels) {
        return distance;
      }
    }
    return null;
  }

  @Override
  public void onBoundsUpdated(MapBounds bounds) {
    metricDistance = getDistance(metricDistancesPerZoomLevel);
    nonMetricDistance = getDistance(feetDistancesPerZoomLevel);
    // Schedules onDraw with the newly chosen distances.
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (metricDistance == null && nonMetricDistance == null) {
      return;
    }
    // Moves the origin to the left margin at mid-height. The imperial bracket uses negative y
    // (above) and the metric bracket uses positive y (below).
    canvas.translate(leftMargin, getHeight() / 2);
    // Tick length: the text gap plus half the text height.
    int offset = textMargin + textHeight / 2;

    Path bar = new Path();
    if (nonMetricDistance != null) {
      // Imperial bracket: from the top of the left tick down to the bar, across, then up the right
      // tick.
      bar.moveTo(0, -offset);
      bar.lineTo(0, 0);
      float length = nonMetricDistance.getValueInPixels();
      bar.lineTo(length, 0);
      bar.lineTo(length, -offset);
    }
    if (metricDistance != null) {
      bar.moveTo(0, offset);
      bar.lineTo(0, 0);
      float length = metricDistance.getValueInPixels();
      bar.lineTo(length, 0);
      bar.lineTo(length, offset);
    }

    // The contour is drawn first so the black line lands on top of its halo.
    canvas.drawPath(bar, linePaintContour);
    canvas.drawPath(bar, linePaint);

    if (nonMetricDistance != null) {
      // Baseline just above the bar, so the imperial label sits above it. x is textMargin in the
      // translated space.
      drawText(canvas, nonMetricDistance.getRepresentation(), -textMargin);
    }
    if (metricDistance != null) {
      // Baseline one text height below the bar, so the metric label hangs beneath it.
      drawText(canvas, metricDistance.getRepresentation(), textMargin + textHeight - 1);
    }
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Caps the bar at 150 dip or the offered width, whichever is smaller, then subtracts the
    // margin on both sides. If Units.dip(150) is 300 and leftMargin is 16, a 400 px spec gives 300
    // - 32 = 268.
    maxWidthPixels = Math.min(Units.dip(MAX_WIDTH_DIP), MeasureSpec.getSize(widthMeasureSpec)) - leftMargin * 2;
  }

  /**
   * Registers this view so each bounds change reselects the distances. Scale needs bounds before
   * any update arrives.
   */
  public void setBounds(MapBounds bounds) {
    this.bounds = bounds;
    bounds.addListener(this);
  }
}
