package com.valvovio.droidguide.world;

import android.location.Location;

import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.List;

/**
 * The guide's destinations around a point (extra "gpslocation"; the location's own position when
 * missing), nearest first, leaving out the location itself. Started from a location's page and
 * the map with extras "guide", "location", "gpslocation" and "gpslocationisreference".
 */
public class NearbyLocationsActivity extends BaseNearbyActivity {
  static final float MAX_DISTANCE_METERS = 100000;
  static final int MAX_PLACES = 50;

  @Override
  void showPlaces(PlaceListView list, Location anchor, TagManager loaded) {
    LocationSnippet root = locationStore.getRootLocation();
    List<Feature> locations = nearest(
        locationStore.getSubLocationsAsFeatures(root, null).iterator(), getLocation().getId(),
        anchor, MAX_DISTANCE_METERS, MAX_PLACES);
    list.showLocationsNearGpsLocation(anchor, locations, getLocation(), loaded);
  }
}
