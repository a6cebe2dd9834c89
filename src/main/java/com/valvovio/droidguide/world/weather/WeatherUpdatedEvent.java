/*
 * Carries the location whose weather was just updated; construction rejects a null location
 * through Preconditions.checkNotNull.
 */
package com.valvovio.droidguide.world.weather;

import com.google.common.base.Preconditions;
import com.valvovio.droidguide.world.location.LocationSnippet;

public class WeatherUpdatedEvent {
  public final LocationSnippet location;

  public WeatherUpdatedEvent(LocationSnippet location) {
    Preconditions.checkNotNull(location);
    this.location = location;
  }
}
