/*
 * Suggests up to five events for the current city in the coming seven days, ranked by a score that
 * favours nearby events and event timing. poll runs only when the user is in a location, this
 * suggester was not the last to suggest, and timingScore with 60 and 240 is positive. It sorts the
 * events, shows either a single event card or one grouped card, and adds the shown ids to the
 * PreviouslySuggested set. That set is serialized into the returned state, so later polls exclude
 * those events.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;
import android.location.Location;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.event.Event;
import com.valvovio.droidguide.world.event.EventsService;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class EventSuggester extends Suggester {

  public static final String PREVIOUSLY_SUGGESTED = "PreviouslySuggested";
  private static final int MAX_SUGGESTIONS = 5;

  public EventSuggester(SuggestionManager manager, Store store) {
    super(manager, store);
  }

  /**
   * The message depends on whether time or distance matters more. For example, an event 10 km away
   * starting in 3 hours gives 3 < 5, so it shows "Happening in 3 hours". An event 2 km away
   * starting in 3 hours gives 3 < 1, which is false, so it shows "2.0 km away."
   */
  private String reasonForEvent(Event event, Location myLocation, Date now) {
    float distance = (event.getDistanceTo(myLocation) / 1000.0f);
    // Long division truncates to whole hours, so an event 90 minutes ahead counts as 1 hour.
    long hours = (event.getStartTime().getTime() - new Date().getTime()) / 1000 / 60 / 60;
    return hours < distance / 2 ? reasonForEventStartTime(hours) : reasonForEventDistance(distance);
  }

  private String reasonForEventDistance(float distance) {
    // Anything under 0.4 km reads "Nearby". Otherwise one decimal is shown, for example 3.0
    // becomes "3.0 km away."
    return distance < 0.4 ? "Nearby" : String.format("%.1f km away.", distance);
  }

  private String reasonForEventStartTime(long hours) {
    if (hours <= 1) {
      return "Happening within the hour";
    } else if (hours < 24) {
      return String.format("Happening in %d hours", hours);
    } else if (hours < 48) {
      return "Happening in one day";
    } else {
      // Whole days are counted by truncation, so 50 hours becomes "Happening in 2 days".
      return String.format("Happening in %d days", hours / 24);
    }
  }

  @Override
  public String getIcon() {
    return "user";
  }

  final double scoreEvent(Event event, Location myLocation, Date now) {
    // This is hours elapsed since the start, so it is negative for events still ahead. It is
    // truncated by long division before widening to double. An event 5 hours away gives -5, which
    // the Math.max below raises to 2.
    double hours = (now.getTime() - event.getStartTime().getTime()) / 1000 / 60 / 60;
    double distance = (event.getDistanceTo(myLocation) / 1000.0f);
    // For example, an event with score 1 that is 3 km away and not yet started gets 1 + 100 / 2 /
    // 3 ≈ 17.67. Distances under 1.3 km count as 1.3, which caps the bonus.
    return event.getScore() + 100 / Math.max(2, hours) / Math.max(1.3, distance);
  }

  @Override
  public SuggestionResult poll(final PollInfo info, LocationStore locationStore) {
    if (!info.isInLocation) {
      return null;
    }
    if (isThisTheLastSuggester(info)) {
      return null;
    }
    if (timingScore(info, 60, 240) <= 0) {
      return null;
    }
    final Date now = new Date();
    final Location myLocation = LocationRequester.get().getLocation();

    List<Event> everything = EventsService.get().getEventsForNextSevenDaysForLoc(manager.location.getId());
    final Set<String> previouslySuggested = getIdsFromState(PREVIOUSLY_SUGGESTED);
    List<Event> events;
    // With no stored ids, every event is kept as is. Otherwise, events already suggested or
    // scoring zero or less are removed.
    if (previouslySuggested.isEmpty()) {
      events = everything;
    } else {
      events = Lists.newArrayList(Iterables.filter(everything, new Predicate<Event>() {
        @Override
        public boolean apply(@Nullable Event event) {
          return event != null && !previouslySuggested.contains(event.getId()) && scoreEvent(event, myLocation, now) > 0;
        }
      }));
    }
    if (events.isEmpty()) {
      return null;
    }

    // Negating the comparison sorts by descending score, so the subList below keeps the five best.
    Collections.sort(events, new Comparator<Event>() {
      @Override
      public int compare(Event o1, Event o2) {
        return -Double.compare(scoreEvent(o1, myLocation, now), scoreEvent(o2, myLocation, now));
      }
    });
    if (events.size() > MAX_SUGGESTIONS) {
      events = events.subList(0, MAX_SUGGESTIONS);
    }

    String picture = null;
    List<DisplayedSuggestion> related = Lists.newArrayList();
    for (Event event : events) {
      // The first event that has an image supplies the picture for the grouped card.
      picture = picture == null && event.hasImage() ? event.getPictureUrl() : picture;
      previouslySuggested.add(event.getId());
      related.add(DisplayedSuggestion.createSimple(
          event.getName(), reasonForEvent(event, myLocation, now),
          event.getDescriptionHTML(),
          event.getUrl(), event.getPictureUrl(), event.getIcon(), 3, locationStore));
    }
    if (related.isEmpty()) {
      return null;
    }

    // A single event is shown as its own card. Several events are wrapped in one card that links
    // to the events page.
    DisplayedSuggestion suggestion = related.size() == 1 ? related.get(0) : DisplayedSuggestion.createMulti(
        "Events to checkout", null, null,
        GuideUrl.createEventsUrl().url,
        picture,
        "Events",
        related, null, 5, locationStore
    );

    ContentValues state = new ContentValues();
    state.put(PREVIOUSLY_SUGGESTED, serializeIds(previouslySuggested));
    return new SuggestionResult("Things happening in this city", Lists.newArrayList(suggestion), state, 4, 5, 3600);
  }
}
