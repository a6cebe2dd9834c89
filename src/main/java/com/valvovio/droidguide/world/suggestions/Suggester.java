package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;
import android.location.Location;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Base for suggestion engines. State is loaded from the store at construction, changed in memory,
 * and written back only through syncState.
 */
public abstract class Suggester {
  protected final SuggestionManager manager;
  protected final Store store;
  private final ContentValues state;
  
  public Suggester(SuggestionManager manager, Store store) {
    this.manager = manager;
    this.store = store;
    // Called from the base constructor, so getName already returns the subclass name, which keys
    // the state.
    state = store.getSuggesterState(this);
  }

  public static Set<String> deserializeIds(String idsString) {
    Set<String> ids = Sets.newHashSet();
    if (!Strings.isNullOrEmpty(idsString)) {
      // Splitting on commas means an id containing a comma would not round-trip through
      // serializeIds.
      ids.addAll(Arrays.asList(idsString.split(",")));
    }
    return ids;
  }
  
  protected static void putLocationsToContentValues(ContentValues target, String keyPrefix, List<Location> locations) {
    long count = locations.size();
    // Count is stored as a long because getLocationsFromState reads it with getAsLong.
    target.put(keyPrefix + "_count", count);
    int i = 0;
    for (Location l : locations) {
      target.put(keyPrefix + "_" + i + "_lat", l.getLatitude());
      target.put(keyPrefix + "_" + i + "_lng", l.getLongitude());
      i++;
    }
  }

  public static String serializeIds(Set<String> ids) {
    return Joiner.on(',').join(ids);
  }
  
  public void addStateEntries(@Nonnull ContentValues stateEntries) {
    getState().putAll(stateEntries);
  }

  public abstract String getIcon();

  protected Set<String> getIdsFromState(String key) {
    return deserializeIds(getState().getAsString(key));
  }

  /**
   * Returns list of locations from state. Never null.
   */
  @Nonnull
  protected List<Location> getLocationsFromState(String key) {
    Long count = getState().getAsLong(key + "_count");
    List<Location> result = Lists.newArrayList();
    if (count != null) {
      for (int i = 0; i < count; i++) {
        String latKey = key + "_" + i + "_lat";
        Double lat = getState().getAsDouble(latKey);
        String lngKey = key + "_" + i + "_lng";
        Double lng = getState().getAsDouble(lngKey);
        // Entries with a missing coordinate are skipped, so the result may be shorter than the
        // stored count.
        if (lat == null || lng == null) {
          Log.e("Valvovio", "Failed to find lat or lng, ignoring. " + latKey + " " + lngKey); 
          continue;
        }
        Location l = new Location((String) null);
        l.setLatitude(lat);
        l.setLongitude(lng);
        result.add(l);
      }
    }
    return result;
  }

  public String getName() {
    // The fully qualified class name is the storage key for state and times, so renaming or moving
    // a subclass loses its stored data.
    return getClass().getName();
  }

  public Double getPreviousScore() {
    return getState().getAsDouble("PreviousScore");
  }

  public ContentValues getState() {
    return state;
  }
  
  /**
   * Whether this is ipad or not
   */
  protected boolean isIpad() {
    return false;
  }

  protected boolean isThisTheLastSuggester(PollInfo pollInfo) {
    return getName().equals(pollInfo.lastSuggestionProvidedBy);
  }

  /**
   * Returns the suggestions of this suggester for the given poll info, or null if there are none.
   */
  public abstract SuggestionResult poll(PollInfo pollInfo, LocationStore locationStore);

  public void setPreviousScore(double previousScore) {
    getState().put("PreviousScore", previousScore);
  }

  public void syncState(Store store) {
    // An empty state is never written, so an earlier stored state is not overwritten with nothing.
    if (state.size() != 0) {
      store.setSuggesterState(this, state);
    }
  }

  /**
   * Determines the score based on pull-to-refresh, navigation events, and last suggestion times.
   *
   * @param pollInfo           The poll info
   * @param reactionTime       Minimum time (in minutes) before we allow reaction.
   * @param suggestionInterval The interval (in minutes) in which we should show suggestions if no refresh.
   */
  protected double timingScore(PollInfo pollInfo, int reactionTime, int suggestionInterval) {
    switch (pollInfo.triggerReason) {
      case AppWasStarted:
        break;
      case SuggestionTimeInterval:
        // Example: with suggestionInterval 60, a timed poll needs 60 minutes since any suggestion;
        // a page navigation doubles reactionTime instead.
        reactionTime = suggestionInterval;
        break;
      case PullToRefresh:
        // Skip reaction time
        reactionTime = 0;
        break;
      case SuggestionPageNavigated:
        reactionTime *= 2;
        break;
      default:
        reactionTime = 0;
        break;
    }

    // Ticks are milliseconds, so minutes are scaled by 60 * 1000.
    if (pollInfo.lastAnySuggestionTicks < reactionTime * 60 * 1000) {
      // To soon to provide suggestions
      return 0;
    } else {
      // The more time we have spent without suggestions the more likely this is to be correct

      double score;
      if (pollInfo.triggerReason != TriggerReason.PullToRefresh) {
        // Score grows linearly with time since this suggester last suggested, capped at 1.2; e.g.
        // 30 of 60 minutes gives 0.5.
        score = Math.min(1.2, pollInfo.lastSuggesterSuggestionTicks / (double) (suggestionInterval * 60 * 1000));
      } else {
        // This is a pull to refresh, make sure we will change to something else, since that is OK.
        score = 1.0;
      }

      if (isThisTheLastSuggester(pollInfo)) {
        // We slightly prefer anything other than the last suggester
        return 0.7 * score;
      } else {
        return score;
      }
    }
  }
}
