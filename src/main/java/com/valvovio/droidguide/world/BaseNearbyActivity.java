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
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A list of places around a point (extra "gpslocation"; the location's own position when
 * missing), titled "nearby places", each opening through {@link UrlDispatcher}. Subclasses pick
 * the places in {@link #showPlaces}.
 */
abstract class BaseNearbyActivity extends GuideTrackedFragmentActivity {
  private PlaceListView list;

  /**
   * Shows the places near anchor in list; called once the tags are loaded.
   */
  abstract void showPlaces(PlaceListView list, Location anchor, TagManager loaded);

  /**
   * The features within maxMeters of the anchor, other than the one with excludedId, nearest
   * first, at most max of them.
   */
  static List<Feature> nearest(Iterator<Feature> features, @Nullable String excludedId,
      Location anchor, float maxMeters, int max) {
    List<Feature> near = Lists.newArrayList();
    while (features.hasNext()) {
      Feature feature = features.next();
      // Features without a position are skipped. A null excludedId never equals an id, so it
      // excludes nothing.
      if (feature.hasLocation() && !feature.getId().equals(excludedId)
          && feature.getDistanceTo(anchor) <= maxMeters) {
        // The distance is recorded on the feature before sorting by distance.
        feature.setDistanceTo(anchor);
        near.add(feature);
      }
    }
    Collections.sort(near, NameWithLocation.DISTANCE_COMPARATOR);
    // The result is a view of near. A max above the count returns all, 0 returns none, and a
    // negative max throws.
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

    // Kept for onPause and onResume; it stays null when onCreate returned early while finishing,
    // hence the null checks there.
    list = new PlaceListView(this);
    setContentView(list);
    MenuUtil.prepareListNavigationMode(this, getLocation(), getString(R.string.nearby_places));
    list.setListener(new PlaceListView.Listener() {
      @Override
      public void onClick(Place place) {
        if (place instanceof Feature) {
          ((Feature) place).setLocationStore(locationStore);
        }
        UrlDispatcher.dispatch(BaseNearbyActivity.this, place);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, Place place) {
      }
    });
    // Places are shown only after the tags have loaded.
    Futures.addCallback(tagManager.getLoadedFuture(), new SimpleFutureCallback<TagManager>() {
      @Override
      public void onSuccess(TagManager loaded) {
        showPlaces(list, anchor, loaded);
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
