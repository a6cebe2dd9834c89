/*
 * Keeps a map view's camera state (a center latitude/longitude and a fractional zoom) and converts
 * between lat/lng, Web Mercator pixel coordinates at the integer tile level, and view pixels.
 * Every change to the current center or zoom rebuilds the tile-level-to-viewport matrix in
 * boundsUpdated and then notifies listeners. Animated zooms and flings set target values or a
 * Scroller, and a Handler loop started by startAnimationTask moves the current values toward them.
 * While obeyBounds is true, setLatLngBounds must be called before onSizeChanged, which derives the
 * minimum zoom from those bounds.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Scroller;

import com.google.common.base.Preconditions;
import com.zentatec.ngx.SKMapSurfaceView;
import com.valvovio.droidguide.util.RectD;
import com.valvovio.droidguide.world.location.NameWithLocation;

import java.util.concurrent.CopyOnWriteArraySet;

public class MapBounds {
  protected static final float MIN_MAP_SPEED = 1.0f;
  /**
   * Pixel width of the whole world at zoom 0, so at zoom z the world is 256 * 2^z pixels wide.
   */
  private static final int TILE_SIZE = 256;
  /**
   * Equatorial circumference used by pixelsForMeters.
   */
  private static final double CIRCUMFERENCE_METERS = 40075000;
  /**
   * Makes pixelsPerLng equal 256 * 2^z / 360 pixels per degree, about 0.711 at zoom 0.
   */
  private static final double RADIANS_PER_LNG = Math.toRadians(1);
  private static final float ZOOM_STEP = 0.5f;
  /**
   * An animated zoom is split into 10 ticks, and the animation loop runs one tick every 50 ms.
   */
  private static final float ZOOM_STEPS = 10f;

  /**
   * Called from boundsUpdated after the viewport matrix has been rebuilt.
   */
  public interface Listener {
    void onBoundsUpdated(MapBounds bounds);
  }

  private Context context;

  // Size of view.
  private int width;
  private int height;

  /**
   * Inclusive tile index rectangle at tilesBoundsLevel; getLatLngBoundsFor adds 1 to right and
   * bottom to reach the far tile edges.
   */
  private Rect tilesBounds;
  private int tilesBoundsLevel;
  /**
   * -1 marks "not yet set": setMapZoom never animates from it.
   */
  double mapZoom = -1;

  private int minZoomLevel = -2;
  private int maxZoomLevel = 100;

  /**
   * Last zoom asked for, before clamping; setZoomRange reapplies it and getInstanceState saves it.
   */
  private double requestedMapZoom = -1;

  /**
   * When non-null, toViewport uses it instead of the matrix.
   */
  private SKMapSurfaceView coordinatesTranslator;
  private final Matrix fromTilesLevelToViewportTransform = new Matrix();
  /**
   * Iteration runs over a snapshot, so a listener may add or remove listeners during
   * onBoundsUpdated; adding the same listener twice has no effect.
   */
  private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

  double centerLat;
  double centerLng;
  protected double targetCenterLat;
  protected double targetCenterLng;

  /**
   * Bound to the Looper of the thread that constructs this object, which also runs the animation
   * ticks.
   */
  Handler handler = new Handler();
  boolean animationTaskRunning = false;

  /**
   *  centerLat/centerLng and mapZoom are the current rendering state.
   *  targetCenterLat/targetCenterLng and targetMapZoom are the target values.
   *  The two converge while the animation task runs.
   */
  double targetMapZoom;

  // Step sizes for interpolation between current and target values.
  float absZoomStep;
  protected double centerLatStep;
  protected double centerLngStep;

  private boolean obeyBounds = true;
  private RectD latLngBounds = new RectD();

  /**
   * Non-null only while a fling is in progress; the animation loop handles it before any zoom
   * step.
   */
  Scroller scroller;

  public MapBounds(Context context) {
    this.context = context;
  }

  /**
   * Moves the center's tile-level pixel to the origin, scales by the fractional zoom, then moves
   * it to the view center. Example: mapZoom 3.5 gives tile level 3 and a factor of 1.5.
   */
  final void boundsUpdated() {
    fromTilesLevelToViewportTransform.reset();
    fromTilesLevelToViewportTransform.postTranslate(-lngToTileLevelX(centerLng), -latToTileLevelY(centerLat));
    float f = getTileCoordinatesFactor();
    fromTilesLevelToViewportTransform.postScale(f, f);
    fromTilesLevelToViewportTransform.postTranslate(width / 2f, height / 2f);
    for (Listener l : listeners) {
      l.onBoundsUpdated(this);
    }
  }

  /**
   * Starts one level below maxZoomLevel with the bounds' pixel size at that level, halving it per
   * level. It returns the level above the first one where the view is taller or wider than the
   * bounds. Example: 2x2 tiles at level 10, maxZoomLevel 13, view 800x600: sizes 2048, 1024, 512;
   * 600 > 512 at zoom 10, so it returns 11.
   */
  private int findMinimumZoom(Rect bounds, int boundsZoom) {
    int zoom = this.maxZoomLevel - 1;

    int h = (bounds.bottom - bounds.top + 1) * TILE_SIZE * (1 << (zoom - boundsZoom));
    int w = (bounds.right - bounds.left + 1) * TILE_SIZE * (1 << (zoom - boundsZoom));

    while (zoom >= this.minZoomLevel) {
      if (this.height > h || this.width > w) {
        return zoom + 1;
      }
      h /= 2;
      w /= 2;
      zoom -= 1;
    }
    // No level was too small, so the current minimum stands.
    return this.minZoomLevel;
  }
  /**
   * When restricted to bounds, keeps the target center inside the bounds.
   */
  private void fitOffsetInMap(double zoom) {
    // Latitude extents use the scale at each bound's latitude. They keep 55% of the view height
    // beyond the top field's edge and 45% beyond the bottom field's edge. Longitude keeps 45% of
    // the width on each side.
    if (obeyBounds) {
      double upExt = height * 0.55 / pixelsPerLat(latLngBounds.top, zoom);
      double botExt = height * 0.45 / pixelsPerLat(latLngBounds.bottom, zoom);
      if (targetCenterLat < latLngBounds.top + upExt) {
        targetCenterLat = latLngBounds.top + upExt;
      } else if (targetCenterLat > latLngBounds.bottom - botExt) {
        targetCenterLat = latLngBounds.bottom - botExt;
      }
      double leftExt = width * 0.45 / pixelsPerLng(zoom);
      if (targetCenterLng < latLngBounds.left + leftExt) {
        targetCenterLng = latLngBounds.left + leftExt;
      } else if (targetCenterLng > latLngBounds.right - leftExt) {
        targetCenterLng = latLngBounds.right - leftExt;
      }
    }
  }

  /**
   * Tile rows grow southward, so the top field holds the southern latitude. Example: level 1, tile
   * (0,0) gives left -180, right 0, top 0, bottom about 85.05.
   */
  public static RectD getLatLngBoundsFor(Rect bounds, int level) {
    double left = tileXToLng(bounds.left, level);
    double right = tileXToLng(bounds.right + 1, level);
    double top = tileYToLat(bounds.bottom + 1, level);
    double bottom = tileYToLat(bounds.top, level);
    return new RectD(left, top, right, bottom);
  }

  private Location getLocationDeltaAt(float x, float y) {
    // Offsets from the view center; y is negated below because screen y grows downward while
    // latitude grows north.
    double dx = x - width / 2;
    double dy = y - height / 2;

    Location d = new Location((String) null);
    // Linear approximation that uses the scale at the current center latitude.
    d.setLatitude(-dy / pixelsPerLat(getCenterLat()));
    d.setLongitude(dx / pixelsPerLng());
    return d;
  }

  private float getTileCoordinatesFactor() {
    // Grows linearly from 1 to just under 2 across one tile level; mapZoom 2.25 gives 1.25.
    return (float) (1 + (mapZoom - getTilesLevel()));
  }

  /**
   * Web Mercator y at zoom 0: latitude 0 maps to 128 and about 85.05 maps to 0.
   */
  private static double latToYAtZoomLevel1(double lat) {
    return ((TILE_SIZE * (1
      - Math.log(Math.tan(lat * Math.PI / 180) + 1 / Math.cos(lat * Math.PI / 180))
      / Math.PI) / 2));
  }

  /**
   * Maps -180 to 0, 0 to 128 and 180 to 256.
   */
  private static double lngToXAtZoomLevel1(double lng) {
    return ((lng + 180.0) * TILE_SIZE / 360);
  }

  public static double pixelsForMeters(float meters, double latitude, double zoom) {
    // Example: 40075000 meters at the equator at zoom 0 gives 256 pixels, one world width.
    return TILE_SIZE * Math.pow(2, zoom) * meters / (CIRCUMFERENCE_METERS * Math.cos(Math.abs(Math.toRadians(latitude))));
  }

  private void requestMapZoom(double zoom, boolean animated) {
    requestedMapZoom = zoom;
    setMapZoom(zoom, animated);
  }

  /**
   * Only raises minZoomLevel, so the view cannot zoom out past the bounds.
   * Preconditions.checkNotNull throws NullPointerException if no bounds were set.
   */
  private void restrictZoomForViewport() {
    if (obeyBounds) {
      Preconditions.checkNotNull(tilesBounds, "setLatLngBounds not yet called");
      int minZoomForViewport = findMinimumZoom(tilesBounds, tilesBoundsLevel);
      if (minZoomForViewport > minZoomLevel) {
        setZoomRange(minZoomForViewport, maxZoomLevel);
      }
    }
  }

  private void setMapZoom(double zoom, boolean animated) {
    // The first zoom applied jumps directly.
    if (mapZoom == -1) {
      animated = false;
    }
    if (zoom < minZoomLevel) {
      zoom = minZoomLevel;
    } else if (zoom > maxZoomLevel) {
      zoom = maxZoomLevel;
    }
    // Animated changes leave mapZoom untouched and set per-tick steps. The center steps come from
    // the target center after fitOffsetInMap clamps it for the destination zoom.
    if (zoom != mapZoom) {
      targetMapZoom = zoom;
      if (!animated) {
        mapZoom = targetMapZoom;
      } else {
        absZoomStep = Math.abs((float) (targetMapZoom - mapZoom) / ZOOM_STEPS);
      }
      fitOffsetInMap(targetMapZoom);
      if (animated) {
        centerLatStep = (targetCenterLat - centerLat) / ZOOM_STEPS;
        centerLngStep = (targetCenterLng - centerLng) / ZOOM_STEPS;
      }
      boundsUpdated();
    }
  }

  public static double tileXToLng(int x, int level) {
    return x / Math.pow(2.0, level) * 360.0 - 180.0;
  }

  public static double tileYToLat(int y, int level) {
    // Inverse Web Mercator projection of the tile row.
    double n = (1.0 - y / Math.pow(2.0, level) * 2.0) * Math.PI;
    // Example: y 0 at any level gives about 85.0511, the Mercator latitude limit.
    return 360.0 * (Math.atan(Math.pow(Math.E, n)) - Math.PI / 4) / Math.PI;
  }

  public void addListener(Listener l) {
    listeners.add(l);
  }

  public void animateFling(float velocityX, float velocityY) {
    // Ends any zoom animation at its target so the tile level stays fixed while the Scroller works
    // in scaled tile-level pixels. Each tick then pans through panByPixels, and gotoLocation
    // applies the bounds.
    mapZoom = targetMapZoom;
    scroller = new Scroller(context);
    float f = getTileCoordinatesFactor();
    scroller.fling(
      (int)(f * lngToTileLevelX(getCenterLng())), (int)(f * latToTileLevelY(getCenterLat())),
      (int)velocityX, (int)velocityY,
      Integer.MIN_VALUE, Integer.MAX_VALUE,
      Integer.MIN_VALUE, Integer.MAX_VALUE);
    scroller.computeScrollOffset(); // Init state for first call from animation task.
  }

  public boolean canZoomIn() {
    // Compares the target, so buttons reflect where an animation will end.
    return targetMapZoom < maxZoomLevel;
  }

  public boolean canZoomOut() {
    return targetMapZoom > minZoomLevel;
  }

  public double getCenterLat() {
    return centerLat;
  }

  public double getCenterLng() {
    return centerLng;
  }

  public Matrix getFromTilesLevelToViewportTransform() {
    return fromTilesLevelToViewportTransform;
  }

  /**
   * Keys must match restoreInstanceState. The requested zoom is saved rather than the clamped one.
   */
  public Bundle getInstanceState() {
    Bundle instanceState = new Bundle();
    instanceState.putDouble("zoom", requestedMapZoom);
    instanceState.putDouble("centerLat", centerLat);
    instanceState.putDouble("centerLng", centerLng);
    return instanceState;
  }

  public RectD getLatLngBounds() {
    return latLngBounds;
  }

  /**
   * Returns the target, which differs from the rendered center during an animation.
   */
  public Location getLocation() {
    Location l = new Location((String) null);
    l.setLatitude(targetCenterLat);
    l.setLongitude(targetCenterLng);
    return l;
  }

  public Location getLocationAt(float x, float y) {
      Location delta = getLocationDeltaAt(x, y);
      Location l = new Location((String) null);
      l.setLatitude(getCenterLat() + delta.getLatitude());
      l.setLongitude(getCenterLng() + delta.getLongitude());
      return l;
  }

  /**
   * @return 0 for zooms 0-1, 1 for zooms 1-2, etc.
   */
  public int getTilesLevel() {
    return (int) Math.floor(mapZoom);
  }

  public double getZoom() {
    return mapZoom;
  }

  public void gotoLocation(double lat, double lng) {
    targetCenterLat = lat;
    targetCenterLng = lng;
    fitOffsetInMap(mapZoom);
    // When setting location, we switch immediately.
    centerLat = targetCenterLat;
    centerLng = targetCenterLng;
    boundsUpdated();
  }

  public void gotoLocation(Location l) {
    gotoLocation(l.getLatitude(), l.getLongitude());
  }

  public boolean isAnimating() {
    return targetMapZoom != mapZoom || scroller != null;
  }

  /**
   * Truncated to whole pixels at the integer tile level.
   */
  public int latToTileLevelY(double lat) {
    return (int) (latToYAtZoomLevel1(lat) * Math.pow(2, getTilesLevel()));
  }

  public int lngToTileLevelX(double lng) {
    return (int) (lngToXAtZoomLevel1(lng) * Math.pow(2, getTilesLevel()));
  }

  /**
   * When obeyBounds is true, this needs setLatLngBounds to have been called first.
   */
  void onSizeChanged(int width, int height) {
    this.width = width;
    this.height = height;
    restrictZoomForViewport();
  }

  /**
   * Dragging the content by (dx, dy) moves the center the opposite way. Example: at zoom 0, dx =
   * 71 shifts the longitude west by about 100 degrees.
   */
  public void panByPixels(float dx, float dy) {
    double deltaLng = dx / pixelsPerLng();
    double deltaLat = -dy / pixelsPerLat(getCenterLat());
    gotoLocation(getCenterLat() - deltaLat, getCenterLng() - deltaLng);
  }

  public double pixelsForMeters(float meters) {
    return pixelsForMeters(meters, getCenterLat(), mapZoom);
  }

  public double pixelsPerLat(double lat) {
    return pixelsPerLat(lat, mapZoom);
  }

  /**
   * Finite difference of Mercator y over 0.001 degrees, multiplied by 1000 to give pixels per
   * degree. At the equator at zoom 0 this is about 0.711, matching pixelsPerLng.
   */
  public double pixelsPerLat(double lat, double zoom) {
    double scale = Math.pow(2, zoom);
    double latRad = Math.toRadians(lat);
    double delta = 1e-3;
    double dlatRad = Math.toRadians(lat + delta);
    return scale * 1000 * TILE_SIZE
      * (Math.log(Math.tan(dlatRad) + 1 / Math.cos(dlatRad)) / Math.PI - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI)
      / 2;
  }

  public double pixelsPerLng() {
    return pixelsPerLng(mapZoom);
  }

  public double pixelsPerLng(double zoom) {
    double scale = Math.pow(2, zoom);
    return (TILE_SIZE * scale * RADIANS_PER_LNG / Math.PI) / 2;
  }

  public void requestMapZoom(double zoom) {
    this.requestMapZoom(zoom, false);
  }

  /**
   * Zoom is applied first so that gotoLocation clamps the center at the restored zoom.
   */
  public void restoreInstanceState(Bundle instanceState) {
    requestMapZoom(instanceState.getDouble("zoom"));
    gotoLocation(instanceState.getDouble("centerLat"), instanceState.getDouble("centerLng"));
  }

  /**
   * Adds scaleFactor to the zoom directly, without animation, and leaves requestedMapZoom
   * unchanged.
   */
  public void scale(float scaleFactor) {
    setMapZoom(mapZoom + scaleFactor, false);
  }

  public void setCoordinatesTranslator(SKMapSurfaceView skMapSurfaceView) {
    coordinatesTranslator = skMapSurfaceView;
  }

  /**
   * Does not move the current center; the new bounds apply from the next gotoLocation or zoom
   * change.
   */
  public void setLatLngBounds(Rect tilesBounds, int tilesBoundsLevel) {
    this.tilesBounds = tilesBounds;
    this.tilesBoundsLevel = tilesBoundsLevel;
    latLngBounds = getLatLngBoundsFor(tilesBounds, tilesBoundsLevel);
  }

  public void setObeyBounds(boolean obey) {
    this.obeyBounds = obey;
  }

  /**
   * Reapplies the last requested zoom clamped to the new range, so narrowing and then widening the
   * range restores it.
   */
  public void setZoomRange(int minZoom, int maxZoom) {
    this.minZoomLevel = minZoom;
    this.maxZoomLevel = maxZoom;
    setMapZoom(requestedMapZoom, false);
  }

  void startAnimationTask() {
    // The guard keeps a second call from posting another loop. The first tick waits 1 s, later
    // ticks 50 ms.
    if (!animationTaskRunning) {
      animationTaskRunning = true;
      handler.postDelayed(new Runnable() {

        // Turns the Scroller's position change since the last tick into a pan and clears the
        // Scroller when the fling ends.
        private void advanceScroll() {
          int lastX = scroller.getCurrX();
          int lastY = scroller.getCurrY();
          if (scroller.computeScrollOffset()) {
            panByPixels(scroller.getCurrX() - lastX, scroller.getCurrY() - lastY);
          } else {
            scroller = null;
          }
        }

        private void advanceZoom() {
          // Approach destination zoom.
          float sign = Math.signum((float) (targetMapZoom - mapZoom));
          if (sign != 0) {
            mapZoom += sign * absZoomStep;
            // An overshoot snaps both zoom and center to their targets.
            if (sign * mapZoom > sign * targetMapZoom) {
              mapZoom = targetMapZoom;
              centerLat = targetCenterLat;
              centerLng = targetCenterLng;
            } else {
              sign = Math.signum((float) (targetCenterLat - centerLat));
              if (sign != 0) {
                // sign * min(sign * target, sign * next) caps the step at the target in either
                // direction. Example: center 10, target 8, step -0.2 gives -min(-8, -9.8) = 9.8.
                centerLat = sign * Math.min(sign * targetCenterLat, sign * (centerLat + centerLatStep));
              }
              sign = Math.signum((float) (targetCenterLng - centerLng));
              if (sign != 0) {
                centerLng = sign * Math.min(sign * targetCenterLng, sign * (centerLng + centerLngStep));
              }
            }
            boundsUpdated();
          }
        }

        @Override
        public void run() {
          if (scroller != null) {
            advanceScroll();
          } else if (targetMapZoom != mapZoom) {
            advanceZoom();
          }
          // After stopAnimationTask the loop ends once the current tick finishes.
          if (animationTaskRunning) {
            handler.postDelayed(this, 50);
          }
        }
      }, 1000);
    }
  }

  void stopAnimationTask() {
    this.animationTaskRunning = false;
  }

  public void stopFling() {
    scroller = null;
  }

  /**
   * Writes x into p[0] and y into p[1], so p needs at least two elements. The translator receives
   * longitude first.
   */
  public void toViewport(double lat, double lng, float[] p) {
    if (coordinatesTranslator != null) {
      double[] screenPoint = coordinatesTranslator.gpsToScreen(lng, lat);
      p[0] = (float) screenPoint[0];
      p[1] = (float) screenPoint[1];
    } else {
      p[0] = lngToTileLevelX(lng);
      p[1] = latToTileLevelY(lat);
      fromTilesLevelToViewportTransform.mapPoints(p);
    }
  }

  public void toViewport(Location l, float[] p) {
    toViewport(l.getLatitude(), l.getLongitude(), p);
  }

  public void updateZoomButtons(View zoomIn, View zoomOut) {
    zoomIn.setEnabled(canZoomIn());
    zoomOut.setEnabled(canZoomOut());
  }

  public boolean within(final Location l) {
    // RectD.contains takes longitude as x and latitude as y; a null location returns false.
    return l != null && latLngBounds.contains((float) l.getLongitude(), (float) l.getLatitude());
  }

  public boolean within(final NameWithLocation l) {
    return l != null && latLngBounds.contains((float) l.getLongitude(), (float) l.getLatitude());
  }

  public void zoomIn() {
    requestMapZoom(targetMapZoom + ZOOM_STEP, true);
  }


  /**
   * Moves the target center toward the tapped point by its offset divided by 2^(0.5 + tile
   * factor). At factor 1 the divisor is about 2.83. setMapZoom recomputes the center steps from
   * the clamped target when the zoom changes.
   */
  public void zoomInAt(float x, float y) {
    if (targetMapZoom != maxZoomLevel) {
      // Compute the scale changes and new center for interpolation.
      float factor = (float) Math.pow(2, ZOOM_STEP + getTileCoordinatesFactor());
      Location delta = getLocationDeltaAt(x, y);
      targetCenterLat = getCenterLat() + delta.getLatitude() / factor;
      centerLatStep = delta.getLatitude() / ZOOM_STEPS;
      targetCenterLng = getCenterLng() + delta.getLongitude() / factor;
      centerLngStep = delta.getLongitude() / ZOOM_STEPS;
      zoomIn();
    }
  }

  public void zoomOut() {
    // setMapZoom clamps the target at minZoomLevel.
    requestMapZoom(targetMapZoom - ZOOM_STEP, true);
  }
}
