package com.valvovio.droidguide.world;

import android.location.Location;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.Iterator;
import java.util.List;

/**
 * The guide's destinations around a point (extra "gpslocation"; the location's own position when
 * missing), nearest first, leaving out the location itself. Started from a location's page and
 * the map with extras "guide", "location", "gpslocation" and "gpslocationisreference".
 */
public class NearbyLocationsActivity extends BaseNearbyActivity {
  /**
   * Limits handed to nearest(): destinations within 100 km of the anchor, and at most 50 of them.
   */
  static final float MAX_DISTANCE_METERS = 100000;
  static final int MAX_PLACES = 50;

  @Override
  void showPlaces(PlaceListView list, Location anchor, TagManager loaded) {
    // Passing the location's own id is what leaves the location itself out of the list.
    List<Feature> locations = nearest(getDestinations().iterator(), getLocation().getId(),
        anchor, MAX_DISTANCE_METERS, MAX_PLACES);
    list.showLocationsNearGpsLocation(anchor, locations, getLocation(), loaded);
  }

  /**
   * The destinations under the guide's root. The world has none of its own: its destinations are
   * its countries and theirs.
   */
  private List<Feature> getDestinations() {
    LocationSnippet root = locationStore.getRootLocation();
    // Only a world root lists its countries separately. Any other root's sub-locations are its
    // destinations.
    if (!root.isWorld()) {
      return locationStore.getSubLocationsAsFeatures(root, null);
    }
    List<Feature> destinations = Lists.newArrayList();
    Iterator<LocationSnippet> countries = locationStore.getCountryLocationStubs();
    while (countries.hasNext()) {
      LocationSnippet country = countries.next();
      // A country stub carries only an id, parent id, name and position, so the other fields stay
      // null.
      destinations.add(new Feature(null, country.getId(), null, null, null, country.getParentId(),
          null, country.getName(), country.getLatitude(), country.getLongitude(), locationStore));
      // Each country comes before its own sub-locations.
      destinations.addAll(locationStore.getSubLocationsAsFeatures(country, null));
    }
    return destinations;
  }
}
