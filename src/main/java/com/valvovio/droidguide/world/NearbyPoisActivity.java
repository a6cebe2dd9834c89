package com.valvovio.droidguide.world;

import android.location.Location;

import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.List;

/**
 * The places of the guide around a point (extra "gpslocation"; the location's own position when
 * missing), nearest first. Started from a place page, the map and the lists with extras "guide",
 * "location", "gpslocation" and "gpslocationisreference".
 */
public class NearbyPoisActivity extends BaseNearbyActivity {
  /**
   * Places are searched within 5 km, far closer than the 100 km used for locations, and at most 50
   * are kept.
   */
  static final float MAX_DISTANCE_METERS = 5000;
  static final int MAX_PLACES = 50;

  @Override
  void showPlaces(PlaceListView list, Location anchor, TagManager loaded) {
    // Null excludes nothing. A place's own page doesn't remove the place from this list.
    List<Feature> pois = nearest(loaded.getPoisIterator(), null, anchor, MAX_DISTANCE_METERS,
        MAX_PLACES);
    list.showPoisNear(pois, getLocation(), loaded, anchor);
  }
}
