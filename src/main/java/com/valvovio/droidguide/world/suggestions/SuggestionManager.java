/*
 * Keeps one cached manager per location and, on request, polls a fixed list of suggesters, scores
 * each valid result and keeps the highest. The winner's suggestions, with an optional heading in
 * front, are placed ahead of the stored list. The winner's state, timing and reduced score are
 * then written through Store. requestNewSuggestions prevents overlapping runs with the working
 * flag and skips polling while unseen suggestions remain. The suggestion list and the set of
 * suggested ids are cached in memory, loaded lazily from Store, and dropped when new suggestions
 * arrive or the store is cleared. A separate preferences file remembers the last scenario phase
 * and its location id.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides access to suggested places.
 */
public class SuggestionManager {
  /**
   * 20 minutes, i.e. 1,200,000 ms, the minimum gap maybeRequestFreshSuggestions waits after the
   * last suggestion.
   */
  private static final long SUGGESTION_FRESH_INTERVAL_MS = 20 * 60 * 1000;
  private static SuggestionManager cachedManager = null;

  public static synchronized SuggestionManager get(LocationSnippet location, LocationStore locationStore) {
    // A new manager is built only when the location changes; for the same location the cached one
    // is returned and the locationStore argument is ignored.
    if (cachedManager == null || !cachedManager.location.equals(location)) {
      cachedManager = new SuggestionManager(location, locationStore);
    }
    return cachedManager;
  }

  private Set<String> idsOfSuggestedPlaces;
  private List<DisplayedSuggestion> previouslyCalculatedSuggestions;
  private Set<String> pictureUrlsOfSuggestedPlaces;
  private final AtomicBoolean working = new AtomicBoolean(false);
  protected final LocationSnippet location;
  private final Store store;
  private final LocationStore locationStore;
  private final LocationRequester locationRequester;
  private final List<Suggester> suggesters;

  private SuggestionManager(LocationSnippet location, LocationStore locationStore) {
    this.location = location;
    this.locationStore = locationStore;
    this.store = new Store(location);
    this.locationRequester = LocationRequester.get();
    // Each Suggester constructor reads its state from store, so store must be assigned before the
    // suggesters are built.
    this.suggesters = activeEngines();
  }

  /**
   * Initialises suggesters.
   */
  private List<Suggester> activeEngines() {
    List<Suggester> engines = Lists.newArrayList();
    // Islands, national parks and locations without destinations get scenario, best-here and event
    // suggesters; others get scenario and nearby-locations suggesters. The server-pushed suggester
    // is appended last in both cases, and since pollSuggesters only replaces the best on a
    // strictly higher score, earlier engines win ties.
    if (location.isIsland() || location.isNationalPark() || !location.hasDestinations()) {
      engines.add(new ScenarioSuggester(this, store));
      engines.add(new BestHereSuggester(this, store));
      engines.add(new EventSuggester(this, store));
    } else {
      engines.add(new ScenarioSuggester(this, store));
      engines.add(new NearbyLocsSuggester(this, store));
    }
    engines.add(new ServerPushedSuggester(this, store));
    return engines;
  }

  private void addNewSuggestions(String heading, String headingId, List<DisplayedSuggestion> suggestions, Suggester suggester) {
    // All the values that are cached from the current set, need to be refreshed.
    idsOfSuggestedPlaces = null;
    // Both caches are derived from the suggestion list and are rebuilt lazily after it changes.
    pictureUrlsOfSuggestedPlaces = null;
    List<DisplayedSuggestion> localNewSuggestions = Lists.newArrayList(suggestions);
    // Counts only the given suggestions; the heading is inserted afterwards and is not counted as
    // unseen.
    store.increaseUnseen(localNewSuggestions.size());
    List<DisplayedSuggestion> results = getPreviouslyCalculatedSuggestions();

    // Add a new heading
    if (!Strings.isNullOrEmpty(heading)) {
      localNewSuggestions.add(0, DisplayedSuggestion.createHeading(headingId, heading, suggester.getIcon(), locationStore));
    }

    // Add together with old suggestions
    if (results != null) {
      // Older suggestions follow the new block, so the newest heading and its entries come first.
      localNewSuggestions.addAll(results);
    }

    // Persist
    setPreviouslyCalculatedSuggestions(localNewSuggestions);
    // Recording the time and the name feeds lastSuggesterTime, getLastSuggester and
    // maybeRequestFreshSuggestions on later polls.
    store.updateLastSuggestionTimeForSuggester(suggester);
  }

  /**
   * Calculates the engine's score so that it's between the previous score and the actual score based on the time.
   */
  private double calculateEngineScore(Suggester suggester, SuggestionResult result, PollInfo pollInfo) {
    Double previousScore = suggester.getPreviousScore();
    if (previousScore == null) {
      // No previous score available, so it's all the current result's.
      previousScore = result.score;
    }
    double engineScore;

    // Without a previous score both values are equal and the current score is used. Otherwise the
    // score climbs linearly back toward result.score over restoreTime; e.g. previous 0.4, score
    // 1.0, restoreTime 600 and 300 elapsed give 0.4 + 0.6 × 0.5 = 0.7.
    if (previousScore >= result.score || pollInfo.lastSuggesterSuggestionTicks >= result.getRestoreTime()) {
      engineScore = result.score;
    } else {
      // We want to move from the previous score to the result score based on how long it has been
      engineScore = previousScore + (result.score - previousScore) * (pollInfo.lastSuggesterSuggestionTicks / (double) result.getRestoreTime());
    }

    Log.d("Valvovio", String.format("Considering suggestions from %s with score %2.2f, old score %2.2f and result: %2.2f", suggester.getName(), result.score, previousScore, engineScore));
    return engineScore;
  }

  public static String getLastScenarioSuggesterLocid() {
    return getSharedPreferences().getString("scenario_suggester_state_locid", "");
  }

  public static Map<String, Object> getLastScenarioSuggesterState() {
    SharedPreferences settings = getSharedPreferences();
    // Integer.MIN_VALUE marks that no phase was ever saved, and the method then returns null
    // rather than an empty map.
    int phase = settings.getInt("scenario_suggester_state_phase", Integer.MIN_VALUE);
    Map<String, Object> state = null;
    if (phase != Integer.MIN_VALUE) {
      state = Maps.newHashMap();
      state.put("phase", phase);
    }
    return state;
  }

  private static SharedPreferences getSharedPreferences() {
    return App.get().getSharedPreferences("suggestion_manager", Context.MODE_PRIVATE);
  }

  private boolean isInLocation() {
    Location lastLocation = locationRequester.getLocation();
    // Without any known device location the user counts as not being at the location.
    return lastLocation == null ? false : location.isAtLocation(lastLocation);
  }

  /**
   * @return Number of new suggestions
   */
  private long pollSuggesters(TriggerReason triggerReason) {
    SuggestionResult best = null;
    double bestScore = 0;
    Suggester bestSuggester = null;
    for (Suggester engine : suggesters) {
      long lastSuggestionsMillis = store.lastSuggesterTime(engine);
      // Each engine gets its own PollInfo carrying that engine's last suggestion time, the newest
      // time over all engines, whether the user is at the location and the last suggester's name.
      PollInfo info = new PollInfo(triggerReason, lastSuggestionsMillis, store.lastSuggestionTime(), isInLocation(), store.getLastSuggester());
      final SuggestionResult suggestion = engine.poll(info, locationStore);
      if (suggestion != null) {
        // Results without a heading or with no suggestions are skipped and never scored.
        if (!suggestion.isValid()) {
          Log.w("Valvovio", "Suggester returned an empty suggestion set. This shouldn't happen. " + engine.getName());
          continue;
        }
        double score = calculateEngineScore(engine, suggestion, info);
        // The first valid result is always taken, even with a score of 0 or below; later ones
        // replace it only with a strictly higher score.
        if (best == null || score > bestScore) {
          bestScore = score;
          best = suggestion;
          bestSuggester = engine;
        }
      }
    }

    // Add best to the store and mark we got new suggestions
    long changes = 0;
    if (best != null) {
      addNewSuggestions(best.heading, best.headingId, best.suggestions, bestSuggester);
      if (best.stateChange != null) {
        bestSuggester.addStateEntries(best.stateChange);
      }
      // Stores the winning score minus the result's hit, so the next calculateEngineScore starts
      // low and recovers over restoreTime; e.g. 0.9 with a hit of 0.5 stores 0.4.
      bestSuggester.setPreviousScore(bestScore - best.getScoreHit());
      // syncState writes nothing when the suggester's state is empty.
      bestSuggester.syncState(store);
      // Persist the scenario suggester's phase
      if (bestSuggester instanceof ScenarioSuggester && best.stateChange != null) {
        // Only saved when the result carries a state change.
        saveLastScenarioSuggesterState(best.stateChange);
      }
      // The count excludes the heading added in addNewSuggestions.
      changes = best.suggestions.size();
    }

    return changes;
  }

  private void postSuggestionsDone() {
    TheBus.postOnMainThread(new SuggestionsDoneEvent(location));
  }

  private void saveLastScenarioSuggesterState(ContentValues state) {
    Integer phase = state.getAsInteger("phase");
    if (phase != null) {
      SharedPreferences settings = getSharedPreferences();
      // The phase and the location id are written together so getLastScenarioSuggesterLocid names
      // the location the phase belongs to.
      settings.edit().putString("scenario_suggester_state_locid", location.getId()).putInt("scenario_suggester_state_phase", phase).commit();
    }
  }

  private void setPreviouslyCalculatedSuggestions(List<DisplayedSuggestion> suggestions) {
    store.setSuggestions(suggestions);
    previouslyCalculatedSuggestions = suggestions;
  }

  public void clearStore() {
    store.clear();
    // Setting cachedManager to null makes the next get build a fresh manager and suggesters.
    previouslyCalculatedSuggestions = null;
    idsOfSuggestedPlaces = null;
    // Make sure to create a new one when the present one is invalid.
    cachedManager = null;
  }

  public long countSuggestions() {
    long count = 0;
    for (DisplayedSuggestion suggestion : getPreviouslyCalculatedSuggestions()) {
      // Heading entries are not counted as suggestions.
      if (!suggestion.isHeading()) {
        count += 1;
      }
    }
    return count;
  }

  public Set<String> getIdsOfSuggestedPlaces() {
    if (idsOfSuggestedPlaces == null) {
      Set<String> ids = Sets.newHashSet();
      for (DisplayedSuggestion suggestion : getPreviouslyCalculatedSuggestions()) {
        suggestion.addSuggestedPlacesIdsTo(ids);
      }
      idsOfSuggestedPlaces = ids;
    }
    return idsOfSuggestedPlaces;
  }

  public List<DisplayedSuggestion> getPreviouslyCalculatedSuggestions() {
    if (previouslyCalculatedSuggestions == null) {
      // Loaded from Store once; afterwards only setPreviouslyCalculatedSuggestions or clearStore
      // change the cached list.
      previouslyCalculatedSuggestions = store.getSuggestions(locationStore);
    }
    return previouslyCalculatedSuggestions;
  }

  public boolean hasSuggestions() {
    return !getPreviouslyCalculatedSuggestions().isEmpty();
  }

  public boolean isLoadingSuggestions() {
    return working.get();
  }

  public void markAllSeen() {
    store.resetUnseen();
  }

  /**
   * It will request suggestions if it is time to do so.
   */
  public boolean maybeRequestFreshSuggestions() {
    long last = store.getLastSuggesterTime();
    // The && short-circuits, so no polling happens within 20 minutes of the last suggestion; it
    // still returns false when a run is already in progress or unseen suggestions remain.
    return (new Date().getTime() - last > SUGGESTION_FRESH_INTERVAL_MS) && requestNewSuggestions(TriggerReason.SuggestionTimeInterval) > 0; 
  }

  public void pushNewSuggestions(String heading, String headingId, List<DisplayedSuggestion> suggestions, Suggester suggester) {
    Preconditions.checkNotNull(suggestions); 
    addNewSuggestions(heading, headingId, suggestions, suggester);
    postSuggestionsDone();
  }

  /**
   * Request suggestions if unseen is empty.
   */
  public long requestNewSuggestions(TriggerReason triggerReason) {
    // See that we do not perform two requests in parallel
    synchronized (working) {
      // The check and the set happen under one lock, so only one caller proceeds. Rejected callers
      // return 0 before the try block and post no SuggestionsDoneEvent.
      if (working.get()) {
        return 0;
      }
      working.set(true);
    }

    try {
      // Only request more suggestions if unseen is empty.
      if (unseenSuggestionsCount() > 0) {
        return 0;
      } else {
        return pollSuggesters(triggerReason);
      }
    } finally {
      synchronized (working) {
        // Runs in finally so the flag is cleared even when polling throws, letting later requests
        // proceed.
        working.set(false);
      }
      // Always send status update when we're done
      postSuggestionsDone();
    }
  }

  /**
   * @return Count of unseen suggestions.
   */
  public long unseenSuggestionsCount() {
    return store.getUnseen();
  }
}
