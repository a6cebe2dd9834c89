/*
 * Picks up to five highly ranked points of interest within the current location and returns them
 * as an "Our local favorites" result. poll stops early when the user is not in a location or has
 * no device fix. It also stops when the user is within 300 m of a spot where an earlier run
 * returned a result. Otherwise it scores features from the tag rankings, sorts them, removes
 * repeated POIs and extra sightseeing entries, and loads slim POIs from the LocationStore. The
 * current position is appended to the PreviousRuns list in the returned state, and the next poll
 * reads that list back.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;
import android.location.Location;
import android.util.Pair;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BestHereSuggester extends Suggester {

  private static final String PREVIOUS_RUNS = "PreviousRuns";
  /**
   * Any tag whose activity id is in this set puts its features on an exclusion list. The ranking
   * loop below then skips those features under every tag.
   */
  private static final Set<String> BLACKLISTED_ACTIVITY_IDS = Sets.newHashSet("safety", "money", "parking", "shopping", "transport", "hotels");

  private static final int MAX_SUGGESTIONS = 5;
  private static final int MIN_DISTANCE_FROM_PREVIOUS_RUNS_METERS = 300;

  public BestHereSuggester(SuggestionManager manager, Store store) {
    super(manager, store);
  }

  public String getIcon() {
    return "time";
  }

  public SuggestionResult poll(PollInfo info, LocationStore locationStore) {
    if (!info.isInLocation) {
      return null;
    }

    Location myLocation = LocationRequester.get().getLocation();
    if (myLocation == null) {
      return null;
    }

    // These are the positions of earlier successful runs. A poll within 300 m of any of them
    // returns nothing, and the list is extended with the current position only when a result is
    // returned.
    List<Location> previousRuns = getLocationsFromState(PREVIOUS_RUNS);
    for (Location location: previousRuns) {
      if (myLocation.distanceTo(location) < MIN_DISTANCE_FROM_PREVIOUS_RUNS_METERS) {
        return null;
      }
    }

    TagManager tagManager = TagManager.getManager(manager.location, myLocation, locationStore);
    if (tagManager == null) {
      return null;
    }
    List<Tag> tags = tagManager.getTags();
    if (tags == null || tags.isEmpty()) {
      return null;
    }

    // Each nearby tag overwrites this set, so only the last nearby tag in the list supplies it.
    // Features outside it are never suggested, and if no tag is nearby, nothing is suggested at
    // all.
    Set<Feature> bestNearby = null;
    Set<Feature> blacklisted = Sets.newHashSet();
    for (Tag tag : tags) {
      if (tag.isNearby()) {
        bestNearby = tag.getFeatures();
      }
      if (BLACKLISTED_ACTIVITY_IDS.contains(tag.getActivityId())) {
        blacklisted.addAll(tag.getFeatures());
      }
    }

    List<Object[]> suggestions = Lists.newArrayList();  // score, poi id, explanation, activity id.

    // This is declared outside the tag loop, so it decays over all sightseeing features across all
    // tags in visiting order: 1.7, then 1.122, then about 0.741.
    double sightseeingScoreBooster = 1.7;

    for (Tag tag : tags) {
      if (tag.isNearby()) {
        continue;
      }
      // idx is the feature's rank in the tag's sorted list. Features outside the nearby set still
      // advance it. Features dropped for an empty POI id or for being excluded do not advance it.
      int idx = 0;

      for (Feature feature : tag.getSortedFeatures()) {
        if (bestNearby == null || !bestNearby.contains(feature)) {
          idx++;
          continue;
        }

        if (Strings.isNullOrEmpty(feature.getPoiId())) {
          continue;
        }

        if (blacklisted.contains(feature)) {
          continue;
        }

        // The tag score is offset by 10 and then weighted by how well the feature fits the
        // activity. For example, a tag score of 20 and a feature score of 2 give 60. At rank 0
        // with a "speciality" prefix this becomes 60 × 1.5 × 1.3 × 1.7 = 198.9.
        double score = (tag.getScore() + 10) * feature.scoreForTag(tag.getActivityId());
        String explanation;
        if (tag.isSightseeing()) {
          explanation = "";
          score *= sightseeingScoreBooster;
          sightseeingScoreBooster *= 0.66;
        } else {
          String prefix = Tag.prefixForTagId(tag.getActivityId()).toLowerCase(Locale.US);
          // Only the top five ranks of a non-sightseeing tag earn a boost. Lower ranks keep their
          // base score and get an empty explanation.
          if (idx < MAX_SUGGESTIONS) {
            explanation = idx == 0 ? "a fine" : "a great";
            score *= 1.5;
            if (idx == 0) {
              score *= 1.3;
            }
            if (Strings.isNullOrEmpty(prefix)) {
              explanation += " " + tag.getShortName();
            } else if ("poitype".equals(prefix)) {
              explanation += " " + tag.getShortName();
              score *= 1.2;
            } else if ("speciality".equals(prefix)) {
              explanation += " " + tag.getShortName();
              score *= 1.7;
            } else {
              // Not useful enough except for above.
              score = 0.0;
            }
            // The first letter is upper-cased and the rest is lower-cased, so "a great Thai Food"
            // becomes "A great thai food".
            explanation = explanation.substring(0, 1).toUpperCase(Locale.US) +
                explanation.substring(1).toLowerCase(Locale.US);
          } else {
            explanation = "";
          }
        }

        // Features zeroed for an unrecognised prefix, or with a non-positive base score, are
        // dropped here.
        if (score > 0) {
          suggestions.add(new Object[]{score, feature.getPoiId(), explanation, tag.getActivityId()});
        }

        idx++;
      }
    }

    // Sorts by descending score, so the strongest candidates are taken first in the selection
    // loop.
    Collections.sort(suggestions, new Comparator<Object[]>() {
      @Override
      public int compare(Object[] score1, Object[] score2) {
        return ((Double) score2[0]).compareTo((Double) score1[0]);
      }
    });

    List<Pair<Poi, String>> bestSuggestions = Lists.newArrayList();
    Set<String> chosenActivities = Sets.newHashSet();
    Set<String> chosenPoiIds = Sets.newHashSet();
    for (Object[] idAndScore : suggestions) {
      String activityId = (String) idAndScore[3];
      // Only the first sightseeing entry is kept; other activities may repeat. The activity is
      // marked as chosen before the POI id is checked, so a sightseeing entry rejected as a
      // duplicate POI still blocks later sightseeing entries.
      if (chosenActivities.contains(activityId) && "sightseeing".equals(activityId)) {
        continue;
      }
      chosenActivities.add(activityId);
      String poiId = (String) idAndScore[1];
      if (chosenPoiIds.contains(poiId)) {
        continue;
      }
      chosenPoiIds.add(poiId);

      // Ids that getSlimPoi cannot load are skipped and do not count toward the limit of five.
      Poi next = locationStore.getSlimPoi(poiId);
      if (next != null) {
        bestSuggestions.add(Pair.create(next, (String) idAndScore[2]));
        if (bestSuggestions.size() >= MAX_SUGGESTIONS) {
          break;
        }
      }
    }
    if (suggestions.isEmpty()) {
      return null;
    }

    String icon = null;
    String picture = null;
    List<DisplayedSuggestion> related = Lists.newArrayList();
    for (Pair<Poi, String> p : bestSuggestions) {
      Poi poi = p.first;
      picture = Strings.isNullOrEmpty(picture) ? poi.getPictureUrl() : picture;
      icon = Strings.isNullOrEmpty(icon) ? poi.getIcon() : icon;
      related.add(DisplayedSuggestion.createSimple(poi, null, locationStore));
    }

    ContentValues state = new ContentValues();
    // Appending the current position makes the next poll within 300 m of here return nothing.
    previousRuns.add(myLocation);
    putLocationsToContentValues(state, PREVIOUS_RUNS, previousRuns);
    return new SuggestionResult("Our local favorites", related, state, 16, 4, 600);
  }
}
