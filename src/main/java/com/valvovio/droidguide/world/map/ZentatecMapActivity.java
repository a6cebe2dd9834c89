/*
 * Runs the map screen on the zentatec SDK. onCreate sets the SDK paths, starts the SDK once, may
 * install bundled map data, then lets the base activity inflate the layout before taking the map
 * view. When the surface is created, the activity hides the spinner and, only on the first resume,
 * applies the start zoom and centre. These come from values saved in onPause, the focus, the
 * current location or the device, tried in that order. A long press opens a menu for showing
 * nearby places, sharing, opening another app or adding a pin.
 */
package com.valvovio.droidguide.world.map;

import static com.google.common.collect.Lists.newArrayList;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.common.collect.ImmutableSet;
import com.zentatec.ngx.SKMapSurfaceView;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.listener.SKMapUpdateListener;
import com.zentatec.ngx.settings.SKMapsInitSettings;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Integration with zentatec maps.
 */
public class ZentatecMapActivity extends MapActivity implements SurfaceListener {
  /**
   * Ids compared against a focused LocationSnippet's id in getInitialZoom. A very big country
   * opens at zoom 5 and a big one at zoom 6.
   */
  private static final Set<String> VERY_BIG_COUNTRIES = ImmutableSet.of("Russia", "Canada", "People27s_Republic_of_China",
      "United_States", "Brazil", "Australia");
  private static final Set<String> BIG_COUNTRIES = ImmutableSet.of("India", "Argentina", "Kazakhstan", "Algeria", "Saudi_Arabia",
      "Mexico", "Indonesia", "Sudan", "Libya", "Iran", "Mongolia", "Peru", "Chad", "Niger", "Angola", "Mali",
      "South_Africa", "Colombia", "Ethiopia", "Bolivia", "Mauritania", "Egypt", "Nigeria", "Venezuela",
      "Namibia", "Pakistan", "Mozambique", "Turkey", "Chile", "Zambia");

  /** Supplies the map. */
  private SKMapSurfaceView mapView;

  /**
   * Finds location to show map initially.
   */
  final Location getInitialLocation() {
    Location location;
    // The centre saved in onPause is used once and then cleared, so a later call falls through to
    // the focus or location.
    if (rememberedCenter != null) {
      location = rememberedCenter;
      rememberedCenter = null;
    } else if (focus != null) {
      location = focus.getLocation();
    } else {
      LocationSnippet currentLocation = getLocation();
      if (currentLocation != null) {
        location = currentLocation.getLocation();
      } else {
        // The device fix is returned as is. When there is none, the fallback is a Location with no
        // provider.
        Location deviceLocation = this.locationRequester.getLocation();
        if (deviceLocation != null) {
          return deviceLocation;
        }
        location = new Location((String) null);
      }
    }
    return location;
  }

  /**
   * Finds zoom to show map initially.
   */
  final float getInitialZoom() {
    // The zoom saved in onPause is used once. It is then reset to -1, and any value of zero or
    // less means nothing is saved.
    if (rememberedZoom > 0) {
      float ret = rememberedZoom;
      rememberedZoom = -1;
      return ret;
    }
    float zoom;
    LocationSnippet location = getLocation();
    // With no current location or at world level, the zoom depends only on what kind of thing is
    // focused.
    if (location == null || locationStore.isWorld()) {
      if (focus != null && focus instanceof LocationSnippet) {
        LocationSnippet l = (LocationSnippet)focus;
        // "Canada" gives 5, "Peru" gives 6, any other region, shaped region or country gives 7,
        // and everything else gives 8.
        zoom = VERY_BIG_COUNTRIES.contains(l.getId()) ? 5 : BIG_COUNTRIES.contains(l.getId()) ? 6 : l.isRegion() || l.isShapedRegion() || l.isCountry() ? 7 : 8;
      } else {
        zoom = 3.5f;
      }
    } else {
      // When either around-map dimension is missing: poi mode with a zero width opens at 15 with a
      // focus or 14 without, and otherwise at 12.
      if (location.getAroundMapWidth() == 0 || location.getAroundMapHeight() == 0) {
        if ("poi".equals(mode) && location.getAroundMapWidth() == 0) {
          if (focus != null) {
            zoom = 15;
          } else {
            zoom = 14;
          }
        } else {
          zoom = 12;
        }
      } else {
        // Each around-map unit is scaled by 256 px. The zoom is 14 minus log2 of the larger
        // content-to-screen ratio. A width of 8 gives 2048 px, which on a 1024 px screen is a
        // ratio of 2, so the zoom is 13 if that ratio is the larger one.
        double mapWidthPx = location.getAroundMapWidth() * 256;
        double mapHeightPx = location.getAroundMapHeight() * 256;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double log2 = Math.log(2);
        double x = Math.log(Math.max((float)(mapWidthPx / metrics.widthPixels), (float)(mapHeightPx / metrics.heightPixels)));
        zoom = (float)(14 - (x / log2));
      }
    }
    return zoom;
  }

  public static void initializeZentatecMaps() {
    // Starts the SDK only once per process. It uses the shared settings that
    // initializeZentatecSettings must fill in first.
    if (!SKMaps.getInstance().isSKMapsInitialized()) {
    	// initialise the maps settings
			final SKMapsInitSettings mapsInitSettings = SKMapsInitSettings.getInstance();

      SKMaps.getInstance().initializeMapsWithSettings(mapsInitSettings);

      // Every map update callback is empty, so version events are ignored.
      SKMaps.getInstance().setMapUpdateListener(new SKMapUpdateListener() {
				@Override
        public void onVersionFileDownloadTimeout() {
        }
				@Override
				public void onNoNewVersionDetected() {
				}
				@Override public void onNewVersionDetected(int i) {
				}
				@Override public void onMapVersionSet() {
				}
			});
    }
	}

  /**
   * Initialize the resource paths required by the SDK, by using the <code>SKMapsInitSettings</code> object
   */
  public static void initializeZentatecSettings() {
    // Both SDK paths point under the zentatec directory and get a trailing slash.
    File zentatecDir = LocationStoreInstaller.getZentatecDir();
    SKMapsInitSettings mapsInitSettings = SKMapsInitSettings.getInstance();
    File mapResourcesFile = new File(zentatecDir, "MapResources");
    mapsInitSettings.setMapResourcesPaths(mapResourcesFile.getAbsolutePath() + "/");
    File preinstalled = new File(zentatecDir, "PreinstalledMaps");
    mapsInitSettings.setReadOnlyMapsPath(preinstalled.getAbsolutePath() + "/");

    mapsInitSettings.setDensity(App.get().getResources().getDisplayMetrics().density);

    mapsInitSettings.setOnlineMode(true);

    mapsInitSettings.setCurrentMapStyleFilesFolderPath(0);
  }

  final void shareLocation(Location location) {
		// Formats latitude and longitude with six decimal places, in that order.
		String text = String.format("%.6f, %.6f", location.getLatitude(), location.getLongitude());
		UrlDispatcher.shareText(null, text, R.string.shareLocation, this);
  }

  final void showLocationInOtherApp(Location location) {
    // Builds a geo URI and, when there is a focus, adds its name as the q parameter.
    String uri = "geo:" + location.getLatitude() + "," + location.getLongitude();
    if (focus != null) {
      uri = uri + "?q=" + focus.getName();
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, R.string.no_maps, Toast.LENGTH_LONG).show();
    }
  }

  @Override protected void gotoLocation(Location location) {
    // The SDK call takes longitude before latitude.
    mapView.centerMapOnPosition(location.getLongitude(), location.getLatitude());
  }

  @Override protected boolean isCurrentLocationInLocationBounds() {
    LocationSnippet location = getLocation();
    // True when there is no current location, otherwise true only when the map centre lies inside
    // it.
    return location == null || location.contains(mapContainer.getMapCenter());
  }

  @Override protected void loadPlaces() {
    loadPlaces(400);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
      // Paths are set before the SDK starts, and map data is installed before super.onCreate
      // inflates the layout that holds the map view.
      initializeZentatecSettings();
      initializeZentatecMaps();
      if (!LocationStoreInstaller.isWorldGuide()) {
        String locationDirPath = LocationStoreInstaller.getHomeDirectory();
        LocationStoreInstaller.installZentatecMapData(LocationStoreInstaller.getBundledGuideManifest().getId(), locationDirPath);
      }

      super.onCreate(savedInstanceState, R.layout.map);

    // Both views exist only after super.onCreate has set the R.layout.map content.
    mapView = (SKMapSurfaceView) findViewById(R.id.mapView);
    mapContainer.init(findViewById(R.id.mapContainer), this, this);
  }

  @Override public void onLongPress(float x, float y) {
    LocationSnippet location = getLocation();
    // The menu is not offered at world level or when there is no current location.
    if (location == null || location.isWorld()) {
      return;
    }
    final Location gpsLocation = mapContainer.screenToGps(x, y);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(String.format("%.6f, %.6f", gpsLocation.getLatitude(), gpsLocation.getLongitude()));
    List<String> labels = newArrayList();
    // Ids run parallel to labels, so a clicked position maps to its action even when the pin item
    // is missing.
    final List<Integer> ids = newArrayList();
    labels.add(getString(R.string.showNearby));
    ids.add(0);
    labels.add(getString(R.string.shareLocation));
    ids.add(1);
    labels.add(getString(R.string.show_in_other_maps));
    ids.add(2);
    // The pin option appears only when the location has no destinations.
    if (getLocation() != null && !getLocation().hasDestinations()) {
      labels.add(getString(R.string.dialog_create_pin));
      ids.add(3);
    }
    builder.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        int id = ids.get(which);
        switch (id) {
        case 0:
          showPlacesNearby(gpsLocation);
          break;
        case 1:
          shareLocation(gpsLocation);
          break;
        case 2:
          showLocationInOtherApp(gpsLocation);
          break;
        case 3:
          askForPinName(gpsLocation);
          break;
        default:
          Log.e("Valvovio", "Did not expect dialog item index: " + which);
        }
      }
    });
    builder.create().show();
  }

  @Override public void onPan() {
  }

  @Override protected void onPause() {
    super.onPause();
    // Saves the zoom and centre that getInitialZoom and getInitialLocation use once on the next
    // start.
    rememberedZoom = mapContainer.getZoom();
    rememberedCenter = mapContainer.getMapCenter();

    mapView.onPause();
  }

  @Override protected void onResume() {
    // The map view resumes before the base activity does, and the surface listener is attached
    // again afterwards.
    mapView.onResume();

    super.onResume();
    mapView.setMapSurfaceListener(mapContainer);
  }

  @Override public void onSurfaceCreated() {
    // Posts the work to the UI thread because it changes views.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        findViewById(R.id.mapSpinner).setVisibility(View.GONE);
        if (!isResumedAtLeastTwice()) {
          // Set the initial zoom and centre only on the first resume.
          mapContainer.setZoom(getInitialZoom());
          gotoLocation(getInitialLocation());
        }
        // The trail segment is always cleared, then redrawn for the current destination only in
        // trail mode.
        mapContainer.clearTrailSegment();
        if (asTrail) {
          showTrailSegment(currentDestinationIndex);
        }
      }
    });
  }

  @Override public void onZoom() {
  }


}
