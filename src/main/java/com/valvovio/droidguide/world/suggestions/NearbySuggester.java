/*
 * A base class for location-based suggesters. It supplies the nearby icon and two helpers that
 * store a Location in ContentValues under prefix + "Lat" and prefix + "Lon" and rebuild one from
 * those keys.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;
import android.location.Location;

public abstract class NearbySuggester extends Suggester {

  public NearbySuggester(SuggestionManager manager, Store store) {
    super(manager, store);
  }

  protected void addLocationToContentValues(ContentValues state, String prefix, Location location) {
    state.put(prefix + "Lat", location.getLatitude());
    state.put(prefix + "Lon", location.getLongitude());
  }

  public String getIcon() {
    return "nearby";
  }

  /**
   * Reads back what addLocationToContentValues wrote under the same prefix, and both keys must be
   * present because getAsDouble's result is unboxed into the setters. The rebuilt Location has a
   * null provider and holds only coordinates.
   */
  protected Location getLocationFromContentValues(ContentValues state, String prefix) {
    Location last = new Location((String) null);
    last.setLatitude(state.getAsDouble(prefix + "Lat"));
    last.setLongitude(state.getAsDouble(prefix + "Lon"));
    return last;
  }
}
