/*
 * Event posted after layers for a location are stored; isFor lets subscribers check whether it
 * concerns their location by id.
 */
package com.valvovio.droidguide.world.layer;

import com.valvovio.droidguide.world.location.LocationSnippet;

public class LayersFetchedEvent {
  private final String locationId;

  public LayersFetchedEvent(LocationSnippet location) {
    this.locationId = location.getId();
  }

  public LayersFetchedEvent(String locationId) {
    this.locationId = locationId;
  }

  public boolean isFor(LocationSnippet location) {
    return location.getId().equals(locationId);
  }
}
