/*
 * Picks the next batch of travel-guide suggestions for the current location by walking a numbered
 * sequence of phases, where the sequence differs for countries, for regions or places with
 * destinations, and for everything else. The base-class state holds the phase and a serialized set
 * of region ids. Each poll reads the stored phase, adds one to it, and runs the matching step
 * through helpers that append DisplayedSuggestion items built from LocationStore data. Empty steps
 * either fall through to later ones or are recorded as passed, so a later poll moves on. A
 * non-empty batch comes back as a titled SuggestionResult whose score drops in later phases.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;
import android.location.Location;

import com.google.common.base.Strings;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Suggester that goes through a fixed sequence of phases per location type, keeping the current phase in its state.
 */
public class ScenarioSuggester extends Suggester {
  /**
   * Passes the manager and store to Suggester; manager.location supplies the location id used by
   * every helper here.
   */
  public ScenarioSuggester(SuggestionManager manager, Store store) {
    super(manager, store);
  }

  @Override
  public String getIcon() {
    return "user";
  }

  private List<DisplayedSuggestion> getUSSuggestions() {
    return null;
  }

  /**
   * Reads up to 4 HTML pages of a section for the location. When isIpad() holds, the first page is
   * added as its own item and the rest become children of one grouped item; otherwise every page
   * is a child. The group uses the first child page that has an image for its picture. It is only
   * added when more than one page came back and the store has the named activity. On a non-iPad
   * device with exactly one page, nothing is added.
   */
  private void addSectionSuggestionsTo(List<DisplayedSuggestion> suggestions, String section, String activityId,
                                       String activityTitle, String moreText, final LocationStore store) {
    List<HtmlPage> pages = store.getHtmlPagesForLocation(manager.location.getId(), section, 4);
    List<DisplayedSuggestion> children = Lists.newArrayList();
    String pictureUrl = null;
    boolean first = true;
    for (HtmlPage page : pages) {
      DisplayedSuggestion suggestion = DisplayedSuggestion.createSimple(
          page.getName(), page.getSnippet(), page.getIntro(), page.getUrl(),
          page.getPictureUrl(), page.getIcon(), false, false, page.getScore(), store);
      if (isIpad() && first) {
        suggestions.add(suggestion);
        first = false;
      } else {
        children.add(suggestion);
        // Keeps the first picture found; later pages with images do not replace it.
        if (Strings.isNullOrEmpty(pictureUrl) && page.hasImage()) {
          pictureUrl = page.getPictureUrl();
        }
      }
    }
    // A single page never forms a group, so one page is shown on iPad only.
    if (pages.size() > 1) {
      ActivityData activity = store.getActivity(manager.location.getId(), activityId);
      if (activity != null) {
        suggestions.add(DisplayedSuggestion.createMulti(
            activityTitle, null, null, activity.getUrl(), pictureUrl, activity.getIcon(), children,
            moreText, false, false, activity.getScore(), store));
      }
    }
  }

  /**
   * Asks the store for suggestable activities (passing 5 when isIpad() holds, 3 otherwise) and
   * adds one grouped item for each activity the filter accepts.
   */
  private void addActivitySuggestionsTo(final List<DisplayedSuggestion> suggestions, final LocationStore store) {
    store.getSuggestableActivities(manager.location, new LocationStore.SuggestableActivityProcessor() {
      @Override
      public void process(String activityId, String activityTitle, String tagId, String category, List<Searchable> searchables) {
        // Because && binds tighter than ||, an activity is accepted either when all four
        // exclusions hold (tag not "supertag", id not "hotels" or "eatingout", category not
        // "sightseeing") or, regardless of those, when its category is "do".
        if (!"supertag".equals(tagId) && !"hotels".equals(activityId) && !"sightseeing".equals(category)
            && !"eatingout".equals(activityId) || "do".equals(category)) {
          DisplayedSuggestion suggestion = DisplayedSuggestion.createMulti(
              searchables, activityTitle, GuideUrl.rawUrlForActivity(activityId, manager.location.getId()),
              DisplayedSuggestion.SNIPPET_AS_SUBTITLE_FUNCTION, true, store);
          suggestions.add(suggestion);
        }
      }
    }, isIpad() ? 5 : 3);
  }

  /**
   * Builds the first batch for a plain location: up to 7 top-attraction POIs as single items, then
   * one group for each qualifying sightseeing supertag activity.
   */
  private void addInitialSuggestionsTo(final List<DisplayedSuggestion> suggestions, final LocationStore store) {
    // Collects the picture URLs of the single items so the same set can be handed to the later
    // createMulti calls.
    final Set<String> alreadyUsedPictureUrls = Sets.newHashSet();
    ActivityData topAttractions = store.getActivity(manager.location.getId(), "topattractions");
    if (topAttractions != null) {
      List<Poi> pois = store.getPoisForActivity(topAttractions);
      Collections.sort(pois, Poi.SCORE_COMPARATOR);
      final int maxCount = 7;
      // Cuts the score-sorted list to its 7 best entries; a shorter list is kept whole.
      pois = pois.size() > maxCount ? pois.subList(0, maxCount) : pois;
      for (Poi poi : pois) {
        DisplayedSuggestion suggestion = DisplayedSuggestion.createSimple(poi, null, store);
        suggestions.add(suggestion);
        alreadyUsedPictureUrls.add(suggestion.getPictureUrl());
      }
    }
    store.getSuggestableActivities(manager.location, new LocationStore.SuggestableActivityProcessor() {
      @Override
      public void process(String activityId, String activityTitle, String tagId, String category, List<Searchable> searchables) {
        // Only sightseeing supertags qualify, and ids starting with "architectural", "district" or
        // "person" are left out; those prefixes are the ones the later phases request through
        // addSupertagSuggestionsTo.
        if ("supertag".equals(tagId) && "sightseeing".equals(category)
            && !activityId.startsWith("architectural") && !activityId.startsWith("district")
            && !activityId.startsWith("person")) {
          DisplayedSuggestion suggestion = DisplayedSuggestion.createMulti(
              searchables, activityTitle, GuideUrl.rawUrlForActivity(activityId, manager.location.getId()),
              DisplayedSuggestion.SNIPPET_AS_SUBTITLE_FUNCTION, true, store, alreadyUsedPictureUrls);
          suggestions.add(suggestion);
        }
      }
    }, isIpad() ? 5 : 3);
  }

  /**
   * @param maxCount      Maximum number of suggestions to add.
   * @param excludeRegion Ids of already suggested regions. Shaped regions in it are skipped; suggested shaped regions
   *                      and parent regions with few cities of suggested cities are added to it.
   */
  private void addChildLocSuggestionsTo(List<DisplayedSuggestion> suggestions, String locType, int maxCount,
                                        Collection<String> excludeRegion, final LocationStore store) {
    // Only a "shaped_region" pass skips ids already in excludeRegion; city and national park
    // passes never skip anything.
    Collection<String> reachableChildlessRegions = "shaped_region".equals(locType) ? excludeRegion : null;
    Set<String> excludeReachableRegion = Sets.newHashSet();
    // Walks children best score first, so maxCount keeps the highest-scored matches of the
    // requested type.
    List<LocationSnippet> allChildren = store.getSubLocations(manager.location);
    Collections.sort(allChildren, LocationSnippet.SCORE_COMPARATOR);
    int addedCount = 0;
    for (LocationSnippet child : allChildren) {
      if (!child.isLocType(locType)) {
        continue;
      }
      if (reachableChildlessRegions != null && reachableChildlessRegions.contains(child.getId())) {
        continue;
      }
      suggestions.add(DisplayedSuggestion.createSimple(child, null, store));
      // Suggested cities record their parent region so it can be checked after the loop; suggested
      // shaped regions are recorded directly, but only when a collection was supplied.
      if (child.isCity()) {
        excludeReachableRegion.add(child.getParentId());
      } else if (child.isShapedRegion() && excludeRegion != null) {
        excludeRegion.add(child.getId());
      }
      addedCount++;
      // With maxCount 3 the loop stops right after the third added child; skipped or other-typed
      // children do not count.
      if (addedCount == maxCount) {
        break;
      }
    }
    // A parent region with at most 3 cities, all possibly shown already as cities, is marked as
    // suggested. For example, if two suggested cities share a parent that holds 3 cities, that
    // region is never offered in a later shaped-region pass. With a null collection (the region
    // branch) nothing is recorded.
    if (excludeRegion != null) {
      for (String regionId : excludeReachableRegion) {
        if (store.countSubLocations(regionId, "city") <= 3) {
          excludeRegion.add(regionId);
        }
      }
    }
  }

  /**
   * Adds two items from a non-empty list: one highlighted item taken out of the list, then one
   * group of the items that are left.
   */
  private void addSingleAndMultiSuggestionsTo(
      List<DisplayedSuggestion> suggestions, List<? extends Searchable> all, String allLabel, String allUrl,
      Function<Searchable, String> subtitle, Function<Searchable, String> labelFunction, boolean moreIsExplicit, final LocationStore store) {
    if (all.isEmpty()) {
      return;
    }
    // extractImportantSearchable removes the chosen item from the list, so the group built below
    // does not repeat it.
    Searchable important = extractImportantSearchable(all);
    // Without a label function the single item is labelled "Valvovio's pick".
    suggestions.add(DisplayedSuggestion.createSimple(
        important, labelFunction == null ? "Valvovio's pick" : labelFunction.apply(important), store));
    suggestions.add(DisplayedSuggestion.createMulti(all, allLabel, allUrl, subtitle, moreIsExplicit, store));
  }

  /**
   * Returns the first Place that has an image, removing it through the iterator. If none has one,
   * it takes and removes the first element. The list must be non-empty and support removal; the
   * caller checks emptiness first.
   */
  private Searchable extractImportantSearchable(List<? extends Searchable> all) {
    Searchable important = null;
    for (Iterator<? extends Searchable> it = all.iterator(); it.hasNext(); ) {
      Searchable searchable = it.next();
      if (searchable instanceof Place) {
        if (((Place) searchable).hasImage()) {
          important = searchable;
          it.remove();
          break;
        }
      }
    }
    if (important == null) {
      important = all.get(0);
      all.remove(0);
    }
    return important;
  }

  /**
   * Builds suggestions for one activity of the location, such as hotels or eating out. The POIs
   * are ordered by score, or by score and distance when the device is inside the location. For
   * hotels they are reduced to one per price class; for other activities they are cut to maxCount.
   * The single-plus-group items are only added when isIpad() does not hold, so on iPad this adds
   * nothing.
   */
  private void addSuggestionsTo(List<DisplayedSuggestion> suggestions, String activityTag, int maxCount, final LocationStore store) {
    ActivityData activity = store.getActivity(manager.location.getId(), activityTag);
    if (activity == null) {
      return;
    }
    List<Poi> pois = store.getPoisForActivity(activity);
    // Only bookable hotels are kept; if none remain, the method returns without adding anything.
    if (activity.isHotels()) {
      for (Iterator<Poi> it = pois.iterator(); it.hasNext(); ) {
        Poi poi = it.next();
        if (!poi.isBookable()) {
          it.remove();
        }
      }
    }
    if (pois.isEmpty()) {
      return;
    }
    Location currentLocation = LocationRequester.get().getLocation();
    // Distance only takes part in the ordering when a current fix exists and lies inside the
    // guided location. Otherwise the order is score alone.
    if (currentLocation == null || !manager.location.contains(currentLocation)) {
      Collections.sort(pois, Poi.SCORE_COMPARATOR);
    } else {
      // Each POI needs its distance set before the distance-aware comparator can use it.
      for (Poi poi : pois) {
        poi.setDistanceTo(currentLocation);
      }
      Collections.sort(pois, Poi.getScoreDistanceComparator(2000, 2.0));
    }
    if (activity.isHotels()) {
      // The first (best ordered) hotel is stored under the empty key. Each later hotel is stored
      // only if its price string has not been seen, so each price class keeps its best hotel.
      final Map<String, Poi> poiByPriceClass = Maps.newHashMap();
      for (Poi poi : pois) {
        if (poiByPriceClass.isEmpty()) {
          poiByPriceClass.put("", poi);
        } else {
          String priceClass = poi.getPrice();
          if (!poiByPriceClass.containsKey(priceClass)) {
            poiByPriceClass.put(priceClass, poi);
          }
        }
      }
      List<String> priceClasses = Lists.newArrayList(poiByPriceClass.keySet());
      // Sorting the keys by string length puts the empty key first, then shorter price strings
      // before longer ones. For example, keys "", "$$$", "$" and "$$" end up as "", "$", "$$",
      // "$$$", giving the top hotel followed by one hotel per price class.
      Collections.sort(priceClasses, new Comparator<String>() {
        public int compare(String price1, String price2) {
          return price1.length() - price2.length();
        }
      });
      pois = Lists.newArrayList(Iterables.transform(priceClasses, new Function<String, Poi>() {
        public Poi apply(@Nullable String priceClass) {
          return poiByPriceClass.get(priceClass);
        }
      }));
    } else {
      if (pois.size() > maxCount) {
        pois = pois.subList(0, maxCount);
      }
    }
    if (!isIpad()) {
      // Hotels show a price line from getPriceForListView as subtitle; other items show their
      // snippet, and null input gives null.
      Function<Searchable, String> subtitle = new Function<Searchable, String>() {
        public String apply(@Nullable Searchable input) {
          return input == null ? null
              : input instanceof Poi && ((Poi) input).isHotel()
              ? ((Poi) input).getPriceForListView(App.get().getResources()) : input.getSnippet();
        }
      };
      addSingleAndMultiSuggestionsTo(
          suggestions, pois, activity.getName(), activity.getUrl(), subtitle, null, true, store);
    }
  }

  /**
   * Adds a group for each suggestable activity whose id starts with the supertag. The size check
   * reads the shared output list before each add, so up to maxCount + 1 groups can be added. For
   * maxCount 3 the fourth is still added at size 3, and any further ones are dropped.
   */
  private void addSupertagSuggestionsTo(final List<DisplayedSuggestion> suggestions, final String supertag,
                                        final int maxCount, final LocationStore store) {
    store.getSuggestableActivities(manager.location, new LocationStore.SuggestableActivityProcessor() {
      @Override
      public void process(String activityId, String activityTitle, String tagId, String category, List<Searchable> searchables) {
        if (activityId.startsWith(supertag) && suggestions.size() <= maxCount) {
          DisplayedSuggestion suggestion = DisplayedSuggestion.createMulti(
              searchables, activityTitle, GuideUrl.rawUrlForActivity(activityId, manager.location.getId()),
              DisplayedSuggestion.SNIPPET_AS_SUBTITLE_FUNCTION, true, store);
          suggestions.add(suggestion);
        }
      }
    }, isIpad() ? 5 : 3);
  }

  /**
   * Builds hotel or tour booking suggestions. With a single matching location it shows up to 3
   * bookings under one group. With several it shows one count item per location inside a group
   * named after the guided location. Any activity other than "hotels" or "tours" fails the
   * precondition.
   */
  private void addBookingSuggestionsTo(
      List<DisplayedSuggestion> suggestions, Predicate<LocationSnippet> locFilter, String activity,
      String nameFormat, String groupName, final LocationStore store) {
    Preconditions.checkArgument("hotels".equals(activity) || "tours".equals(activity));
    List<LocationSnippet> locations = Lists.newArrayList();
    // Collects matching sub-cities in store order and stops once 5 are held; the guided location
    // itself may then be added as a sixth.
    for (LocationSnippet subLocation : store.getSubLocations(manager.location)) {
      if (subLocation.isCity() && locFilter.apply(subLocation)) {
        locations.add(subLocation);
        if (locations.size() > 4) {
          break;
        }
      }
    }
    if (locFilter.apply(manager.location)) {
      locations.add(manager.location);
    }
    if (locations.isEmpty()) {
      return;
    }
    // The single-location path lists actual bookings rather than counts.
    if (locations.size() == 1) {
      LocationSnippet location = locations.get(0);
      List<DisplayedSuggestion> children = Lists.newArrayList();
      List<? extends Place> boookings;
      if ("hotels".equals(activity)) {
        ActivityData hotelsActivity = store.getActivity(manager.location.getId(), "hotels");
        if (hotelsActivity == null) {
          return;
        }
        boookings = store.getPoisForActivity(hotelsActivity);
      } else if ("tours".equals(activity)) {
        boookings = store.getTours(location, null);
      } else {
        throw new RuntimeException("Unsupported activity: " + activity);
      }
      boolean first = true;
      for (Place booking : boookings) {
        DisplayedSuggestion suggestion = DisplayedSuggestion.createSimple(booking.getName(), booking.getSnippet(), null,
            booking.getUrl(), booking.getPictureUrl(), booking.getIcon(), booking.getScore(), store);
        // On iPad the first booking becomes its own item and is not counted among the 3 children.
        if (first && isIpad()) {
          suggestions.add(suggestion);
          first = false;
        } else {
          children.add(suggestion);
          if (children.size() >= 3) {
            break;
          }
        }
      }
      if (!children.isEmpty()) {
        suggestions.add(DisplayedSuggestion.createMulti(
            String.format(nameFormat, location.getName()), null, null, GuideUrl.rawUrlForActivity(activity, location.getId()), null,
            groupName, children, "More", 10, store));
      }
    } else {
      List<DisplayedSuggestion> children = Lists.newArrayList();
      boolean first = true;
      for (LocationSnippet location : locations) {
        // When the guided location itself is one of several entries, its label says it covers the
        // area outside the main cities.
        String locationName = manager.location.equals(location) ? location.getName() + ", outside the main cities" : location.getName();
        int grandTotal = 0;
        String subTitle = null;
        if ("tours".equals(activity)) {
          int max = 0;
          String maxActivity = null;
          Map<String, Integer> activitiesForLocation = store.getTourTypes(location);
          // Sums the counts of all tour types and remembers the type with the largest count; with
          // strict < the first type reached keeps a tie.
          for (Map.Entry<String, Integer> entry : activitiesForLocation.entrySet()) {
            int total = entry.getValue();
            grandTotal += total;
            if (max < total) {
              max = total;
              maxActivity = entry.getKey();
            }
          }
          // For example, types {tour: 5, walking: 8} give grandTotal 13 and the subtitle
          // "including walking"; with a single type, or when "tour" is the largest, there is no
          // subtitle.
          if (activitiesForLocation.size() > 1 && !"tour".equals(maxActivity)) {
            subTitle = "including " + maxActivity;
          }
        } else if ("hotels".equals(activity)) {
          grandTotal += store.getPoiCountForActivity(location.getId(), activity);
        } else {
          throw new RuntimeException("Unsupported activity: " + activity);
        }
        // A zero count for any location returns from the whole method, so nothing is added,
        // including items built for earlier locations.
        if (grandTotal == 0) {
          return;
        }
        // The title puts the count in front of the formatted name, giving for example "13 Tours in
        // Lyon".
        DisplayedSuggestion suggestion = DisplayedSuggestion.createSimple(
            grandTotal + " " + String.format(nameFormat, locationName), subTitle, null, GuideUrl.rawUrlForActivity(activity, location.getId()),
            location.getPictureUrl(), location.getIcon(), location.getScore(), store);
        if (first && isIpad()) {
          suggestions.add(suggestion);
          first = false;
        } else {
          children.add(suggestion);
        }
      }
      suggestions.add(DisplayedSuggestion.createMulti(
          String.format(nameFormat, manager.location.getName()), null, null, null, null,
          groupName, children, null, 10, store));
    }
  }

  /**
   * Looks up the history, music and architecture activities, keeps those whose description is
   * longer than 2000 characters, and adds the best-scored two as "Background article" items.
   */
  private void addBackgroundSuggestionsTo(List<DisplayedSuggestion> suggestions, final LocationStore store) {
    List<ActivityData> interestingBackgroundActivities = Lists.newArrayList();
    for (String activityId : new String[]{"history", "music", "architecture"}) {
      ActivityData activity = store.getActivity(manager.location.getId(), activityId);
      if (activity != null && activity.getDescription().length() > 2000) {
        interestingBackgroundActivities.add(activity);
      }
    }
    Collections.sort(interestingBackgroundActivities, ActivityData.SCORE_COMPARATOR);
    interestingBackgroundActivities = interestingBackgroundActivities.size() > 2
        ? interestingBackgroundActivities.subList(0, 2)
        : interestingBackgroundActivities;
    for (ActivityData activity : interestingBackgroundActivities) {
      suggestions.add(DisplayedSuggestion.createSimple(
          activity.getName(), "Background article", activity.getSnippet(), activity.getUrl(),
          activity.getPictureUrl(), activity.getIcon(), false, false, activity.getScore(), store));
    }
  }

  /**
   * Adds practical articles in store order, skipping ones whose snippet is null or 20 characters
   * or fewer. It stops after 2, or after 4 when isIpad() holds.
   */
  private void addPracticalSuggestionsTo(List<DisplayedSuggestion> suggestions, final LocationStore store) {
    int addedCount = 0;
    for (ActivityData activity : store.getActivitiesForLocation(manager.location.getId(), "practical")) {
      if (addedCount >= (isIpad() ? 4 : 2)) {
        break;
      }
      String snippet = activity.getSnippet();
      if (snippet != null && snippet.length() > 20) {
        suggestions.add(DisplayedSuggestion.createSimple(activity.getName(), "Practical article", activity.getSnippet(), activity.getUrl(),
            activity.getPictureUrl(), activity.getIcon(), false, false, activity.getScore(), store));
        addedCount++;
      }
    }
  }

  /**
   * Adds the highest-scored sightseeing POIs of the location, 3 of them or 6 on iPad; nothing is
   * added without a sightseeing activity.
   */
  private void addRegionPoiSuggestionsTo(List<DisplayedSuggestion> suggestions, final LocationStore store) {
    ActivityData sightseeingActivity = store.getActivity(manager.location.getId(), "sightseeing");
    if (sightseeingActivity != null) {
      List<Poi> actualPois = store.getPoisForActivity(sightseeingActivity);
      List<DisplayedSuggestion> allSuggestions = Lists.newArrayList();
      for (Poi poi : actualPois) {
        allSuggestions.add(DisplayedSuggestion.createSimple(
            poi.getName(), null, poi.getSnippet(), poi.getUrl(), poi.getPictureUrl(), poi.getIcon(), poi.getScore(), store));
      }
      Collections.sort(allSuggestions, DisplayedSuggestion.SCORE_COMPARATOR);
      int maxAmount = isIpad() ? 6 : 3;
      allSuggestions = allSuggestions.size() > maxAmount ? allSuggestions.subList(0, maxAmount) : allSuggestions;
      suggestions.addAll(allSuggestions);
    }
  }

  @Override
  public SuggestionResult poll(PollInfo pollInfo, final LocationStore store) {
    if (super.timingScore(pollInfo, 2, 10) <= 0) {
      return null;
    }
    // A missing phase counts as 0, so the first poll runs phase 1.
    Integer nullablePhase = getState().getAsInteger("phase");
    int phase = (nullablePhase == null ? 0 : nullablePhase) + 1;
    // Phase is 0 only when -1 was stored, which the last branch does when a plain location has no
    // highlights; from then on every poll returns here.
    if (phase == 0) {
      return null;  // running out of suggestions
    }
    if (pollInfo.isInLocation && phase > 1) {
      return null;  // While in the location only the first phase is suggested.
    }
    // Both predicates delegate to the store so the booking helper can filter cities, and the
    // location itself, by whether tours or hotels exist.
    Predicate<LocationSnippet> hasTours = new Predicate<LocationSnippet>() {
      public boolean apply(@Nullable LocationSnippet input) {
        return store.hasTours(input);
      }
    };
    Predicate<LocationSnippet> hasHotels = new Predicate<LocationSnippet>() {
      public boolean apply(@Nullable LocationSnippet input) {
        return store.hasHotelsActivity(input);
      }
    };
    // Region ids shared across polls; addChildLocSuggestionsTo adds to this set, and it is written
    // back only with a non-empty result.
    Set<String> suggestedRegions = getIdsFromState("suggestedRegions");
    String title = null;
    List<DisplayedSuggestion> suggestions = Lists.newArrayList();
    if ("United_States".equals(manager.location.getId())) {
      return null;
    } else if (manager.location.isCountry()) {
      // Cases without a break fall through. When a step yields nothing, phase++ keeps the counter
      // equal to the case that actually runs next, and that number is what gets stored.
      // Shaped-region passes recur at 4, 6, 8, 10 and 12, each offering up to 3 regions not yet
      // recorded.
      switch (phase) {
        case 1:
          addChildLocSuggestionsTo(suggestions, "city", isIpad() ? 10 : 5, suggestedRegions, store);
          title = "Check out the main cities to get started";
          break;
        case 2:
          addChildLocSuggestionsTo(suggestions, "national_park", isIpad() ? 6 : 3, suggestedRegions, store);
          if (!suggestions.isEmpty()) {
            title = "Explore some of what nature has to offer";
            break;
          }
          phase++;
        case 3:
          // The title is set before the helper runs; if the helper adds nothing, the fall-through
          // replaces it.
          title = "Get some practical advice";
          addPracticalSuggestionsTo(suggestions, store);
          if (!suggestions.isEmpty()) {
            break;
          }
          phase++;
        case 4:
          addChildLocSuggestionsTo(suggestions, "shaped_region", 3, suggestedRegions, store);
          if (!suggestions.isEmpty()) {
            title = "Get to know the regions";
            break;
          }
          phase++;
        case 5:
          addSectionSuggestionsTo(suggestions, "cuisine", "food", "Cuisine", "More food", store);
          if (!suggestions.isEmpty()) {
            title = "Learn about the local cuisine";
            break;
          }
          phase++;
        case 6:
          addChildLocSuggestionsTo(suggestions, "shaped_region", 3, suggestedRegions, store);
          if (!suggestions.isEmpty()) {
            title = "More regions to explore";
            break;
          }
          phase++;
        case 7:
          title = String.format("These background articles will help you understand %s better", manager.location.getName());
          addBackgroundSuggestionsTo(suggestions, store);
          if (!suggestions.isEmpty()) {
            break;
          }
          phase++;
        case 8:
          addChildLocSuggestionsTo(suggestions, "shaped_region", 3, suggestedRegions, store);
          if (!suggestions.isEmpty()) {
            title = "More regions to explore";
            break;
          }
          phase++;
        case 9:
          addBookingSuggestionsTo(suggestions, hasHotels, "hotels", "Hotels in %s", "Hotels", store);
          if (!suggestions.isEmpty()) {
            title = "Book your stay from within Valvovio";
            break;
          }
          phase++;
        case 10:
          addChildLocSuggestionsTo(suggestions, "shaped_region", 3, suggestedRegions, store);
          if (!suggestions.isEmpty()) {
            title = "More regions to explore";
            break;
          }
          phase++;
        case 11:
          addBookingSuggestionsTo(suggestions, hasTours, "tours", "Tours in %s", "Tours", store);
          if (!suggestions.isEmpty()) {
            title = "Book a tour from within Valvovio";
            break;
          }
          phase++;
        case 12:
          addChildLocSuggestionsTo(suggestions, "shaped_region", 3, suggestedRegions, store);
          if (!suggestions.isEmpty()) {
            title = "More regions to explore";
            break;
          }
          // The increment and decrement cancel, leaving 12 stored, so the next poll reaches the
          // default branch.
          phase++;
          title = "More regions to explore";
          phase--;
          break;
        default:
          // Past the last step the phase is pulled back to 12. With no suggestions and an
          // unchanged phase, nothing is written and the poll returns null.
          phase--;
          break;
      }
    } else if (manager.location.isRegion() || manager.location.hasDestinations()) {
      switch (phase) {
        case 1:
          // Passing null means city passes for regions neither skip nor record region ids.
          addChildLocSuggestionsTo(suggestions, "city", isIpad() ? 6 : 3, null, store);
          if (!suggestions.isEmpty()) {
            title = "Check out the main cities to get started";
            break;
          }
          phase++;
        case 2:
          addBookingSuggestionsTo(suggestions, hasHotels, "hotels", "Hotels in %s", "Hotels", store);
          if (!suggestions.isEmpty()) {
            title = "Book your stay from within Valvovio";
            break;
          }
          phase++;
        case 3:
          addRegionPoiSuggestionsTo(suggestions, store);
          if (!suggestions.isEmpty()) {
            title = "Venture outside of the main cities!";
            break;
          }
          phase++;
        case 4:
          title = "Book a tour from within Valvovio";
          addBookingSuggestionsTo(suggestions, hasTours, "tours", "Tours in %s", "Tours", store);
          if (!suggestions.isEmpty()) {
            title = "Book a tour from within Valvovio";
            break;
          }
          phase++;
        // Phase 5 or above is pulled back to 4, so an exhausted region stays on its last step.
        default:
          phase--;
          break;
      }
    } else {
      // Cases here always break. An empty step still saves its phase further down, so the next
      // poll tries the following step.
      switch (phase) {
        case 1:
          addInitialSuggestionsTo(suggestions, store);
          // With no highlights the phase becomes -1, so later polls stop at the phase == 0 check.
          if (suggestions.isEmpty()) {
            phase = -1;
            title = "Check out the highlights to get started";
          } else {
            title = "Check out the highlights to get started";
          }
          break;
        case 2:
          addActivitySuggestionsTo(suggestions, store);
          title = "There's more to do than just sightseeing...";
          break;
        case 3:
          title = "Book your stay with our app";
          addSuggestionsTo(suggestions, "hotels", isIpad() ? 6 : 4, store);
          break;
        case 4:
          title = "Explore different dining options";
          addSuggestionsTo(suggestions, "eatingout", isIpad() ? 6 : 4, store);
          break;
        case 5:
          addSupertagSuggestionsTo(suggestions, "district", 3, store);
          title = "These are interesting districts worth exploring";
          break;
        case 6:
          addSupertagSuggestionsTo(suggestions, "architectural", 3, store);
          title = "Check out these architectural styles";
          break;
        case 7:
          title = "These background articles will help you understand " + manager.location.getName() + " better";
          addBackgroundSuggestionsTo(suggestions, store);
          break;
        case 8:
          title = manager.location.getName() + " was shaped by famous architects and artists";
          addSupertagSuggestionsTo(suggestions, "person_architect", 3, store);
          break;
        case 9:
          int amount = store.countHtmlPages(manager.location, "art");
          // Random.nextInt() can be negative, so the remainder is -1, 0 or 1; only 1 picks the
          // first title, and -1 and 0 both use the museum-count title.
          switch (new Random().nextInt() % 2) {
            case 1:
              title = "Art is a great way to learn about culture and history";
              break;
            case 0:
            default:
              title = manager.location.getName() + " museums include these " + amount + " highlights";
          }
          addSectionSuggestionsTo(suggestions, "art", "art", "Art", "More art", store);
          break;
        default:
          // Beyond phase 9 the phase is pulled back to 9 and the title cleared; with no
          // suggestions, polls keep returning null.
          phase--;
          title = null;
      }
    }
    if (suggestions.isEmpty()) {
      // Stores the new phase only when it differs from the stored one, so a passed step is not
      // tried again. For example, a plain location whose hotels step (3) adds nothing stores 3,
      // and the next poll tries phase 4.
      if ((nullablePhase == null ? 0 : nullablePhase) != phase) {
        // To skip empty phases.
        ContentValues state = new ContentValues();
        state.put("phase", phase);
        addStateEntries(state);
        syncState(this.store);
      }
      return null;
    }
    // Phase 1 scores 25; later phases lose 0.4 each, so phase 3 gives 8.8 and phase 12 gives 5.2.
    double score = phase == 1 ? 25.0 : 10.0 - phase * 0.4;
    ContentValues state = new ContentValues();
    state.put("phase", phase);
    state.put("suggestedRegions", serializeIds(suggestedRegions));
    // The phase and serialized region ids go back as state, and the same score fills both score
    // arguments.
    return new SuggestionResult(title, suggestions, state, score, score, 60 * 60);
  }
}
