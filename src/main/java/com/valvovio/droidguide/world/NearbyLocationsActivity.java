package com.valvovio.droidguide.world;

import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.SimpleFutureCallback;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The guide's destinations around a point (extra "gpslocation"; the location's own position when
 * missing), nearest first, leaving out the location itself. Started from a location's page and
 * the map with extras "guide", "location", "gpslocation" and "gpslocationisreference".
 */
public class NearbyLocationsActivity extends GuideTrackedFragmentActivity {
  static final float MAX_DISTANCE_METERS = 100000;
  static final int MAX_PLACES = 50;

  private PlaceListView list;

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
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The guide isn't ready: the wait screen took over.
    if (isFinishing()) {
      return;
    }
    setLocation();
    Location extra = getIntent().getParcelableExtra("gpslocation");
    final Location anchor = extra != null ? extra : getLocation().getLocation();

    list = new PlaceListView(this);
    setContentView(list);
    MenuUtil.prepareListNavigationMode(this, getLocation(), getString(R.string.nearby_places));
    list.setListener(new PlaceListView.Listener() {
      @Override
      public void onClick(Place place) {
        if (place instanceof Feature) {
          ((Feature) place).setLocationStore(locationStore);
        }
        UrlDispatcher.dispatch(NearbyLocationsActivity.this, place);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, Place place) {
      }
    });
    Futures.addCallback(tagManager.getLoadedFuture(), new SimpleFutureCallback<TagManager>() {
      @Override
      public void onSuccess(TagManager loaded) {
        LocationSnippet root = locationStore.getRootLocation();
        List<Feature> locations = nearbyLocations(
            locationStore.getSubLocationsAsFeatures(root, null), getLocation().getId(), anchor,
            MAX_DISTANCE_METERS, MAX_PLACES);
        list.showLocationsNearGpsLocation(anchor, locations, getLocation(), loaded);
      }
    }, new HandlerThreadExecutor());
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (list != null) {
      list.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (list != null) {
      list.onResume();
    }
  }
}
