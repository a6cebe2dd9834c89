package com.valvovio.droidguide.sensors;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.common.collect.Maps;
import com.valvovio.droidguide.util.RectD;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.location.LocationSnippet;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * Provides updates on the location of the device. Listeners provide a
 * bounding-box to limit location updates. If you pass in null as the
 * bounding-box, then notifications will come for all locations.
 * <p>
 * This is a shared resource: if two people ask for location-updates then they
 * both receive updates. Deregister when done to reduce power-consumption.
 * </p>
 * <p>
 * Powered by the Android platform's Geo location service.
 * </p>
 */
public class LocationRequester {
  private static final int FRESH_THRESHOLD_MILLIS = 1000 * 60 * 2;
  private static final long MIN_TIME_DELTA_MILLIS = 10000;
  private static final float MIN_DISTANCE_DELTA_METERS = 0;

  private static LocationRequester singleton;

  private final CopyOnWriteArraySet<Listener> listeners;
  private final Map<Listener, RectD> boxes;
  private final LocationListener locationListener;
  private Location currentLocation;
  /**
   * An additional listener on the passive provider. It is registered once and
   * kept, independent of the app's own listeners.
   */
  private LocationListener passiveLocationListener;

  private boolean isRunning;
  private final LocationManager locationManager;

  /**
   * Receive updates from us when a better location is known.
   */
  public static interface Listener {

    /**
     * Notifies interested listeners of new location information. Only called in
     * the main (UI) thread.
     */
    void onLocationUpdatedSignificantly(Location newLocation);
  }

  private LocationRequester() {
    listeners = new CopyOnWriteArraySet<Listener>();
    boxes = Maps.newHashMap();
    locationListener = createLocationListener();
    currentLocation = null;
    isRunning = false;
    locationManager = (LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE);
    startPassive();
  }

  private void addListener(Listener l, RectD latLngBounds) {
    synchronized (listeners) {
      listeners.add(l);
      boxes.put(l, latLngBounds);
      // Reading cached fixes before starting may drop the new listener at once if the current fix
      // lies outside its box.
      refresh();
      // The set was just added to and cannot be empty at this point.
      if (!listeners.isEmpty()) {
        start();
      }
    }
  }

  private LocationListener createLocationListener() {
    return new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        updateLocation(location);
      }

      @Override
      public void onProviderDisabled(String provider) {}

      @Override
      public void onProviderEnabled(String provider) {}

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
  }

  public static synchronized LocationRequester get() {
    if (singleton == null) {
      singleton = new LocationRequester();
    }
    // Every call pulls the last known fixes, so callers see a newer cached location without
    // waiting for an update.
    singleton.refresh(); // In case a new location is available.
    return singleton;
  }

  /**
   * Determines whether one Location reading is better than the current one.
   * 
   * @param location The new Location that you want to evaluate
   * @param currentBestLocation The current Location fix, to which you want to
   *        compare the new one
   * @return whether new location is better.
   */
  protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (location == null) {
      // No new location is never better
      return false;
    }
    if (currentBestLocation == null) {
      // A new location is always better than no location
      return true;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    // Two minutes in either direction decides the result from time alone, before accuracy is
    // compared.
    boolean isSignificantlyNewer = timeDelta > FRESH_THRESHOLD_MILLIS;
    boolean isSignificantlyOlder = timeDelta < -FRESH_THRESHOLD_MILLIS;
    boolean isNewer = timeDelta > 0;

    // If it's been more than two minutes since the current location, use
    // the new location
    if (isSignificantlyNewer) {
      return true;
    } else if (isSignificantlyOlder) {
      // If the new location is more than two minutes older, it must be
      // worse
      return false;
    }

    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    // A newer fix from the same provider may be up to 200 meters less accurate and still win.
    boolean isMuchLessAccurate = accuracyDelta > 200;

    // Check if the last location came from the same provider
    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation
        .getProvider());

    // Determine location quality using a combination of timeliness and accuracy
    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isMuchLessAccurate && isFromSameProvider) {
      return true;
    }
    return false;
  }

  private boolean isProviderAvailableAndEnabled(String provider) {
    boolean result = false;
    try {
      // Unknown provider names throw rather than return false, so they are treated as disabled.
      result = locationManager.isProviderEnabled(provider);
    } catch (IllegalArgumentException e) {
      // No such provider.
    }
    return result;
  }

  /**
   * Checks whether two providers are the same.
   */
  private static boolean isSameProvider(String provider1, String provider2) {
    // Two null providers count as the same.
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }

  private void refresh() {
    for (String provider : locationManager.getAllProviders()) {
      if (isProviderAvailableAndEnabled(provider)) {
        try {
          // A null last known fix is rejected by isBetterLocation and changes nothing.
          updateLocation(locationManager.getLastKnownLocation(provider));
        } catch (SecurityException e) {
          Log.d("Valvovio", "Failed to request location updates from provider: " + provider);
        }
      }
    }
  }

  /**
   * Register to provide updates from all providers.
   * 
   * @param locationListener The listener that should be informed.
   * @return true if the user has a provider enabled and available.
   */
  private boolean requestLocationUpdatesFromAllProviders(LocationListener locationListener) {
    boolean hasLocation = false;
    for (String provider : locationManager.getAllProviders()) {
      // The passive provider is skipped here because startPassive manages it with its own
      // listener, which stop never removes.
      if ("passive".equals(provider)) {
        // Ignore this provider, so we can start a special one.
        continue;
      }
      // The request happens first so every provider is registered; putting hasLocation first would
      // skip the rest after the first success.
      hasLocation = requestLocationUpdatesFromProvider(provider, locationListener) || hasLocation;
    }
    return hasLocation;
  }

  /**
   * Register to provide updates from the given provider.
   * 
   * @param locationListener The listener that should be informed.
   * @return true if the provider is enabled and available.
   */
  private boolean requestLocationUpdatesFromProvider(String provider,
      LocationListener locationListener) {
    boolean hasProvider = isProviderAvailableAndEnabled(provider);
    if (!hasProvider) {
      return false;
    }
    try {
      locationManager.requestLocationUpdates(provider, MIN_TIME_DELTA_MILLIS,
          MIN_DISTANCE_DELTA_METERS, locationListener);
    } catch (SecurityException e) {
      // The application has not been granted the correct permissions.
      Log.d("Valvovio", "Failed to request location updates from provider: " + provider);
      return false;
    }
    return true;
  }

  private void start() {
    if (!isRunning) {
      // Stays false when no provider could be registered, so a later start tries again.
      isRunning = requestLocationUpdatesFromAllProviders(locationListener);
    }
  }

  private synchronized void startPassive() {
    // Registers at most once; if registration fails the field stays null and restart can retry.
    if (passiveLocationListener == null) {
      LocationListener listener = createLocationListener();
      if (requestLocationUpdatesFromProvider("passive", listener)) {
        passiveLocationListener = listener;
      }
    }
  }

  private void stop() {
    if (isRunning) {
      // The passive listener stays registered.
      isRunning = false;
      try {
        locationManager.removeUpdates(locationListener);
      } catch (SecurityException e) {
        // ignore.
      }
    }
  }

  private void updateLocation(Location location) {
    if (isBetterLocation(location, currentLocation)) {
      currentLocation = location;
      Context ctx = App.get();
      // Creates a Handler on the main looper, so callbacks reach listeners on the UI thread
      // whatever thread reported the fix.
      final Handler h = new Handler(ctx.getMainLooper());
      for (final Listener l : listeners) {
        RectD llb = boxes.get(l);
        // Any listener whose box does not contain the new fix is removed, so with a city box it
        // stops getting updates once the device leaves the city.
        if ((llb != null) && llb.contains(currentLocation)) {
          // Listeners are notified on the main thread.
          h.post(new Runnable() {
            @Override
            public void run() {
              // This captures the location parameter rather than the field, so each posted
              // runnable delivers the fix that triggered it.
              l.onLocationUpdatedSignificantly(location);
            }
          });
        } else {
          // This listener is out of scope. It must be destroyed.
          removeListener(l);
        }
      }
    }
  }

  /**
   * Start listening for updates to location. Be careful when using this method,
   * because if you forget to remove the listener, it will cause your app to
   * continue using a lot of power.
   */
  public void addListener(Listener l, @Nullable LocationSnippet city) {
    // A null city uses a box from -360 to 360 on both axes, which should contain every valid
    // coordinate.
    addListener(
        l,
        city == null ? new RectD(-360, -360, 360, 360) : city.getLatLngBounds()
            );
  }

  /**
   * Gets the most recent location observed.
   */
  public @Nullable Location getLocation() {
    return currentLocation;
  }

  /**
   * Returns the best location we have (which may be out of date or not
   * accurate, but is near) or just the center of the city.
   */
  public Location getLocationOrCityCenter(LocationSnippet city) {
    Location l = getLocation();
    // Falls back to the city center when there is no fix or the fix lies outside the city.
    if ((l == null) || !city.contains(l)) {
      l = city.getLocation();
    }
    return l;
  }

  /**
   * Stop listening for location updates.
   */
  public void removeListener(Listener l) {
    synchronized (listeners) {
      listeners.remove(l);
      boxes.remove(l);
      if (listeners.isEmpty()) {
        stop();
      }
    }
  }

  /**
   * Restart the location request.
   */
  public void restart() {
    // Stops before starting, because start does nothing while isRunning is true.
    stop();
    startPassive();
    start();
  }
}
