/*
 * Builds a list screen of guide entries for one location, picked by the "activityGroup" and
 * "title" intent extras. loadData rebuilds the shared activities list and names map. It drops
 * kinds that are not shown and inserts events, tours and offers entries near the top. It then
 * either opens a lone entry directly and finishes, or binds a ListView through the inner adapter.
 * The static showActivity turns an item into the Intent for its screen, and while resumed the
 * screen listens for offers and rebuilds on each fetch.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.event.EventListActivity;
import com.valvovio.droidguide.world.event.EventsService;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.offer.OfferListActivity;
import com.valvovio.droidguide.world.offer.OffersService;
import com.valvovio.droidguide.world.offer.OffersService.Listener;
import com.valvovio.droidguide.world.phrasebook.PhrasebookActivity;
import com.valvovio.droidguide.world.tour.TourListActivity;

import java.util.HashMap;
import java.util.List;

public class ActivityListActivity extends GuideTrackedFragmentActivity implements Listener {
  /**
   * Entries in display order; the adapter and the click listener both index into it by position,
   * so it must stay in step with names.
   */
  List<ActivityItem> activities = Lists.newArrayList();
  /**
   * Display label per item, which can differ from getName by a " (Map)" suffix; keyed by the item
   * itself, so lookups rely on the items' equals and hashCode.
   */
  HashMap<ActivityItem, String> names = Maps.newHashMap();

  /**
   * Counts only ActivityData entries and skips HtmlPage items, so loadData can tell a lone
   * activity from a lone page.
   */
  private int countActivities(List<? extends ActivityItem> aActivities) {
    int count = 0;
    for (ActivityItem item : aActivities) {
      if (item instanceof ActivityData) {
        count++;
      }
    }
    return count;
  }

  /**
   * If the store has any "section" pages, this location's sections form the whole list; otherwise
   * the "background" activities are listed, with the phrasebook pages (queried with a null
   * location) placed after the first one.
   */
  private List<? extends ActivityItem> getActivitiesForTravelpedia() {
    List<ActivityItem> activities = Lists.newArrayList();
    LocationSnippet loc = getLocation();

    if (locationStore.hasHtmlPagesOfType("section")) {
      List<HtmlPage> intros =
          locationStore.getAvailableHtmlPages("section", loc.getId());
      for (HtmlPage page : intros) {
        activities.add(page);
      }
    } else {
      List<ActivityData> history = locationStore.getActivitiesForLocation(loc.getId(), "background");
      for (ActivityData activityData : history) {
        activities.add(activityData);
        // True only right after the first background entry is added, so phrasebooks appear once,
        // between the first and second entries, and not at all when there are no background
        // entries.
        if (activities.size() == 1) {
          List<HtmlPage> phrasebookLanguages =
              locationStore.getAvailableHtmlPages("phrasebook", null);
          for (HtmlPage phrasebook : phrasebookLanguages) {
            activities.add(phrasebook);
          }
        }
      }
    }
    return activities;
  }

  /**
   * Clearing first matters because onOffersFetched calls this again on a live screen; without it
   * every entry would appear twice.
   */
  private void loadData() {
    activities.clear();
    names.clear();
    String activityGroup = getIntent().getStringExtra("activityGroup");
    LocationSnippet loc = getLocation();
    int titleResource = getIntent().getIntExtra("title", -1);
    // -1 marks a missing title extra, which throws before any list is built.
    if (titleResource == -1) {
      throw new RuntimeException("Title is missing");
    }
    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), loc, getString(titleResource), locationStore);

    List<? extends ActivityItem> data;
    // The extra is required: a null value fails at this first equals call, and any unlisted value
    // throws below.
    if (activityGroup.equals("seedo")) {
      data = locationStore.getActivitiesForLocation(loc.getId());
    } else if (activityGroup.equals("practical")) {
      data = locationStore.getActivitiesForLocation(loc.getId(), "practical");
    } else if (activityGroup.equals("seedoeatsleep")) {
      data = locationStore.getActivitiesForLocation(loc.getId(), "do_and_see");
      // "seedoeatsleep" prefers "do_and_see" activities and falls back to "activity" ones only
      // when the first query returns none.
      if (data.isEmpty()) {
        data = locationStore.getActivitiesForLocation(loc.getId(), "activity");
      }
    } else if (activityGroup.equals("travelpedia")) {
      data = getActivitiesForTravelpedia();
    } else {
      throw new RuntimeException("Unknown activityGroup: " + activityGroup);
    }
    for (ActivityItem item : data) {
      String name = item.getName();
      if (item instanceof ActivityData) {
        ActivityData activityData = ((ActivityData) item);

        // Badge, supertag, cuisine and suggestion entries are left out of this list.
        if (activityData.isBadgeType() || activityData.isSupertagType() || activityData.isCuisineType()
            || activityData.isSuggestionType()) {
          continue;
        }
        // SVG contents are not shown on Android 2.3.3 and older.
        if (activityData.hasSvgContents() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
          continue;
        }
        // Tour entries from the store are dropped here; maybeAddToursActivity adds one tours entry
        // instead.
        if (activityData.isToursActivity()) {
          continue;
        }
        // Only the label changes; the adapter shows the names value, not item.getName().
        if (activityData.directToMap(locationStore)) {
          name += " (Map)";
        }
      }
      names.put(item, name);
      activities.add(item);
    }
    // Each insert goes at index min(4, size), so with six items events goes to 4, tours then takes
    // 4 and pushes events to 5, and offers takes 4, giving offers, tours, events. With two items
    // they append as events, tours, offers.
    maybeAddEventsActivity(activityGroup);
    maybeAddToursActivity(activityGroup);
    maybeAddOffersActivity(activityGroup);
    // Only ActivityData entries are counted, so HtmlPages (sections, phrasebooks) never trigger
    // the shortcut. Exactly one item in total, and that one an ActivityData, means the list would
    // be pointless: open that item directly and close this screen. Otherwise the list is shown.
    if (countActivities(activities) == 1 && activities.size() == 1) {
      // The inserted events, tours and offers entries are ActivityData too, so a list holding only
      // one of them opens that screen directly.
      showActivity(activities.get(0), "places", this, locationStore);
      finish();
    } else {
      ListView list = (ListView) findViewById(android.R.id.list);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
          // Reads activities at click time, so a click after a later loadData uses the rebuilt
          // list, which matches the new adapter.
          showActivity(activities.get(position), "places", ActivityListActivity.this, locationStore);
        }
      });
      // A fresh adapter is set on every reload, which redraws the list with the rebuilt contents.
      list.setAdapter(new ActivitiesAdapter());
    }
  }

  /**
   * Adds the events entry only for "seedo" and "seedoeatsleep", and only when the events store has
   * any for this location.
   */
  private void maybeAddEventsActivity(String activityGroup) {
    if ((activityGroup.equals("seedo") || activityGroup.equals("seedoeatsleep")) &&
        EventsService.get().areThereEventsInDb(getLocation().getId())) {
      ActivityData eventsActivity = ActivityData.createEventsActivity(this);
      activities.add(Math.min(4, activities.size()), eventsActivity);
      names.put(eventsActivity, eventsActivity.getName());
    }
  }

  /**
   * Offers are counted through OffersService; since a fetch reloads this screen, the entry can
   * appear after offers arrive.
   */
  private void maybeAddOffersActivity(String activityGroup) {
    if ((activityGroup.equals("seedo") || activityGroup.equals("seedoeatsleep")) &&
        OffersService.get(this).numberOfOffers(getLocation().getId()) != 0) {
      ActivityData offersActivity = ActivityData.createOffersActivity(this);
      activities.add(Math.min(4, activities.size()), offersActivity);
      names.put(offersActivity, offersActivity.getName());
    }
  }

  /**
   * Same groups as the other two inserts, but the tours check runs before the group test.
   */
  private void maybeAddToursActivity(String activityGroup) {
    if (locationStore.hasTours(getLocation()) && (activityGroup.equals("seedo") ||
        activityGroup.equals("seedoeatsleep"))) {
      ActivityData toursActivity = ActivityData.createToursActivity(this);
      activities.add(Math.min(4, activities.size()), toursActivity);
      names.put(toursActivity, toursActivity.getName());
    }
  }

  /**
   * Checks run in order, first match wins: tours, offers, events, direct-to-map, then the detail
   * screen; HtmlPage items open a phrasebook or a section. An item of any other ActivityItem type
   * starts nothing, and ret is passed on only as the "tab" extra.
   */
  public static void showActivity(ActivityItem item, String ret, GuideTrackedFragmentActivity activity,
                                  LocationStore locationStore) {
    if (item instanceof ActivityData) {
      ActivityData activityData = (ActivityData)item;
      Intent intent;
      if (activityData.isToursActivity()) {
        intent = new Intent(activity, TourListActivity.class)
            .putExtra("guide", LocationStore.getGuideFromActivity(activity))
            .putExtra("location", activity.getLocation().getId())
            .putExtra("up_is_back", true);
      } else if (activityData.isOffersActivity()) {
        intent = new Intent(activity, OfferListActivity.class)
            .putExtra("location", activity.getLocation().getId())
            .putExtra("guide", LocationStore.getGuideFromActivity(activity))
            .putExtra("up_is_back", true);
      } else if (activityData.isEventsActivity()) {
        intent = new Intent(activity, EventListActivity.class)
            .putExtra("location", activity.getLocation().getId())
            .putExtra("guide", LocationStore.getGuideFromActivity(activity))
            .putExtra("up_is_back", true);
      } else if (activityData.directToMap(locationStore)) {
        // Map entries open MapActivity on the single point of interest by id, without the guide
        // and location extras the other screens get.
        intent = MapActivity
            .getMapIntent(activity, "poi", null, activityData.getId());
      } else {
        intent = new Intent(activity, ActivityActivity.class)
            .putExtra("guide", LocationStore.getGuideFromActivity(activity))
            .putExtra("location", activity.getLocation().getId())
            .putExtra("activity", activityData.getId())
            .putExtra("tab", ret)
            .putExtra("up_is_back", true);
      }
      activity.startActivity(intent);
    } else if (item instanceof HtmlPage) {
      HtmlPage page = (HtmlPage)item;
      Intent intent;
      if (page.isPhrasebook()) {
        intent = new Intent(activity, PhrasebookActivity.class)
            .putExtra("guide", LocationStore.getGuideFromActivity(activity))
            .putExtra("location", activity.getLocation().getId())
            .putExtra("languageId", page.getId())
            .putExtra("phrasebookName", page.getName())
            .putExtra("up_is_back", true);
      } else {
        intent = new Intent(activity, SectionActivity.class)
            .putExtra("guide", LocationStore.getGuideFromActivity(activity))
            .putExtra("location", activity.getLocation().getId())
            .putExtra("pageid", page.getId())
            .putExtra("up_is_back", true);
      }
      activity.startActivity(intent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before loadData looks up the list view, and setLocation must run
    // before loadData reads getLocation.
    setContentView(R.layout.activities);
    setLocation();
    loadData();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // When loadData has already finished the screen through the shortcut, no menu item is added.
    if (!isFinishing()) {
      MenuUtil.addNewPlaceMenuItem(this, menu, getLocation());
    }
    return true;
  }

  @Override
  public void onOffersFetched(OffersService offersService) {
    // Rebuilds the whole list on every fetch, so the single-entry shortcut can also fire here.
    loadData();
  }

  class ActivitiesAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return activities.size();
    }

    @Override
    public Object getItem(int position) {
      return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
      return activities.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled, so both branches below reset the details visibility and click listener;
      // otherwise a row would keep its previous item's button.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.activitylink, null);
      }
      TextView title = (TextView) convertView.findViewById(R.id.title);
      View details = convertView.findViewById(R.id.details);
      final ActivityItem item = activities.get(position);
      title.setText(names.get(item));
      // A null icon name becomes an empty string before the icon lookup.
      title.setCompoundDrawablesWithIntrinsicBounds(Icons.iconForActivity(Strings.nullToEmpty(item.getIcon())), 0, 0, 0);
      title.setCompoundDrawablePadding(10);
      // Only an ActivityData with a description gets the details button, which opens IntroActivity
      // for that item.
      if (item instanceof ActivityData && ((ActivityData) item).hasDescription()) {
        details.setVisibility(View.VISIBLE);
        details.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(ActivityListActivity.this, IntroActivity.class)
                .putExtra("guide", locationStore.getGuideId())
                .putExtra("location", getLocation().getId())
                .putExtra("activity", item.getId())
                .putExtra("up_is_back", true);
            ActivityListActivity.this.startActivity(intent);
          }
        });
      } else {
        details.setVisibility(View.GONE);
        details.setOnClickListener(null);
      }
      return convertView;
    }

  }

  @Override
  protected void onPause() {
    super.onPause();
    // Unregistering here means a fetch that completes while paused does not reload this screen.
    OffersService.get(this).removeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registering on each resume, paired with removal in onPause, keeps this screen listening only
    // while it is in the foreground.
    OffersService.get(this).addListener(this);
  }
}
