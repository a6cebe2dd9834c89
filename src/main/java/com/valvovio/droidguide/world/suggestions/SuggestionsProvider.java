/*
 * Produces place suggestions for one location: a ranked list built through SuggestionManager, and
 * one "closeby" suggestion that follows the user's GPS fix and heading. Instances are shared
 * through a static LRU cache of at most two providers keyed by location id, and a reused provider
 * gets the new caller as client. locationUpdated and directionUpdated recompute the closeby
 * suggestion and push it to the weakly held client. getSuggestions gathers candidates that depend
 * on the location's kind, adds time, position, weather and user filters, and reuses the result for
 * 22 seconds.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.Context;
import android.location.Location;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.world.PlaceListView;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.belt.Direction;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.weather.Weather;
import com.valvovio.droidguide.world.weather.WeatherService;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Computes the closeby suggestion for a LocationSnippet and builds and caches
 * the suggestions for it using {@link SuggestionManager}.
 */
public class SuggestionsProvider {

  /**
   * Counting starts at 1 in addLocationsAndActivitiesToCandidates, so this cap admits two
   * activities per sub-location.
   */
  private static final int MAX_ACTIVITIES_PER_LOCATION = 3;
  private static final int MAX_CLOSEBY_POI_DISTANCE_M = 1000;
  private static final int MIN_CLOSEBY_POI_DISTANCE_ENFORCED_M = 1000;
  /**
   * directionUpdated ignores heading changes smaller than this.
   */
  private static final float MIN_DELTA_DEGREES = 5;
  private static final int SUGGESTIONS_CACHE_EXPIRE_AGE_MILLIS = 22000;
// time in milis for which suggestions are considered as if they were still fresh

  private static final LruCache<String, SuggestionsProvider> cache = new LruCache<String, SuggestionsProvider>(2);


  public interface SuggestionsClient {
    public void provideClosebySuggestion(@Nonnull DisplayedSuggestion suggestion);

    public void onFinishSuggesting(SuggestionsDataResult data);
  }

  /**
   * The reference is weak so a cached provider does not keep a finished client alive; a collected
   * client simply stops receiving updates.
   */
  protected WeakReference<SuggestionsClient> clientReference = null;

  private final Context applicationContext;

  private final LocationStore locationStore;

  private final UserDatabase userDatabase;

  private final LocationSnippet location;

  /**
   * Null until the first locationUpdated call. While null, no closeby suggestion is calculated,
   * and position and weather are sent as zeros.
   */
  private Location gpsLocation;

  /**
   * Null until the first directionUpdated call. While null, POIs are not weighted by direction and
   * the reason is the generic "Closeby".
   */
  private Float direction = null;

  /**
   * The last closeby suggestion sent to the client; it is passed back in so the current POI gets a
   * bonus when recomputing.
   */
  private DisplayedSuggestion closebySuggestion;

  /**
   * Filled only by getPois, which runs when candidates are built for a city-like location. Until
   * then calculateClosebyPoi finds nothing.
   */
  private List<Poi> pois;

  private void addArticlesToCandidates(List<CandidateWrapper> cws) {
    for (HtmlPage a : locationStore
        .getHtmlPagesForLocation(location.getId(), 1000)) {
      cws.add(new CandidateWrapper(a));
    }
  }

  private void addDaytripsToCandidates(List<CandidateWrapper> cws) {
    ActivityData day = locationStore.getActivity(location.getId(), "daytrips");
    if (day != null) {
      for (LocationSnippet l : locationStore.getLocationsForActivity(day)) {
        cws.add(new CandidateWrapper(l));
      }
    }
  }

  private void addLocationsAndActivitiesToCandidates(List<CandidateWrapper> cws) {
    // Removing the location itself keeps it from being suggested as its own sub-place. The id
    // index matches activities back to a listed sub-location.
    List<LocationSnippet> sl = locationStore.getSubLocations(location);
    sl.remove(location);
    Map<String, LocationSnippet> idToLocation = Maps.newHashMap();
    for (LocationSnippet l : sl) {
      cws.add(new CandidateWrapper(l));
      idToLocation.put(l.getId(), l);
    }
    Map<LocationSnippet, Integer> locationToActivities = Maps.newLinkedHashMap();
    for (ActivityData a : locationStore.getActivities()) {
      LocationSnippet l = idToLocation.get(a.getLocId());
      if (l == null) {
        continue;
      }
      // A place seen for the first time starts at 1, and each added activity raises its count. The
      // first activity is taken at 1, a second only if it is outdoors at 2, and at 3 the place is
      // full.
      int count = 1;
      if (locationToActivities.containsKey(l)) {
        count = locationToActivities.get(l);
      }
      if (count >= MAX_ACTIVITIES_PER_LOCATION) {
        continue;
      }
      // Basic activities never become candidates, and skipped activities do not use up a slot.
      if (a.isBasicActivity()) {
        continue;
      }
      if (count == 2 && !a.isOutdoorsActivity()) {
        continue;
      }
      LocAndActivities la = new LocAndActivities(a, l);
      cws.add(new CandidateWrapper(la));
      locationToActivities.put(l, count + 1);
    }
  }

  private void addPoisToCandidates(List<CandidateWrapper> cws) {
    for (Poi p : getPois()) {
      cws.add(new CandidateWrapper(p));
    }
  }

  private List<DisplayedSuggestion> buildSuggestions() {
    Log.d("Valvovio", "Asking for suggestions");

    // Throws IllegalArgumentException when the location cannot show suggestions, so callers of
    // getSuggestions must check canShowSuggestions first.
    Preconditions.checkArgument(location.canShowSuggestions());

    HashMap<String, Object> context = Maps.newHashMap();
    Calendar now = Calendar.getInstance();
    // Time of day as fractional hours; 14:30 gives 14.5.
    double hod = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60D;
    context.put("hour", hod);
    if (gpsLocation == null) {
      context.put("lat", 0D);
      context.put("lng", 0D);
      context.put("weather", 0);
    } else {
      context.put("lat", gpsLocation.getLatitude());
      context.put("lng", gpsLocation.getLongitude());
      context.put("weather", getWeather(now, gpsLocation));
    }

    HashMap<String, Object> filter = Maps.newHashMap();
    filter.put("notNowIds", userDatabase.getDislikedSuggestions());
    filter.put("checkedInIds",
        userDatabase.getCheckedInPoiIdsForLocationId(location.getId()));

    List<CandidateWrapper> suggestionsCandidates = getSuggestionsCandidates();

    SuggestionManager suggestionManager = SuggestionManager.getInstance();
    List<DisplayedSuggestion> suggestions;
    // Regions and national parks use the country-level ranking, which takes no location; every
    // other kind is ranked for this location.
    if (location.isRegion() || location.isNationalPark()) {
      suggestions = suggestionManager.provideCountrySuggestions(
          suggestionsCandidates, context, filter);
    } else {
      suggestions = suggestionManager.provideLocationSuggestions(location,
          suggestionsCandidates, context, filter);
    }
    return suggestions;
  }

  /**
   * Returns the highest-scoring suggestable POI within 1000 m, or null. The score starts at 1000
   * divided by distance, so 250 m gives 4. A heading scales it by 1 - |angle|/240: a POI straight
   * ahead keeps its score and one 120 degrees off keeps half. The current suggestion gains 10% so
   * a marginally better POI does not displace it, and a POI with no image or that is a bank is
   * halved.
   */
  private Poi calculateClosebyPoi(Location gpsLocation, @Nullable Float direction,
                                  Poi currentSuggestion) {
    Poi closest = null;
    float maxCost = 0;

    if (pois == null) {
      return null;
    }
    float tmp[] = new float[2];
    for (Poi p : pois) {
      if (!p.isSuggestable()) {
        continue;
      }
      Location.distanceBetween(gpsLocation.getLatitude(),
          gpsLocation.getLongitude(), p.getLatitude(), p.getLongitude(),
          tmp);
      // distanceBetween writes the distance in metres to tmp[0] and the initial bearing in degrees
      // to tmp[1].
      float distance = tmp[0];
      if (distance > MAX_CLOSEBY_POI_DISTANCE_M) {
        continue;
      }
      float cost = MIN_CLOSEBY_POI_DISTANCE_ENFORCED_M
          / Math.min(distance, MAX_CLOSEBY_POI_DISTANCE_M);
      if (direction != null) {
        float angle = Direction.normalizeAngle(tmp[1] - direction);
        float pc = 1 - Math.abs(angle) / 240;
        cost *= pc;
      }
      if (p.equals(currentSuggestion)) {
        cost *= 1.1;
      }
      if (!p.hasImage()) {
        cost *= 0.5;
      }
      if (p.isBank()) {
        cost *= 0.5;
      }
      // maxCost starts at 0, so the highest score wins. Only POIs that are suggestable and within
      // 1000 m are considered.
      if (cost > maxCost) {
        maxCost = cost;
        closest = p;
      }
    }
    return closest;
  }

  @Nullable
  private DisplayedSuggestion calculateClosebySuggestion(Location gpsLocation,
                                                         @Nullable Float direction, DisplayedSuggestion currentSuggestion) {
    DisplayedSuggestion suggestion = null;
    // Nothing is computed unless the fix lies inside the location's bounds. Inside a region the
    // suggestion is the nearest other location; elsewhere it is the best POI, labelled by its side
    // relative to the heading.
    if (gpsLocation != null
        && location.getLatLngBounds().contains(gpsLocation)) {
      if (location.isRegion()) {
        LocationSnippet l = findNearbyLocation(gpsLocation);
        if (l != null) {
          suggestion = new DisplayedSuggestion(l);
          suggestion.setReason("Closest place");
        }
      } else {
        Poi b = calculateClosebyPoi(gpsLocation, direction,
            currentSuggestion == null || !currentSuggestion.isPoiSuggestion() ? null : currentSuggestion.getPoi());
        if (b != null) {
          suggestion = new DisplayedSuggestion(b);
          String dir = getDirection(gpsLocation, b.getLocation(),
              direction);
          suggestion.setReason(dir);
        }
      }
    }
    return suggestion;
  }

  private LocationSnippet findNearbyLocation(Location gpsLocation) {
    // The copy lets the current location be removed without changing the store's list.
    // setDistanceTo still writes a distance onto each snippet.
    List<LocationSnippet> ll = Lists.newArrayList(
        locationStore.getLocations());
    ll.remove(location);
    if (ll.isEmpty()) {
      return null;
    }
    for (LocationSnippet l : ll) {
      l.setDistanceTo(gpsLocation);
    }
    return Collections.min(ll, PlaceListView.Sort.DISTANCE.comparator());
  }

  private String getDirection(Location location1, Location location2,
                              Float direction) {
    if (direction == null) {
      return "Closeby";
    }
    float tmp[] = new float[2];
    Location.distanceBetween(location1.getLatitude(),
        location1.getLongitude(), location2.getLatitude(),
        location2.getLongitude(), tmp);
    float angle = tmp[1] - direction;
    angle = Direction.normalizeAngle(angle);
    String reason;
    // Angles of exactly ±45 or ±135 fit no open range and get the "behind" label, so 90 reads "to
    // your right" while 45 reads "behind".
    if (angle > -45 && angle < +45) {
      reason = "Closeby and right in front of you";
    } else if (angle > 45 && angle < 135) {
      reason = "Closeby to your right";
    } else if (angle > -135 && angle < -45) {
      reason = "Closeby to your left";
    } else {
      reason = "Closeby and right behind you";
    }
    return reason;
  }

  static public SuggestionsProvider getInstance(Context applicationContext,
                                                LocationStore locationStore, UserDatabase userDatabase,
                                                LocationSnippet location, SuggestionsClient suggestionsClient) {

    // Lookup and insert happen under one lock, so two callers for the same id cannot both create a
    // provider. A hit keeps the cached state and only swaps in the new client.
    synchronized (cache) {
      SuggestionsProvider result = cache.get(location.getId());
      if (result == null) {
        result = new SuggestionsProvider(applicationContext, locationStore,
            userDatabase, location, suggestionsClient);
        cache.put(location.getId(), result);
      } else {
        result.setSuggestionsClient(suggestionsClient);
      }

      return result;
    }
  }

  private List<Poi> getPois() {
    // Loaded once and then kept for the provider's lifetime.
    if (pois == null) {
      pois = Lists.newArrayList(locationStore.getPoisForLocationIterator(location
              .getId()));
    }
    return pois;
  }

  private List<CandidateWrapper> getSuggestionsCandidates() {
    List<CandidateWrapper> cws = Lists.newArrayList();
    // Regions and places with destinations get sub-locations and their activities, city-like
    // places get POIs and daytrips, and articles are added in every case.
    if (location.isRegion() || location.hasDestinations()) {
      addLocationsAndActivitiesToCandidates(cws);
    } else if (location.isCity() || location.isCityState()
        || location.isIsland() || location.isNationalPark()) {
      addPoisToCandidates(cws);
      addDaytripsToCandidates(cws);
    }
    addArticlesToCandidates(cws);
    return cws;
  }

  // 1 if the weather turns from rainy to sunny, -1 from sunny to rainy, else 0.
  private int getWeather(Calendar now, Location gpsLocation) {
    int result = 0;

    Weather weather = WeatherService.get(applicationContext).getWeather(gpsLocation);
    if (weather != null) {

      now = (Calendar) now.clone(); // in case we tamper with it
      // From 22:00 the comparison moves forward a day: "today" becomes tomorrow and "tomorrow" the
      // day after.
      if (now.get(Calendar.HOUR_OF_DAY) > 21) {
        now.add(Calendar.DAY_OF_YEAR, 1);
      }
      Weather.DayForecast todayForecast = weather.getForecastForDay(now);
      now.add(Calendar.DAY_OF_YEAR, 1);
      Weather.DayForecast tomorrowForecast = weather.getForecastForDay(now);
      if (todayForecast != null && tomorrowForecast != null) {
        if (todayForecast.isRainy() && tomorrowForecast.isSunny()) {
          result = 1;
        } else if (todayForecast.isSunny() && tomorrowForecast.isRainy()) {
          result = -1;
        }
      }
    }
    return result;
  }

  private void maybeUpdateClosebySuggestion() {
    DisplayedSuggestion suggestion = calculateClosebySuggestion(gpsLocation, direction, closebySuggestion);
    // When nothing qualifies, an existing closeby suggestion is kept and the client is not
    // notified. Only when none was ever set does the location itself become the fallback
    // suggestion.
    if (suggestion == null) {
      if (closebySuggestion != null) {
        return;
      }
      suggestion = new DisplayedSuggestion(location);
    }
    closebySuggestion = suggestion;
    if (clientReference != null) {
      SuggestionsClient sc = clientReference.get();
      if (sc != null) {
        sc.provideClosebySuggestion(suggestion);
      }
    }
  }

  /**
   * The result of the last buildSuggestions call; getSuggestions rebuilds it once it is older than
   * SUGGESTIONS_CACHE_EXPIRE_AGE_MILLIS.
   */
  private SuggestionsDataResult suggestionsCache = null;

  public SuggestionsProvider(Context applicationContext,
                             LocationStore locationStore, UserDatabase userDatabase,
                             LocationSnippet location, SuggestionsClient suggestionsClient) {
    // Only the application context is kept, because instances outlive any one activity in the
    // static cache.
    this.applicationContext = applicationContext.getApplicationContext();
    this.locationStore = locationStore;
    this.userDatabase = userDatabase;
    this.location = location;
    clientReference = new WeakReference<SuggestionsClient>(suggestionsClient);
  }

  public void directionUpdated(float direction) {

    // The first heading is always taken. After that, a heading is taken only if it differs by at
    // least 5 degrees from the last accepted one: from 100, a reading of 103 is ignored and 106 is
    // taken.
    if (this.direction == null
        || Math.abs(this.direction - direction) >= MIN_DELTA_DEGREES) {
      this.direction = direction;
      maybeUpdateClosebySuggestion();
    }
  }

  public LocationSnippet getLocation() {
    return location;
  }

  public SuggestionsDataResult getSuggestions() {
    if (suggestionsCache == null || suggestionsCache.olderThan(SUGGESTIONS_CACHE_EXPIRE_AGE_MILLIS)) {
      List<DisplayedSuggestion> ls = buildSuggestions();
      // The highlights flag is set only when the location is a region.
      suggestionsCache = new SuggestionsDataResult(ls, location.isRegion());
    }
    // First calculate how much time has passed. We regenerate suggestions if
    // they are too old.
    return suggestionsCache;
  }

  public void locationUpdated(Location gpsLocation) {
    // Every fix triggers a recompute; unlike headings, fixes have no threshold.
    this.gpsLocation = gpsLocation;
    maybeUpdateClosebySuggestion();
  }

  public void setSuggestionsClient(SuggestionsClient suggestionsClient) {
    clientReference = new WeakReference<SuggestionsClient>(suggestionsClient);
  }

}
