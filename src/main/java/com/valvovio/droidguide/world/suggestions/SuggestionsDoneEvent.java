/*
 * Immutable event carrying a single LocationSnippet, set once in its constructor.
 */
package com.valvovio.droidguide.world.suggestions;

import com.valvovio.droidguide.world.location.LocationSnippet;

public class SuggestionsDoneEvent {
  public final LocationSnippet location;

  public SuggestionsDoneEvent(LocationSnippet location) {
    this.location = location;
  }
}
