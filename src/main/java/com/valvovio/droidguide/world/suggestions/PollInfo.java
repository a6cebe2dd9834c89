/*
 * An immutable snapshot of why a poll happened and how long ago suggestions were last shown,
 * passed to the suggesters' poll methods.
 */
package com.valvovio.droidguide.world.suggestions;

import java.util.Date;

public class PollInfo {
  public final TriggerReason triggerReason;

  public final long lastSuggesterSuggestionTicks;
  public final long lastAnySuggestionTicks;
  public final String lastSuggestionProvidedBy;

  public final boolean isInLocation;

  public PollInfo(TriggerReason triggerReason, long lastSuggesterSuggestionTicks, long lastAnySuggestionTicks, boolean isInLocation, String lastSuggestionProvidedBy) {
    this.triggerReason = triggerReason;

    Date now = new Date();
    // Both tick fields store elapsed milliseconds, not timestamps. For example, a last suggestion
    // at time T polled at T + 90000 stores 90000.
    this.lastSuggesterSuggestionTicks = now.getTime() - lastSuggesterSuggestionTicks;
    this.lastAnySuggestionTicks = now.getTime() - lastAnySuggestionTicks;

    this.isInLocation = isInLocation;
    this.lastSuggestionProvidedBy = lastSuggestionProvidedBy;
  }
}
