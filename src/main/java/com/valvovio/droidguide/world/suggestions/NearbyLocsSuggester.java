/*
 * Suggests up to four sub-locations of the current location that lie close to the device, as a
 * "Places around you" result. poll requires that this was not the last suggester, that timingScore
 * with 5 and 600 is positive, that some suggester has already supplied a suggestion, and that a
 * device fix exists. Candidates are filtered, sorted by nearby score and trimmed, then shown as
 * separate cards or one grouped card. The returned state records the poll time and device
 * coordinates through the NearbySuggester helper.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;
import android.location.Location;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class NearbyLocsSuggester extends NearbySuggester {

  public NearbyLocsSuggester(SuggestionManager manager, Store store) {
    super(manager, store);
  }

  /**
   * Distances under 5000 read "Really close by". Larger ones are formatted in the account's
   * measurement unit and followed by " from you".
   */
  final String subtitle(LocationSnippet location) {
    int distance = location.getDistance();
    return distance < 5000 ? "Really close by" :
        AccountOptionsData.getInstance().getMeasurementUnit().formatForDisplay(distance) + " from you";
  }

  @Override
  public SuggestionResult poll(final PollInfo info, final LocationStore locationStore) {
    if (isThisTheLastSuggester(info)) {
      return null;
    }
    if (timingScore(info, 5, 600) <= 0) {
      return null;
    }
    if (Strings.isNullOrEmpty(info.lastSuggestionProvidedBy)) {
      // Only runs once some suggester has already provided a suggestion.
      return null;
    }
    final Location location = LocationRequester.get().getLocation();
    if (location == null) {
      return null;
    }

    List<LocationSnippet> topNearby = Lists.newArrayList(Iterables.filter(locationStore.getSubLocations(manager.location), new Predicate<LocationSnippet>() {
      @Override
      public boolean apply(@Nullable LocationSnippet candidate) {
        if (candidate == null) {
          return false;
        }
        // Places the manager has already suggested are skipped, so they are not offered twice.
        if (manager.getIdsOfSuggestedPlaces().contains(candidate.getId())) {
          return false;
        }
        // This call stores the distance on the snippet itself as a side effect, and subtitle later
        // reads that stored value. The filter must therefore run before any subtitle is built.
        candidate.setDistanceTo(location);
        return candidate.getDistance() < 25 * 1000;
      }
    }));
    if (topNearby.isEmpty()) {
      return null;
    }

    // Sorts ascending, so snippets with the lowest nearby score come first and survive the trim to
    // four.
    Collections.sort(topNearby, new Comparator<LocationSnippet>() {
      public int compare(LocationSnippet lhs, LocationSnippet rhs) {
        return lhs.getNearbyScore() - rhs.getNearbyScore();
      }
    });

    if (topNearby.size() > 4) {
      topNearby = topNearby.subList(0, 4);
    }

    // On iPad, or when at most three places remain, each place becomes its own card. Otherwise all
    // four are grouped into one "Nearby places" card that shares the same subtitles.
    List<DisplayedSuggestion> relatedLinks =
        isIpad() || topNearby.size() <= 3 ? Lists.newArrayList(Iterables.transform(topNearby, new Function<LocationSnippet, DisplayedSuggestion>() {
          @Override
          public DisplayedSuggestion apply(@Nullable LocationSnippet location) {
            return DisplayedSuggestion.createSimple(location, subtitle(location), locationStore);
          }
        })) : Lists.newArrayList(DisplayedSuggestion
            .createMulti(topNearby, "Nearby places", null, new Function<Searchable, String>() {
              @Nullable
              @Override
              public String apply(@Nullable Searchable location) {
                return subtitle((LocationSnippet) location);
              }
            }, false, locationStore));

    ContentValues state = new ContentValues();
    state.put("LastUpdate", new Date().getTime());
    addLocationToContentValues(state, "LastDeviceCoordinate", location);
    return new SuggestionResult("Places around you", relatedLinks, state, 9, 5, 600);
  }
}
