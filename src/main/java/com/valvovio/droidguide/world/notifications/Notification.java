/*
 * Builds the payload that registers this device's push token with the server: the current
 * position, the stored registration id, the most recently opened location, and the app's id,
 * version and platform. NotificationSyncAdapter creates instances only while a token is stored,
 * and nothing from the server is read back.
 */
package com.valvovio.droidguide.world.notifications;

import android.location.Location;

import com.google.common.collect.Maps;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.sync.Synchronizable;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public class Notification implements Synchronizable {
  @Override
  public Map getJsonSyncData() {
    Map data = Maps.newHashMap();
    Location location = LocationRequester.get().getLocation();
    // Without a location fix, both coordinates are sent as 0.
    data.put("lat", location == null ? 0 : location.getLatitude());
    data.put("lng", location == null ? 0 : location.getLongitude());
    data.put("notification_token", GcmIntentService.getRegistrationId());
    List<String> lastOpenedLocationIds = UserDatabase.get().getLastOpenedLocationIds(1);
    // Asks for a single id; when the history is empty it sends "" rather than leaving the key out.
    data.put("last_opened_loc_id", lastOpenedLocationIds.isEmpty() ? "" : lastOpenedLocationIds.get(0));
    data.put("app", LocationStoreInstaller.getBundledGuideManifest().getId());
    data.put("version", Analytics.getPackageVersion());
    data.put("platform", "Android");
    return data;
  }

  /**
   * Empty body: replies for this type change no local state.
   */
  @Override
  public void updateFromJsonSyncData(Map thingMap) throws RuntimeException, ParseException {
  }
}
