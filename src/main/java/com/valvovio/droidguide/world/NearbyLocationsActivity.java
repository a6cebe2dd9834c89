package com.valvovio.droidguide.world;

import android.location.Location;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The guide's destinations around a point (extra "gpslocation"; the location's own position when
 * missing), nearest first, leaving out the location itself. Started from a location's page and
 * the map with extras "guide", "location", "gpslocation" and "gpslocationisreference".
 */
public class NearbyLocationsActivity extends BaseNearbyActivity {
  static final float MAX_DISTANCE_METERS = 100000;
  static final int MAX_PLACES = 50;

  /**
   * The destinations within maxMeters of the anchor, other than the one with excludedId, nearest
   * first, at most max of them.
   */
  static List<Feature> nearbyLocations(List<Feature> locations, String excludedId,
      Location anchor, float maxMeters, int max) {
    List<Feature> near = Lists.newArrayList();
    for (Feature location : locations) {
      if (location.getId().equals(excludedId) || !location.hasLocation()
          || location.getDistanceTo(anchor) > maxMeters) {
        continue;
      }
      location.setDistanceTo(anchor);
      near.add(location);
    }
    Collections.sort(near, new Comparator<Feature>() {
      @Override
      public int compare(Feature lhs, Feature rhs) {
        return Integer.compare(lhs.getDistance(), rhs.getDistance());
      }
    });
    return near.subList(0, Math.min(max, near.size()));
  }

  @Override
  void showPlaces(PlaceListView list, Location anchor, TagManager loaded) {
    LocationSnippet root = locationStore.getRootLocation();
    List<Feature> locations = nearbyLocations(locationStore.getSubLocationsAsFeatures(root, null),
        getLocation().getId(), anchor, MAX_DISTANCE_METERS, MAX_PLACES);
    list.showLocationsNearGpsLocation(anchor, locations, getLocation(), loaded);
  }
}
