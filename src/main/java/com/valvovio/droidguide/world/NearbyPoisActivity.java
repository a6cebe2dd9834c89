package com.valvovio.droidguide.world;

import android.location.Location;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The places of the guide around a point (extra "gpslocation"; the location's own position when
 * missing), nearest first. Started from a place page, the map and the lists with extras "guide",
 * "location", "gpslocation" and "gpslocationisreference".
 */
public class NearbyPoisActivity extends BaseNearbyActivity {
  static final float MAX_DISTANCE_METERS = 5000;
  static final int MAX_PLACES = 50;

  /**
   * The location's pois within maxMeters of the anchor, nearest first, at most max of them.
   */
  static List<Feature> nearbyPois(Iterator<Feature> pois, Location anchor, float maxMeters,
      int max) {
    List<Feature> near = Lists.newArrayList();
    while (pois.hasNext()) {
      Feature poi = pois.next();
      if (poi.hasLocation() && poi.getDistanceTo(anchor) <= maxMeters) {
        poi.setDistanceTo(anchor);
        near.add(poi);
      }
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
    List<Feature> pois = nearbyPois(loaded.getPoisIterator(), anchor, MAX_DISTANCE_METERS,
        MAX_PLACES);
    list.showPoisNear(pois, getLocation(), loaded, anchor);
  }
}
