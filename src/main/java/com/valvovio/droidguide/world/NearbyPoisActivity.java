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
import com.valvovio.droidguide.world.location.Place;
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
public class NearbyPoisActivity extends GuideTrackedFragmentActivity {
  static final float MAX_DISTANCE_METERS = 5000;
  static final int MAX_PLACES = 50;

  private PlaceListView list;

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
        UrlDispatcher.dispatch(NearbyPoisActivity.this, place);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, Place place) {
      }
    });
    Futures.addCallback(tagManager.getLoadedFuture(), new SimpleFutureCallback<TagManager>() {
      @Override
      public void onSuccess(TagManager loaded) {
        List<Feature> pois = nearbyPois(loaded.getPoisIterator(), anchor, MAX_DISTANCE_METERS,
            MAX_PLACES);
        list.showPoisNear(pois, getLocation(), loaded, anchor);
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
