/*
 * Package-private enum of reasons passed to requestNewSuggestions; the activity here uses two of
 * them.
 */
package com.valvovio.droidguide.world.suggestions;

enum TriggerReason {
  PullToRefresh, AppWasStarted, SuggestionPageNavigated, SuggestionTimeInterval;
}
