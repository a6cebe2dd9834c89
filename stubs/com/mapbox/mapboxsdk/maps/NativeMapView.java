/*
 * Stand-in for the Mapbox Android SDK 5.1.3's NativeMapView, the bridge to the SDK's native
 * OpenGL renderer (libmapbox-gl), which isn't built for this machine. Every other class of the SDK
 * is the served one; this one keeps, in plain Java, what the renderer would: the camera (centre,
 * zoom, bearing, pitch, zoom range), the annotations and their icons, the style URL, and the
 * Web-Mercator projection between coordinates and screen pixels (512-point tiles, like the
 * renderer). It draws nothing: snapshots are blank. Map events are posted on the main thread as
 * the renderer does: the style "loads" once set, and every camera change reports a changed
 * region and a fully rendered frame.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.ProjectedMeters;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.light.Light;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class NativeMapView {
  private static final double TILE_SIZE = 512;
  private static final double EARTH_RADIUS = 6378137;
  private static final double MAX_LATITUDE = 85.051128779806604;

  private boolean destroyed;
  private MapView mapView;
  private final float pixelRatio;
  private final CopyOnWriteArrayList<MapView.OnMapChangedListener> onMapChangedListeners =
      new CopyOnWriteArrayList<>();
  private MapboxMap.SnapshotReadyCallback snapshotReadyCallback;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private String styleUrl;
  private String apiBaseUrl;
  private double latitude;
  private double longitude;
  private double zoom;
  private double bearing;
  private double pitch;
  private double minZoom = 0;
  private double maxZoom = 20;
  private LatLngBounds latLngBounds;
  private int[] contentPadding = new int[4];
  private int viewWidth;
  private int viewHeight;
  private boolean debug;
  private boolean reachable = true;
  private long transitionDuration;
  private long transitionDelay;

  private long nextAnnotationId = 1;
  /** Point annotations (markers): id to position and icon id. */
  private final Map<Long, LatLng> markerPositions = new LinkedHashMap<>();
  private final Map<Long, String> markerIcons = new LinkedHashMap<>();
  /** Shape annotations (lines and polygons): id to points. */
  private final Map<Long, List<LatLng>> shapes = new LinkedHashMap<>();
  /** Annotation icons: id to {width, height} in points. */
  private final Map<String, float[]> iconSizes = new LinkedHashMap<>();
  private final List<Layer> layers = new ArrayList<>();
  private final List<Source> sources = new ArrayList<>();
  private final Map<String, Bitmap> images = new LinkedHashMap<>();

  public NativeMapView(MapView mapView) {
    Context context = mapView.getContext();
    this.mapView = mapView;
    this.pixelRatio = context.getResources().getDisplayMetrics().density;
  }

  public void destroy() {
    destroyed = true;
    mapView = null;
  }

  /**
   * Empty in this stub, like the other display, context and surface calls below; in the SDK these
   * set up and tear down the native renderer.
   */
  public void initializeDisplay() {
  }

  public void terminateDisplay() {
  }

  public void initializeContext() {
  }

  public void terminateContext() {
  }

  public void createSurface(Surface surface) {
  }

  public void destroySurface() {
  }

  /** Asks for a new frame, as the renderer does after any change. */
  public void update() {
    if (!destroyed) {
      onInvalidate();
    }
  }

  /** "Draws" a frame: reports it rendered. */
  public void render() {
    if (!destroyed) {
      onMapChanged(MapView.WILL_START_RENDERING_FRAME);
      onMapChanged(MapView.DID_FINISH_RENDERING_FRAME);
    }
  }

  public void resizeView(int width, int height) {
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("width and height must not be negative");
    }
    viewWidth = width;
    viewHeight = height;
    cameraChanged(false);
  }

  public void resizeFramebuffer(int fbWidth, int fbHeight) {
  }

  /** Sets the style; it "loads" at once, reported on the main thread. */
  public void setStyleUrl(String url) {
    if (destroyed) {
      return;
    }
    styleUrl = url;
    postMapChanged(MapView.WILL_START_LOADING_MAP, MapView.DID_FINISH_LOADING_STYLE,
        MapView.DID_FINISH_LOADING_MAP, MapView.DID_FINISH_RENDERING_MAP_FULLY_RENDERED);
  }

  public String getStyleUrl() {
    return styleUrl;
  }

  public void setLatLngBounds(LatLngBounds latLngBounds) {
    this.latLngBounds = latLngBounds;
    setCenter(latitude, longitude);
  }

  /**
   * Does nothing here; in the SDK it stops a running camera animation. In this stub every camera
   * move takes effect at once, so there is none to stop.
   */
  public void cancelTransitions() {
  }

  public void setGestureInProgress(boolean inProgress) {
  }

  public void moveBy(double dx, double dy, long duration) {
    if (destroyed) {
      return;
    }
    PointF centre = new PointF(width() / 2f - (float) dx, height() / 2f - (float) dy);
    LatLng target = latLngForPixel(centre);
    setCenter(target.getLatitude(), target.getLongitude());
    cameraChanged(duration > 0);
  }

  public void setLatLng(LatLng latLng) {
    if (destroyed) {
      return;
    }
    setCenter(latLng.getLatitude(), latLng.getLongitude());
    cameraChanged(false);
  }

  public LatLng getLatLng() {
    if (destroyed) {
      return new LatLng();
    }
    return new LatLng(latitude, longitude).wrap();
  }

  /** The camera that shows the whole of the bounds in the view, facing north. */
  public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds) {
    if (destroyed) {
      return new CameraPosition.Builder().build();
    }
    double[] fit = fit(new LatLng[] {
        new LatLng(bounds.getLatNorth(), bounds.getLonWest()),
        new LatLng(bounds.getLatSouth(), bounds.getLonEast())}, new RectF());
    return new CameraPosition.Builder().target(new LatLng(fit[0], fit[1])).zoom(fit[2])
        .bearing(0).tilt(0).build();
  }

  public double getPitch() {
    return pitch;
  }

  public void setPitch(double pitch, long duration) {
    this.pitch = Math.max(0, Math.min(60, pitch));
    cameraChanged(duration > 0);
  }

  /** Zooms keeping the focal point (screen pixels) in place; null keeps the centre. */
  public void setZoom(double zoom, PointF focalPoint, long duration) {
    if (destroyed) {
      return;
    }
    LatLng anchor = focalPoint == null ? null : latLngForPixel(focalPoint);
    this.zoom = clampZoom(zoom);
    if (anchor != null) {
      PointF moved = pixelForLatLng(anchor);
      PointF centre = new PointF(width() / 2f + (moved.x - focalPoint.x),
          height() / 2f + (moved.y - focalPoint.y));
      LatLng target = latLngForPixel(centre);
      setCenter(target.getLatitude(), target.getLongitude());
    }
    cameraChanged(duration > 0);
  }

  public double getZoom() {
    return zoom;
  }

  public void setMinZoom(double zoom) {
    minZoom = zoom;
    this.zoom = clampZoom(this.zoom);
  }

  public double getMinZoom() {
    return minZoom;
  }

  public void setMaxZoom(double zoom) {
    maxZoom = zoom;
    this.zoom = clampZoom(this.zoom);
  }

  public double getMaxZoom() {
    return maxZoom;
  }

  public void setContentPadding(int[] padding) {
    contentPadding = padding == null ? new int[4] : padding.clone();
  }

  public void setBearing(double degrees) {
    setBearing(degrees, 0);
  }

  private void setBearing(double degrees, long duration) {
    bearing = ((degrees % 360) + 360) % 360;
    cameraChanged(duration > 0);
  }

  public void setBearing(double degrees, double cx, double cy) {
    setBearing(degrees, cx, cy, 0);
  }

  /**
   * The focal point is ignored and the map turns about its centre, unlike the SDK, which keeps the
   * point (fx, fy) in place while rotating.
   */
  public void setBearing(double degrees, double fx, double fy, long duration) {
    setBearing(degrees, duration);
  }

  public double getBearing() {
    return bearing;
  }

  public void resetNorth() {
    setBearing(0, 0);
  }

  public long addMarker(Marker marker) {
    long id = nextAnnotationId++;
    markerPositions.put(id, marker.getPosition());
    Icon icon = marker.getIcon();
    markerIcons.put(id, icon == null ? null : icon.getId());
    update();
    return id;
  }

  public long[] addMarkers(List<Marker> markers) {
    long[] ids = new long[markers.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = addMarker(markers.get(i));
    }
    return ids;
  }

  public long addPolyline(Polyline polyline) {
    long id = nextAnnotationId++;
    shapes.put(id, new ArrayList<>(polyline.getPoints()));
    update();
    return id;
  }

  public long[] addPolylines(List<Polyline> polylines) {
    long[] ids = new long[polylines.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = addPolyline(polylines.get(i));
    }
    return ids;
  }

  public long addPolygon(Polygon polygon) {
    long id = nextAnnotationId++;
    shapes.put(id, new ArrayList<>(polygon.getPoints()));
    update();
    return id;
  }

  public long[] addPolygons(List<Polygon> polygons) {
    long[] ids = new long[polygons.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = addPolygon(polygons.get(i));
    }
    return ids;
  }

  public void updateMarker(Marker marker) {
    if (markerPositions.containsKey(marker.getId())) {
      markerPositions.put(marker.getId(), marker.getPosition());
      Icon icon = marker.getIcon();
      markerIcons.put(marker.getId(), icon == null ? null : icon.getId());
      update();
    }
  }

  public void updatePolygon(Polygon polygon) {
    if (shapes.containsKey(polygon.getId())) {
      shapes.put(polygon.getId(), new ArrayList<>(polygon.getPoints()));
      update();
    }
  }

  public void updatePolyline(Polyline polyline) {
    if (shapes.containsKey(polyline.getId())) {
      shapes.put(polyline.getId(), new ArrayList<>(polyline.getPoints()));
      update();
    }
  }

  public void removeAnnotation(long id) {
    markerPositions.remove(id);
    markerIcons.remove(id);
    shapes.remove(id);
    update();
  }

  public void removeAnnotations(long[] ids) {
    for (long id : ids) {
      removeAnnotation(id);
    }
  }

  /** Ids of the markers whose point lies in the box (screen pixels). */
  public long[] queryPointAnnotations(RectF rect) {
    if (destroyed) {
      return new long[] {};
    }
    List<Long> hits = new ArrayList<>();
    for (Map.Entry<Long, LatLng> entry : markerPositions.entrySet()) {
      PointF point = pixelForLatLng(entry.getValue());
      if (point.x >= rect.left && point.x <= rect.right && point.y >= rect.top
          && point.y <= rect.bottom) {
        hits.add(entry.getKey());
      }
    }
    long[] ids = new long[hits.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = hits.get(i);
    }
    return ids;
  }

  public void addAnnotationIcon(String symbol, int width, int height, float scale, byte[] pixels) {
    iconSizes.put(symbol, new float[] {width / scale, height / scale});
  }

  public void onLowMemory() {
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void cycleDebugOptions() {
    debug = !debug;
  }

  public boolean getDebug() {
    return debug;
  }

  public void setReachability(boolean status) {
    reachable = status;
  }

  /** Ground metres covered by one screen pixel at the latitude, at the current zoom. */
  public double getMetersPerPixelAtLatitude(double lat) {
    return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * EARTH_RADIUS / worldSize();
  }

  /** Spherical-Mercator metres. */
  public ProjectedMeters projectedMetersForLatLng(LatLng latLng) {
    double lat = clampLatitude(latLng.getLatitude());
    double northing = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    double easting = EARTH_RADIUS * Math.toRadians(latLng.getLongitude());
    return new ProjectedMeters(northing, easting);
  }

  public LatLng latLngForProjectedMeters(ProjectedMeters projectedMeters) {
    double lat = Math.toDegrees(
        2 * Math.atan(Math.exp(projectedMeters.getNorthing() / EARTH_RADIUS)) - Math.PI / 2);
    double lng = Math.toDegrees(projectedMeters.getEasting() / EARTH_RADIUS);
    return new LatLng(lat, lng);
  }

  /** Screen pixel of a coordinate: Web Mercator around the view's centre, turned by the bearing. */
  public PointF pixelForLatLng(LatLng latLng) {
    if (destroyed) {
      return new PointF();
    }
    double size = worldSize();
    double dx = (mercatorX(latLng.getLongitude()) - mercatorX(longitude)) * size;
    double dy = (mercatorY(latLng.getLatitude()) - mercatorY(latitude)) * size;
    if (dx > size / 2) {
      dx -= size;
    } else if (dx < -size / 2) {
      dx += size;
    }
    double angle = Math.toRadians(-bearing);
    double rx = dx * Math.cos(angle) - dy * Math.sin(angle);
    double ry = dx * Math.sin(angle) + dy * Math.cos(angle);
    return new PointF((float) (width() / 2.0 + rx), (float) (height() / 2.0 + ry));
  }

  public LatLng latLngForPixel(PointF pixel) {
    if (destroyed) {
      return new LatLng();
    }
    double size = worldSize();
    double rx = pixel.x - width() / 2.0;
    double ry = pixel.y - height() / 2.0;
    double angle = Math.toRadians(bearing);
    double dx = rx * Math.cos(angle) - ry * Math.sin(angle);
    double dy = rx * Math.sin(angle) + ry * Math.cos(angle);
    double x = mercatorX(longitude) + dx / size;
    double y = mercatorY(latitude) + dy / size;
    return new LatLng(latitudeOf(y), x * 360 - 180).wrap();
  }

  public double getTopOffsetPixelsForAnnotationSymbol(String symbolName) {
    float[] size = iconSizes.get(symbolName);
    return size == null ? 0 : -size[1] / 2;
  }

  public void jumpTo(double angle, LatLng center, double pitch, double zoom) {
    moveCamera(angle, center, pitch, zoom, false);
  }

  /**
   * Duration and interpolator only choose between the animated and plain region-changed events;
   * the camera jumps at once, whereas the SDK eases or flies it over the duration.
   */
  public void easeTo(double angle, LatLng center, long duration, double pitch, double zoom,
                     boolean easingInterpolator) {
    moveCamera(angle, center, pitch, zoom, duration > 0);
  }

  public void flyTo(double angle, LatLng center, long duration, double pitch, double zoom) {
    moveCamera(angle, center, pitch, zoom, duration > 0);
  }

  public CameraPosition getCameraPosition() {
    if (destroyed) {
      return new CameraPosition.Builder().build();
    }
    return new CameraPosition.Builder().target(new LatLng(latitude, longitude).wrap()).zoom(zoom)
        .bearing(bearing).tilt(pitch).build();
  }

  public long getTransitionDuration() {
    return transitionDuration;
  }

  public void setTransitionDuration(long duration) {
    transitionDuration = duration;
  }

  public long getTransitionDelay() {
    return transitionDelay;
  }

  public void setTransitionDelay(long delay) {
    transitionDelay = delay;
  }

  public List<Layer> getLayers() {
    return new ArrayList<>(layers);
  }

  /** Style layers are kept but not drawn; their ids live in the native peer, so none is found. */
  public Layer getLayer(String layerId) {
    return null;
  }

  public void addLayer(Layer layer) {
    layers.add(layer);
  }

  /**
   * The below id is ignored and the layer goes first in the list, unlike the SDK, which places it
   * just under the layer with that id.
   */
  public void addLayerBelow(Layer layer, String below) {
    layers.add(0, layer);
  }

  /**
   * The above id is ignored and the layer is appended, unlike the SDK, which places it just over
   * the layer with that id.
   */
  public void addLayerAbove(Layer layer, String above) {
    layers.add(layer);
  }

  public void addLayerAt(Layer layer, int index) {
    layers.add(Math.max(0, Math.min(index, layers.size())), layer);
  }

  /**
   * Always null and removes nothing, unlike the SDK, which removes the style layer with this id
   * and returns it; only removal by object or by index works here.
   */
  public Layer removeLayer(String layerId) {
    return null;
  }

  public Layer removeLayer(Layer layer) {
    return layers.remove(layer) ? layer : null;
  }

  public Layer removeLayerAt(int index) {
    return index >= 0 && index < layers.size() ? layers.remove(index) : null;
  }

  public List<Source> getSources() {
    return new ArrayList<>(sources);
  }

  /**
   * Always null, unlike the SDK, which returns the style source with this id.
   */
  public Source getSource(String sourceId) {
    return null;
  }

  public void addSource(Source source) {
    sources.add(source);
  }

  /**
   * Always null and removes nothing, unlike the SDK, which removes the source with this id;
   * removal by object works here.
   */
  public Source removeSource(String sourceId) {
    return null;
  }

  public Source removeSource(Source source) {
    return sources.remove(source) ? source : null;
  }

  public void addImage(String name, Bitmap image) {
    images.put(name, image);
  }

  public void removeImage(String name) {
    images.remove(name);
  }

  /** Nothing is rendered, so no rendered feature is found. */
  public List<Feature> queryRenderedFeatures(PointF coordinates, String[] layerIds,
                                             Filter.Statement filter) {
    // Unlike the SDK, which returns the features drawn at that point, this stub never returns any.
    return Collections.emptyList();
  }

  public List<Feature> queryRenderedFeatures(RectF coordinates, String[] layerIds,
                                             Filter.Statement filter) {
    return Collections.emptyList();
  }

  /** A blank frame of the view's size, handed over on the main thread. */
  private void scheduleTakeSnapshot() {
    if (destroyed) {
      return;
    }
    final int w = Math.max(1, width());
    final int h = Math.max(1, height());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0xF2, 0xEF, 0xE9));
        onSnapshotReady(bitmap);
      }
    });
  }

  public void setApiBaseUrl(String baseUrl) {
    apiBaseUrl = baseUrl;
  }

  /** The style's light lives in the native peer; there is none here. */
  public Light getLight() {
    return null;
  }

  public float getPixelRatio() {
    return pixelRatio;
  }

  private void onInvalidate() {
    if (mapView != null) {
      mapView.onInvalidate();
    }
  }

  private void onMapChanged(int rawChange) {
    for (MapView.OnMapChangedListener listener : onMapChangedListeners) {
      listener.onMapChanged(rawChange);
    }
  }

  private void onSnapshotReady(Bitmap mapContent) {
    if (snapshotReadyCallback != null && mapContent != null) {
      MapboxMap.SnapshotReadyCallback callback = snapshotReadyCallback;
      snapshotReadyCallback = null;
      callback.onSnapshotReady(mapContent);
    }
  }

  int getWidth() {
    return destroyed ? 0 : width();
  }

  int getHeight() {
    return destroyed ? 0 : height();
  }

  void addOnMapChangedListener(MapView.OnMapChangedListener listener) {
    onMapChangedListeners.add(listener);
  }

  void removeOnMapChangedListener(MapView.OnMapChangedListener listener) {
    onMapChangedListeners.remove(listener);
  }

  void addSnapshotCallback(MapboxMap.SnapshotReadyCallback callback) {
    snapshotReadyCallback = callback;
    scheduleTakeSnapshot();
  }

  // ------------------------------------------------------------------ camera and projection

  private void moveCamera(double angle, LatLng center, double pitch, double zoom,
                          boolean animated) {
    if (destroyed) {
      return;
    }
    // NaN or -1 leave a value as it is, as for the renderer.
    if (!Double.isNaN(angle) && angle != -1) {
      bearing = ((angle % 360) + 360) % 360;
    }
    if (center != null) {
      setCenter(center.getLatitude(), center.getLongitude());
    }
    if (!Double.isNaN(pitch) && pitch != -1) {
      this.pitch = Math.max(0, Math.min(60, pitch));
    }
    if (!Double.isNaN(zoom) && zoom != -1) {
      this.zoom = clampZoom(zoom);
    }
    cameraChanged(animated);
  }

  private void setCenter(double lat, double lng) {
    lat = clampLatitude(lat);
    if (latLngBounds != null) {
      lat = Math.max(latLngBounds.getLatSouth(), Math.min(latLngBounds.getLatNorth(), lat));
      lng = Math.max(latLngBounds.getLonWest(), Math.min(latLngBounds.getLonEast(), lng));
    }
    latitude = lat;
    longitude = lng;
  }

  /** Camera fitting the points in the view less the padding: {lat, lng, zoom}. */
  private double[] fit(LatLng[] points, RectF padding) {
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (LatLng point : points) {
      double x = mercatorX(point.getLongitude());
      double y = mercatorY(point.getLatitude());
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
    }
    double w = Math.max(1, width() - padding.left - padding.right);
    double h = Math.max(1, height() - padding.top - padding.bottom);
    double scaleX = maxX > minX ? w / ((maxX - minX) * TILE_SIZE * pixelRatio) : Double.MAX_VALUE;
    double scaleY = maxY > minY ? h / ((maxY - minY) * TILE_SIZE * pixelRatio) : Double.MAX_VALUE;
    double scale = Math.min(scaleX, scaleY);
    double fitZoom = scale == Double.MAX_VALUE ? maxZoom : Math.log(scale) / Math.log(2);
    return new double[] {latitudeOf((minY + maxY) / 2), (minX + maxX) / 2 * 360 - 180,
        clampZoom(fitZoom)};
  }

  /** Reports a camera change as the renderer does: region changed, frame fully rendered. */
  private void cameraChanged(boolean animated) {
    postMapChanged(animated ? MapView.REGION_DID_CHANGE_ANIMATED : MapView.REGION_DID_CHANGE,
        MapView.DID_FINISH_RENDERING_FRAME_FULLY_RENDERED);
    update();
  }

  private void postMapChanged(final int... changes) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (!destroyed) {
          for (int change : changes) {
            onMapChanged(change);
          }
        }
      }
    });
  }

  private double clampZoom(double value) {
    return Math.max(minZoom, Math.min(maxZoom, value));
  }

  private double worldSize() {
    return TILE_SIZE * Math.pow(2, zoom) * pixelRatio;
  }

  /** View size in pixels; before the first layout, the screen's. */
  private int width() {
    int w = viewWidth > 0 ? viewWidth : mapView == null ? 0 : mapView.getWidth();
    if (w <= 0 && mapView != null) {
      DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
      w = metrics.widthPixels;
    }
    return w;
  }

  private int height() {
    int h = viewHeight > 0 ? viewHeight : mapView == null ? 0 : mapView.getHeight();
    if (h <= 0 && mapView != null) {
      DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
      h = metrics.heightPixels;
    }
    return h;
  }

  private static double clampLatitude(double lat) {
    return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
  }

  private static double mercatorX(double lng) {
    return (lng + 180) / 360;
  }

  private static double mercatorY(double lat) {
    double sin = Math.sin(Math.toRadians(clampLatitude(lat)));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }

  private static double latitudeOf(double mercatorY) {
    return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
  }
}
