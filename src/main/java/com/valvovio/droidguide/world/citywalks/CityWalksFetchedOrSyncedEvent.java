/*
 * Bus event tying a fetch or sync to one location by id; listeners use isFor to react only to the
 * location they show.
 */
package com.valvovio.droidguide.world.citywalks;

import com.valvovio.droidguide.world.location.LocationSnippet;

public class CityWalksFetchedOrSyncedEvent {
  private final String locationId;

  public CityWalksFetchedOrSyncedEvent(LocationSnippet locationSnippet) {
    this.locationId = locationSnippet.getId();
  }

  public CityWalksFetchedOrSyncedEvent(String locationId) {
    this.locationId = locationId;
  }

  public boolean isFor(LocationSnippet cur) {
    // The argument must be non-null, since its id is read directly.
    return cur.getId().equals(locationId);
  }
}
