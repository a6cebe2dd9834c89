/*
 * Lists places through PlaceAdapter, but takes each row's icon from the place's getIcon using the
 * LocationStore given at construction rather than the default icon.
 */
package com.valvovio.droidguide.world;

import android.content.Context;

import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.List;

public class PoiAdapter extends PlaceAdapter {
  private LocationStore locationStore;

  public PoiAdapter(List<? extends Place> places, ImageLoader imageLoader, Context context, LocationStore locationStore) {
    super(places, imageLoader, context);
    this.locationStore = locationStore;
  }

  @Override
  protected int getIcon(Place place) {
    return place.getIcon(locationStore);
  }
}
