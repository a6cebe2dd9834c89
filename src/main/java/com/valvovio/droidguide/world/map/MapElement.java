package com.valvovio.droidguide.world.map;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * One shape of a vector tile: a feature, an optional label and a path in the tile's coordinate
 * space, built point by point from its start.
 */
public class MapElement {
  private final MapFeature mapFeature;
  private final String label;
  private final Path path = new Path();
  private final Rect boundingRect;
  /**
   * Cached outline length, where -1 means not measured yet. Every change to the path resets it, so
   * the next getPathLength() measures again.
   */
  private float pathLength = -1;

  public MapElement(MapFeature mapFeature, String label, Point start) {
    this.mapFeature = mapFeature;
    this.label = label;
    path.moveTo(start.x, start.y);
    // Starts as the empty box at the start point. The union() in lineTo grows it to cover every
    // point.
    boundingRect = new Rect(start.x, start.y, start.x, start.y);
  }

  public void lineTo(int x, int y) {
    path.lineTo(x, y);
    boundingRect.union(x, y);
    pathLength = -1;
  }

  public void closePath() {
    path.close();
    pathLength = -1;
  }

  public String getLabel() {
    return label;
  }

  /** Areas (water, land) are polygons; their label goes across the bounding box. */
  public boolean isPolygon() {
    return mapFeature.isArea();
  }

  /** Lines are stroked, polygons filled. */
  public boolean shouldStroke() {
    return !mapFeature.isArea();
  }

  public Rect getBoundingRect() {
    // A copy, so callers cannot change the element's box.
    return new Rect(boundingRect);
  }

  /** Length of the path's outline, in tile units. */
  public float getPathLength() {
    // Measured once, then reused until lineTo or closePath resets the cache.
    if (pathLength < 0) {
      PathMeasure measure = new PathMeasure(path, false);
      float length = 0;
      // PathMeasure starts on the first contour and nextContour() moves on, so the length of every
      // contour is summed, not only the first.
      do {
        length += measure.getLength();
      } while (measure.nextContour());
      pathLength = length;
    }
    return pathLength;
  }

  public Path getPath() {
    return path;
  }

  public MapFeature getMapFeature() {
    return mapFeature;
  }
}
