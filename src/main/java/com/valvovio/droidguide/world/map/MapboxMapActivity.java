/*
 * Shows a Mapbox map of the current places and favorites, keeping markers only for places inside
 * the visible region, and draws walking routes fetched from the Mapbox Directions service. The map
 * arrives asynchronously: onCreate asks the MapView for it, and onMapReady stores it, wires the
 * touch, marker and camera listeners in setupMap, then completes mapViewFuture, which route
 * drawing waits on. Two maps kept in step link each marker id to its place and each place id to
 * its marker, and every add or remove updates both. Selecting a marker swaps it for a new, larger
 * marker, because the icon is fixed when a marker is added.
 */
package com.valvovio.droidguide.world.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.services.api.ServicesException;
import com.mapbox.services.api.directions.v5.DirectionsCriteria;
import com.mapbox.services.api.directions.v5.MapboxDirections;
import com.mapbox.services.api.directions.v5.models.DirectionsResponse;
import com.mapbox.services.api.directions.v5.models.DirectionsRoute;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.SimpleFutureCallback;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.citywalks.CreateCityWalkActivity;
import com.valvovio.droidguide.world.layer.Element;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.userpoi.UserPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONException;

public class MapboxMapActivity extends MapActivity {

  /**
   * Pixel sizes for marker bitmaps: the CIRCLE values are the square bitmap and white disc
   * diameter, and the ICON values size the place image drawn inside it; selected markers use the
   * larger pair.
   */
  private static final int ICON_SIZE = 36;
  private static final int CIRCLE_SIZE = 48;
  private static final int ICON_SIZE_SELECTED = 60;
  private static final int CIRCLE_SIZE_SELECTED = 80;

  /**
   * Country ids checked against a focused LocationSnippet id in getInitialZoom; these get zoom 5,
   * BIG_COUNTRIES get zoom 6.
   */
  private static final Set<String> VERY_BIG_COUNTRIES =
      Sets.newHashSet("Russia", "Canada", "People27s_Republic_of_China", "United_States", "Brazil",
          "Australia");
  private static final Set<String> BIG_COUNTRIES =
      Sets.newHashSet("India", "Argentina", "Kazakhstan", "Algeria", "Saudi_Arabia", "Mexico", "Indonesia",
          "Sudan", "Libya", "Iran", "Mongolia", "Peru", "Chad", "Niger", "Angola", "Mali",
          "South_Africa", "Colombia", "Ethiopia", "Bolivia", "Mauritania", "Egypt", "Nigeria",
          "Venezuela", "Namibia", "Pakistan", "Mozambique", "Turkey", "Chile", "Zambia");

  /**
   * Keyed by boxed marker id; looked up on marker clicks, selection changes and removal.
   */
  private HashMap<Long, NameWithLocation> placeMap = Maps.newHashMap();
  /**
   * Keyed by place id; lets a place that is already shown be mapped back to its marker.
   */
  private HashMap<String, Marker> markerMap = Maps.newHashMap();
  /**
   * Set only around map.selectMarker in setMarkerSelected so the click listener ignores the click
   * that selection may cause.
   */
  private boolean ignoreNextClickEvent = false;

  private MapView mapView = null;
  private MapboxMap map = null;
  private Marker selectedMarker = null;
  private Polyline polylineRoute = null;

  /**
   * Re-entry guard for calculatePlacesToShow: a call made while an earlier one is still in
   * progress returns without changes.
   */
  private boolean updatingRegion = false;

  private ImageButton markersButton;
  private ImageButton favoritesButton;
  private View myLocationButton;
  /**
   * Cache of built marker icons, keyed by "selected" or "normal" followed by the place's icon
   * resource id, so each image and size is rendered only once; created lazily on first use.
   */
  private HashMap<String, Icon> iconMap;
  /**
   * Places start shown and favorites hidden; onCreate turns favorites on when the intent carries a
   * true "favorites" extra.
   */
  private boolean favoritesVisible = false;
  private boolean placesVisible = true;

  /**
   * Returns null for a null place, and the existing marker for a place already on the map,
   * whatever selected says; so setMarkerSelected must remove a marker before re-adding it with
   * another size.
   */
  private Marker addMarkerToMapForPlace(NameWithLocation place, boolean selected) {
    Marker marker;
    if (place == null) {
      marker = null;
    } else if (placeMap.containsValue(place)) {
      marker = markerMap.get(place.getId());
    } else {
      String type = selected ? "selected" : "normal";
      int size = selected ? CIRCLE_SIZE_SELECTED : CIRCLE_SIZE;
      int iconSize = selected ? ICON_SIZE_SELECTED : ICON_SIZE;
      Icon markerIcon = null;
      if (iconMap == null) {
        iconMap = Maps.newHashMap();
      } else {
        markerIcon = iconMap.get(type + place.getUsableIcon());
      }
      // Build the icon: a white disc fills the bitmap, then the place image is drawn with
      // SRC_ATOP, which paints only where the disc is already opaque, so the image is clipped to
      // the circle.
      if (markerIcon == null) {
        // get your image
        Bitmap b = BitmapFactory.decodeResource(getResources(), place.getUsableIcon());

        Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
        // The image is inset by half the size difference: (48 - 36) / 2 = 6 pixels for a normal
        // marker, (80 - 60) / 2 = 10 for a selected one.
        Rect dst = new Rect((size - iconSize) / 2, (size - iconSize) / 2, iconSize, iconSize);

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        canvas.drawBitmap(b, src, dst, paint);
        // you now have your circular bitmap
        markerIcon = IconFactory.getInstance(this).fromBitmap(result);

        iconMap.put(type + place.getUsableIcon(), markerIcon);
      }

      MarkerOptions options = new MarkerOptions()
          .position(new LatLng(place.getLatitude(), place.getLongitude()))
          .icon(markerIcon);

      // The new marker is registered in both maps so later clicks, removals and visibility checks
      // can find it.
      marker = map.addMarker(options);
      placeMap.put(new Long(marker.getId()), place);
      markerMap.put(place.getId(), marker);
    }
    return marker;
  }

  /**
   * Runs on every scroll and camera change: collects current places inside the visible bounds,
   * removes markers whose places have left the bounds, and adds markers for newly visible ones.
   */
  private void calculatePlacesToShow() {
    // Read before the guard, so the chosen list reflects the current visibility toggles.
    List<NameWithLocation> currentPlaces = getCurrentPlaces();

    if (updatingRegion) {
      return;
    }

    updatingRegion = true;

    LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
    Set<NameWithLocation> allPlaces = Sets.newHashSet();

    for (NameWithLocation nameWithLocation : currentPlaces) {
      // Bounds are strict, so a place exactly on an edge counts as outside.
      if (nameWithLocation.getLatitude() < latLngBounds.getLatNorth()
          && nameWithLocation.getLatitude() > latLngBounds.getLatSouth()
          && nameWithLocation.getLongitude() > latLngBounds.getLonWest()
          && nameWithLocation.getLongitude() < latLngBounds.getLonEast()) {

        allPlaces.add(nameWithLocation);
      }

      // The check runs after every place, so collection stops once 31 visible places are gathered.
      if (allPlaces.size() > 30) {
        // it's useless showing way to many markers, skip the rest;
        break;
      }
    }

    // remove others;
    ArrayList<Marker> markersToRemove = Lists.newArrayList();
    // Places that already have markers and are still inside are kept in the set; the rest are
    // queued for removal rather than removed here, because removeMarker changes placeMap while its
    // values are being iterated.
    for (NameWithLocation l : placeMap.values()) {
      if (l.getLatitude() < latLngBounds.getLatNorth()
          && l.getLatitude() > latLngBounds.getLatSouth()
          && l.getLongitude() > latLngBounds.getLonWest()
          && l.getLongitude() < latLngBounds.getLonEast()) {
        allPlaces.add(l);
      } else {
        Marker v = markerMap.get(l.getId());
        if (v != null) {
          markersToRemove.add(v);
        }
      }
    }

    for (Marker markerView : markersToRemove) {
      removeMarker(markerView);
    }

    // add missing ones;
    for (NameWithLocation l : allPlaces) {
      // Places already on the map get their existing marker back, so only new places create
      // markers.
      addMarkerToMapForPlace(l, false);
    }
    updatingRegion = false;
  }

  /**
   * Opens the city walk editor with the guide id, current location id and the pressed point as
   * start.
   */
  private void createCityWalk(Location gpsLocation) {
    Intent intent = new Intent(this, CreateCityWalkActivity.class);
    intent.putExtra("guide", getLocationStore().getGuideId());
    intent.putExtra("location", getLocation().getId());
    intent.putExtra("start", gpsLocation);
    startActivity(intent);
  }

  /**
   * Returns true so the long press is consumed and shows only the toast with the given string
   * resource.
   */
  private View.OnLongClickListener createTooltipListener(final int message) {
    return new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
        Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();
        return true;
      }
    };
  }

  @Override
  protected void focusTrailSegment(Location middle, NameWithLocation destination) {
    // Not supported
  }

  /**
   * Waits for mapViewFuture so the map field is set before drawing; with the direct executor the
   * callback runs at once if the map is already ready, otherwise on the thread that completes the
   * future.
   */
  private void drawRoute(final DirectionsRoute route) {
    Futures.addCallback(mapViewFuture, new SimpleFutureCallback<View>() {
      public void onSuccess(View result) {
        super.onSuccess(result);
        // The route geometry is an encoded polyline with precision 5, matching GEOMETRY_POLYLINE
        // requested in calculateRoute.
        List<Position> coordinates =
            LineString.fromPolyline(route.getGeometry(), 5).getCoordinates();
        LatLng[] points = new LatLng[coordinates.size()];
        for (int i = 0; i < coordinates.size(); i++) {
          points[i] = new LatLng(
              coordinates.get(i).getLatitude(),
              coordinates.get(i).getLongitude()
          );
        }

        // Only one route line is kept: the previous polyline is removed before the new one is
        // added.
        if (polylineRoute != null) {
          MapboxMapActivity.this.map.removeAnnotation(polylineRoute);
        }
        polylineRoute = MapboxMapActivity.this.map.addPolyline(new PolylineOptions()
            .add(points)
            .color(Color.parseColor("#009688"))
            .width(5));
      }
    }, MoreExecutors.directExecutor());
  }

  /**
   * Clears every place marker and recomputes, so a list just toggled off disappears and one
   * toggled on is shown; the buttons are updated even before the map is ready.
   */
  private void filterPlaces(boolean markersVisible, boolean favoritesVisible) {
    this.placesVisible = markersVisible;
    this.favoritesVisible = favoritesVisible;
    if (map != null) {
      removeAllMarkers();
      calculatePlacesToShow();
    }
    updateButtons();
  }

  /**
   * With both toggles on, a new list holds favorites then places so the shared lists are not
   * changed; with one toggle on, that shared list itself is returned; with none, an empty list.
   */
  private List<NameWithLocation> getCurrentPlaces() {
    List<NameWithLocation> currentPlaces;
    if (favoritesVisible && placesVisible) {
      currentPlaces = new ArrayList<>(favorites);
      currentPlaces.addAll(places);
    } else if (favoritesVisible) {
      currentPlaces = favorites;
    } else if (placesVisible) {
      currentPlaces = places;
    } else {
      currentPlaces = new ArrayList<>();
    }
    return currentPlaces;
  }

  /**
   * Picks the first available of: the remembered center, the initial focus, the current location
   * snippet, the device location, and finally a Location with latitude and longitude 0.
   */
  private Location getInitialLocation() {
    Location initialCoordinate;
    if (rememberedCenter != null) {
      initialCoordinate = rememberedCenter;
      // The remembered center is used once and then cleared, so later calls fall through to the
      // other sources.
      rememberedCenter = null;
    } else if (initialFocus != null) {
      initialCoordinate = initialFocus.getLocation();
    } else {
      LocationSnippet currentLocation = getLocation();
      if (currentLocation != null) {
        initialCoordinate = currentLocation.getLocation();
      } else {
        initialCoordinate = locationRequester.getLocation();
        if (initialCoordinate == null) {
          initialCoordinate = new Location("generated");
        }
      }
    }
    return initialCoordinate;
  }

  /**
   * Starts at 14; world views and missing locations zoom by what is focused, and a location with a
   * known around-map size zooms to fit that area on the screen.
   */
  private float getInitialZoom() {
    float zoom = 14.0F;

    LocationSnippet currentLocation = getLocation();
    if (currentLocation == null || locationStore.isWorld()) {
      if (initialFocus != null && initialFocus instanceof LocationSnippet) {
        LocationSnippet focus = (LocationSnippet) initialFocus;
        if (VERY_BIG_COUNTRIES.contains(focus.getId())) {
          zoom = 5.0F;
        } else if (BIG_COUNTRIES.contains(focus.getId())) {
          zoom = 6.0F;
        } else if (focus.isRegion() || focus.isShapedRegion() || focus.isCountry()) {
          zoom = 7.0F;
        } else {
          zoom = 8.0F;
        }
      } else {
        zoom = 3.5F;
      }
    } else if (currentLocation.getAroundMapWidth() != 0
        && currentLocation.getAroundMapHeight() != 0) {
      // Each unit of around-map size is a 256-pixel tile; each doubling of the area relative to
      // the screen lowers zoom by one. For example, width 8 on a 1080-pixel-wide screen gives 2048
      // / 1080 ≈ 1.9, log2 ≈ 0.92, zoom ≈ 13.1, if that ratio beats the height ratio.
      final int areaWidth = currentLocation.getAroundMapWidth() * 256;
      final int areaHeight = currentLocation.getAroundMapHeight() * 256;
      final DisplayMetrics metrics = getResources().getDisplayMetrics();
      final float screenWidth = metrics.widthPixels;
      final float screenHeight = metrics.heightPixels;
      final float coefficient =
          Math.max(areaWidth / screenWidth, areaHeight / screenHeight);
      zoom = (float) (14 - Math.log(coefficient) / Math.log(2));
    } else if ("poi".equals(mode) && currentLocation.getAroundMapWidth() == 0) {
      if (initialFocus != null) {
        zoom = 15.0F;
      }
    } else {
      zoom = 12.0F;
    }
    return zoom;
  }

  /**
   * Does nothing until both a device location is known and the map is ready.
   */
  void gotoMyLocation() {
    Location location = locationRequester.getLocation();
    if (location != null && map != null) {
      map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location)));
    }
  }

  @Override
  protected void loadMarkers() {
  }

  /**
   * Returns true only when a city walk with at least two entries was sent for routing; a JSON
   * failure or a shorter walk returns false, so onResume falls back to the layer route.
   */
  protected boolean maybeCalculateCityWalkRoute() {
    boolean used = false;
    if (cityWalk != null) {
      List<? extends NameWithLocation> pois;
      try {
        pois = cityWalk.getEntries(locationStore);
      } catch (JSONException e) {
        Log.e("Valvovio", "Failed to get entries for city walk", e);
        return false;
      }
      if (pois.size() < 2) {
        Log.w("Valvovio", "Empty city walk: " + pois);
      } else {
        calculateRoute(cityWalk.getStart(), pois);
        used = true;
      }
    }
    return used;
  }

  /**
   * The combined check shows one message: offline with two or more points asks for internet, and a
   * single point or none asks for two points whether online or not.
   */
  protected void calculateRoute(Location gpsLocation, final List<? extends NameWithLocation> pois) {
    if (!Network.hasInternetConnectivity() || pois.size() <= 1) {
      if (pois.size() > 1) {
        Toast.makeText(this,
            "In the current implementation you need internet to show routes on the map.",
            Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, "You need at least two points to show routes on the map.",
            Toast.LENGTH_SHORT).show();
      }
    } else {
      MapboxDirections client;
      List<Position> coordinates = Lists.newArrayList();
      // Directions positions take longitude first, then latitude.
      for (NameWithLocation l : pois) {
        coordinates.add(
            Position.fromCoordinates(l.getLongitude(), l.getLatitude())
        );
      }
      // add the first item at the end
      coordinates.add(
          Position.fromCoordinates(
              pois.get(0).getLongitude(),
              pois.get(0).getLatitude()
          )
      );

      // If the builder rejects these settings, the method ends and no route is drawn.
      try {
        client = new MapboxDirections.Builder<>()
            .setCoordinates(coordinates)
            .setProfile("walking")
            .setGeometry(DirectionsCriteria.GEOMETRY_POLYLINE)
            .setBaseUrl(Network.serverUrl("https://api.mapbox.com"))
            .setAccessToken(Mapbox.getAccessToken())
            .build();
      } catch (ServicesException e) {
        return;
      }
      // The request runs asynchronously; only the first returned route is drawn, and an empty or
      // missing body just logs.
      client.enqueueCall(new Callback<DirectionsResponse>() {
        @Override
        public void onResponse(Call<DirectionsResponse> call,
                               Response<DirectionsResponse> response) {

          if (response.body() == null || response.body().getRoutes() == null) {
            Log.e("Valvovio::Mapbox", "No routes found, make sure you set the right user and access token.");
            return;
          } else if (response.body().getRoutes().size() < 1) {
            Log.e("Valvovio::Mapbox", "No routes found");
            return;
          }

          // Print some info about the route
          DirectionsRoute currentRoute = response.body().getRoutes().get(0);
          Log.d("Valvovio::Mapbox", "Distance: " + currentRoute.getDistance());

          // Draw the route on the map
          drawRoute(currentRoute);
        }

        @Override
        public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
          Log.e("Valvovio::Mapbox", "Error: " + throwable.getMessage());
          Toast.makeText(
              MapboxMapActivity.this,
              "Error: " + throwable.getMessage(),
              Toast.LENGTH_SHORT
          ).show();
        }
      });

    }
  }

  /**
   * Returns true as soon as a layer exists, before any route is computed; the route is requested
   * only after the tag manager has finished loading, since the layer elements are read through it.
   */
  protected boolean maybeCalculateLayerWalkRoute() {
    if (layer == null) {
      return false;
    }
    // fetch the tags
    Futures.addCallback(tagManager.getLoadedFuture(), new SimpleFutureCallback<TagManager>() {
      public void onSuccess(TagManager result) {
        List<Element> elements = layer.getElements(tagManager);
        calculateRoute(null, elements);
      }
    }, new HandlerThreadExecutor());
    return true;
  }

  /**
   * The two-argument super.onCreate sets up the layout, which the lint check does not treat as the
   * super call.
   */
  @SuppressLint("MissingSuperCall")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The SDK wants its token before a MapView is made (the layout's).
    Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_access_token));
    super.onCreate(savedInstanceState, R.layout.map);
    // The superclass may already have finished the activity; returning here leaves mapView null,
    // which onDestroy checks for.
    if (isFinishing()) {
      return;
    }
    mapView = (MapView) findViewById(R.id.map);
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(MapboxMap mapboxMap) {
        // map must be set and listeners wired before mapViewFuture completes, since its callbacks
        // use map directly.
        map = mapboxMap;
        setupMap();
        mapViewFuture.set(mapView);
      }
    });

    if (getIntent().getBooleanExtra("favorites", false)) {
      this.favoritesVisible = true;
    }

    setupButtons();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mapView != null) {
      mapView.onDestroy();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  /**
   * Ignored when there is no current location or it is the world view. The screen point is turned
   * into map coordinates and offered as a list of actions in a dialog titled with six-decimal
   * coordinates.
   */
  public void onMapLongPress(MotionEvent event) {
    LocationSnippet currentLocation = getLocation();
    if (currentLocation == null || currentLocation.isWorld()) {
      return;
    }
    LatLng location = map
        .getProjection()
        .fromScreenLocation(
            new PointF(event.getX(), event.getY())
        );

    final Location gpsLocation = new Location((String) null);
    gpsLocation.setLatitude(location.getLatitude());
    gpsLocation.setLongitude(location.getLongitude());

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(String.format("%.6f, %.6f", gpsLocation.getLatitude(),
        gpsLocation.getLongitude()));

    List<String> items = Lists.newArrayList();
    // Holds each item's action code at the same index, so a clicked index still maps to the right
    // action when the last two items are absent; with destinations there are 3 items, otherwise 5.
    final List<Integer> ids = Lists.newArrayList();
    items.add(getString(R.string.nearby_places));
    ids.add(0);
    items.add(getString(R.string.share_location));
    ids.add(1);
    items.add(getString(R.string.open_location_in_other_app));
    ids.add(2);
    if (getLocation() != null && !getLocation().hasDestinations()) {
      items.add(getString(R.string.add_pin));
      ids.add(3);
      items.add(getString(R.string.city_walk));
      ids.add(4);
    }
    builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int index) {
        int id = ids.get(index);
        if (id == 0) {
          showPlacesNearby(gpsLocation);
        } else if (id == 1) {
          shareLocation(gpsLocation);
        } else if (id == 2) {
          showLocationInOtherApp(gpsLocation);
        } else if (id == 3) {
          askForPinName(gpsLocation);
        } else if (id == 4) {
          createCityWalk(gpsLocation);
        } else {
          Log.e("Valvovio", "Did not expect dialog item index: " + index);
        }
      }
    });
    builder.create().show();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mapView.onPause();
  }

  @Override
  protected void onResume() {
    // The MapView is resumed before the superclass; a city walk route takes precedence over a
    // layer route.
    mapView.onResume();
    super.onResume();
    if (!maybeCalculateCityWalkRoute()) {
      maybeCalculateLayerWalkRoute();
    }

    updateButtons();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }

  @Override
  protected void removeFavorite(UserPoi pin) {
  }

  private void removeAllMarkers() {
    // Removes every place marker; the route polyline stays on the map.
    for (Marker marker : markerMap.values()) {
      map.removeMarker(marker);
    }
    placeMap.clear();
    markerMap.clear();
  }

  /**
   * Looks up the place by marker id first so both maps lose their entries before the marker leaves
   * the map.
   */
  private void removeMarker(Marker markerView) {
    NameWithLocation val = placeMap.get(new Long(markerView.getId()));
    placeMap.remove(new Long(markerView.getId()));
    if (val != null) {
      markerMap.remove(val.getId());
    }
    map.removeMarker(markerView);
  }

  /**
   * Replaces the marker with a new one of the other size; the new marker has a new id and becomes
   * selectedMarker even when deselecting.
   */
  private void setMarkerSelected(Marker markerView, boolean isSelected) {
    NameWithLocation poi = placeMap.get(new Long(markerView.getId()));
    if (poi != null) {
      removeMarker(markerView);
      selectedMarker = addMarkerToMapForPlace(poi, isSelected);
      if (selectedMarker != null && isSelected) {
        // Selecting the new marker can trigger a marker click, and the flag makes the listener
        // skip that one; it is cleared once the call returns.
        this.ignoreNextClickEvent = true;
        map.selectMarker(selectedMarker);
        this.ignoreNextClickEvent = false;
      }
    }
  }

  /**
   * Wires the three floating buttons; each shows its name as a toast on long press.
   */
  private void setupButtons() {
    myLocationButton = findViewById(R.id.my_location);
    myLocationButton.setOnLongClickListener(createTooltipListener(R.string.my_location));
    myLocationButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // If we do not have permission yet, request it.
        if (ContextCompat.checkSelfPermission(MapboxMapActivity.this,
            Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
          // The permission request does not wait for an answer, so the camera moves right away
          // only if a device location is already known.
          ActivityCompat.requestPermissions(
              MapboxMapActivity.this,
              new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
              2213);
        }
        gotoMyLocation();
      }
    });

    markersButton = (ImageButton) findViewById(R.id.toggle_markers);
    markersButton.setOnLongClickListener(createTooltipListener(R.string.toggle_markers));
    markersButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        filterPlaces(!placesVisible, favoritesVisible);
      }
    });

    favoritesButton = (ImageButton) findViewById(R.id.toggle_favorites);
    favoritesButton.setOnLongClickListener(createTooltipListener(R.string.toggle_favorites));
    favoritesButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        filterPlaces(placesVisible, !favoritesVisible);
      }
    });
  }

  /**
   * Called once the map is ready: forwards long presses, disables rotation, handles marker clicks,
   * recomputes visible markers on scroll and camera change, and sets the first camera position.
   */
  public void setupMap() {
    final GestureDetector gestureDetector = new GestureDetector(this,
        new GestureDetector.SimpleOnGestureListener() {
          @Override
          public void onLongPress(MotionEvent event) {
            onMapLongPress(event);
          }
        });
    mapView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning the detector's result lets unhandled touches go on to the map's own gestures.
        return gestureDetector.onTouchEvent(event);
      }
    });
    map.getUiSettings().setRotateGesturesEnabled(false);
    // Returning true marks the click as handled by this listener; false is returned for an ignored
    // click, a marker with no place, or a second click on the selected marker, which deselects it.
    map.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(@NonNull Marker marker) {
        boolean clicked;
        if (ignoreNextClickEvent) {
          ignoreNextClickEvent = false;
          clicked = false;
        } else if (marker != selectedMarker) {
          // The old selection is shrunk back first, then the clicked marker is enlarged and its
          // place details are shown.
          if (selectedMarker != null) {
            setMarkerSelected(MapboxMapActivity.this.selectedMarker, false);
          }

          NameWithLocation val = placeMap.get(new Long(marker.getId()));
          if (val == null) {
            clicked = false;
          } else {
            clicked = true;
            setMarkerSelected(marker, true);
            showDetails(val, null);
          }
        } else {
          setMarkerSelected(MapboxMapActivity.this.selectedMarker, false);
          selectedMarker = null;
          clicked = false;
        }

        return clicked;
      }
    });

    map.setOnScrollListener(new MapboxMap.OnScrollListener() {
      @Override
      public void onScroll() {
        calculatePlacesToShow();
      }
    });

    map.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
      @Override
      public void onCameraChange(CameraPosition position) {
        calculatePlacesToShow();
      }
    });

    map.setMyLocationEnabled(true);

    // jump to the initial center & zoom unless this has been resumed at least twice.
    if (!isResumedAtLeastTwice()) {
      // If the first place is not known yet, the map shows the whole world until the callback sets
      // the real camera.
      if (!firstFuture.isDone()) {
        // show the world while waiting for the first place.
        map.moveCamera(CameraUpdateFactory.zoomTo(0));
      }
      Futures.addCallback(firstFuture, new FutureCallback<NameWithLocation>() {
        private void setZoomAndCenter(@Nullable Location camera) {
          // Both callbacks pass null, so the position always comes from getInitialLocation and the
          // zoom from getInitialZoom, whether loading the first place succeeded or failed.
          Location initialCoordinate = camera == null ? getInitialLocation() : camera;
          float initialZoom = getInitialZoom();

          map.setCameraPosition(
              new CameraPosition.Builder().zoom(initialZoom).target(
                  new LatLng(initialCoordinate)
              ).build());
        }

        @Override
        public void onFailure(Throwable t) {
          setZoomAndCenter(null);
        }

        @Override
        public void onSuccess(NameWithLocation first) {
          setZoomAndCenter(null);
        }
      }, new HandlerThreadExecutor());
    }
  }

  @Override
  protected void showDetails(NameWithLocation place, CharSequence distance) {
    // After the details are shown, any selected marker's info window is closed.
    super.showDetails(place, distance);
    if (map != null) {
      map.deselectMarkers();
    }
  }

  @Override
  protected void updateMarker(UserPoi marker) {

  }

  /**
   * Builds a geo URI such as "geo:52.1,4.3?q=Name", with the query added only when an initial
   * focus exists, and opens it as a new document; a toast is shown if no app can handle it.
   */
  private void showLocationInOtherApp(final Location gpsLocation) {
    String uri = "geo:" + gpsLocation.getLatitude() + "," + gpsLocation.getLongitude();
    String question;
    if (initialFocus != null) {
      question = "q=" + initialFocus.getName();
      uri += "?" + question;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.oops_nobody_else_offered_to_display_the_location,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Each button's image shows the action a tap performs: the hide image while that list is
   * visible, the show image otherwise.
   */
  private void updateButtons() {
    markersButton.setImageResource(placesVisible ?
        R.drawable.map_button_markers_hide : R.drawable.map_button_markers_show);
    favoritesButton.setImageResource(favoritesVisible ?
        R.drawable.map_button_favorites_hide : R.drawable.map_button_favorites_show);
  }
}
