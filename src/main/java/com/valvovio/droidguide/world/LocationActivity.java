package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.challenge.Challenge;
import com.valvovio.droidguide.world.challenge.ChallengeActivity;
import com.valvovio.droidguide.world.challenge.ChallengeService;
import com.valvovio.droidguide.world.citywalks.CityWalkListActivity;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.suggestions.SuggestionsActivity;
import com.valvovio.droidguide.world.sync.Fetcher;

import java.util.Iterator;
import java.util.List;

/**
 * The screen of a location of a guide: its name and intro, its main categories, the groups of
 * categories ({@link ActivityListActivity}), its sub-destinations by type, its map and search.
 *
 * Extras: "guide", "location" (the guide's root location when missing), and "loctype" (a
 * {@link LocationSnippet.LocType} name): with it, the screen lists the location's
 * sub-destinations of that type instead.
 */
public class LocationActivity extends GuideTrackedFragmentActivity {
  private static final String EXTRA_LOCTYPE = "loctype";

  /**
   * The screen of the given location, in the guide that holds it. In the world guide, a location
   * whose guide is on this device neither as a download nor as an online database gets the
   * screen that fetches it first, which then opens this one.
   */
  public static Intent createLocationIntent(String locId, Context context) {
    Intent intent = new Intent(context, LocationActivity.class);
    intent.putExtra("location", locId);
    // This returns either this intent or the one for the fetching screen, which opens this screen
    // afterwards.
    return LocationStoreInstaller.getGuideGuaranteedIntent(locId, intent, context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The guide isn't ready: the wait screen took over.
    if (isFinishing()) {
      return;
    }
    setLocation();
    LocationSnippet location = getLocation();
    if (location == null) {
      Log.w("Valvovio", "No location to show in guide " + locationStore.getGuideId());
      finish();
      return;
    }
    // Weather, tips, mini guides, walks, events and offers for this location, at most every 3 hours.
    Fetcher.get().maybeRun(location);
    String locTypeName = getIntent().getStringExtra(EXTRA_LOCTYPE);
    // Without "loctype" this is the location's own screen.
    if (Strings.isNullOrEmpty(locTypeName)) {
      showLocation(location);
      // Once per visit, not again when the screen is recreated.
      if (savedInstanceState == null) {
        UserDatabase.get().onLocationOpened(location.getId());
        maybeShowChallenge(location);
      }
    } else {
      // valueOf throws on an unknown name. The extra is set from the group ids in addDestinations,
      // so those ids must be LocType names.
      showDestinations(location, LocationSnippet.LocType.valueOf(locTypeName), savedInstanceState);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // This uses the same test as onCreate, so the menu matches what the screen shows.
    if (isShowingDestinations()) {
      // The list brings its own map item.
      MenuUtil.addCommonMenuItems(this, menu);
    } else {
      MenuUtil.addDefaultMenuItems(this, menu);
    }
    return true;
  }

  /**
   * Refreshes the challenges (at most hourly) and opens the one {@link ChallengeService#evaluate}
   * gives for this location and where the user is, if any, over this screen.
   */
  private void maybeShowChallenge(LocationSnippet location) {
    ChallengeService challenges = ChallengeService.get(this);
    // The refresh comes first, so evaluate works on the current challenges.
    challenges.maybeRefreshCache();
    Challenge challenge =
        challenges.evaluate(location, LocationRequester.get().getLocation(), locationStore);
    if (challenge != null) {
      // The challenge screen starts over this one; the user returns here when it closes.
      startActivity(new Intent(this, ChallengeActivity.class)
          .putExtra("guide", locationStore.getGuideId())
          .putExtra("location", location.getId())
          .putExtra("challenge", challenge.getIndex()));
    }
  }

  private boolean isShowingDestinations() {
    // Null and "" both mean the location screen.
    return !Strings.isNullOrEmpty(getIntent().getStringExtra(EXTRA_LOCTYPE));
  }

  /**
   * The sub-destinations of one type, listed by {@link PlaceListFragment}, which closes this
   * screen when there are none.
   */
  private void showDestinations(LocationSnippet location, LocationSnippet.LocType locType,
      Bundle savedInstanceState) {
    setContentView(R.layout.location_destinations);
    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), location,
        locType.getNamePlural(), locationStore);
    // A recreated screen gets its fragment back from the fragment manager.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.location_destinations_list,
              PlaceListFragment.newInstaceForShowingDestinations(location, locType))
          .commit();
    }
  }

  private void showLocation(final LocationSnippet location) {
    setContentView(R.layout.location_activity);
    // A null title lets the bar show the location's name.
    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), location, null, locationStore);

    // The snippet may be a slim one, without the intro.
    LocationSnippet fullLocation = locationStore.getLocation(location.getId());
    // When the store has no full record, the snippet passed in is shown.
    LocationSnippet described = fullLocation == null ? location : fullLocation;
    ((TextView) findViewById(R.id.location_name)).setText(location.getName());
    PlaceActivity.showIntro((TextView) findViewById(R.id.location_intro), described);
    View readMore = findViewById(R.id.location_read_more);
    // "Read more" appears only when there is more than the intro.
    readMore.setVisibility(described.hasLongerDescription() ? View.VISIBLE : View.GONE);
    readMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // "about" is a location page in GuideUrl.isLocation. Encoding keeps the id in bit 2.
        UrlDispatcher.dispatch(LocationActivity.this,
            "/about/" + Network.urlEncode(location.getId()));
      }
    });

    findViewById(R.id.location_map).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A location with destinations shows them, as its destinations list's map does.
        String mode = location.hasDestinations() ? MapActivity.LOC_MODE : MapActivity.POI_MODE;
        startActivity(MapActivity.getMapIntent(LocationActivity.this, mode, null, null, null,
            null, location.getId(), locationStore.getGuideId()));
      }
    });
    findViewById(R.id.location_search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSearchRequested();
      }
    });

    ViewGroup categories = (ViewGroup) findViewById(R.id.location_categories);
    // Both lists are rebuilt from empty, so rows are never doubled.
    categories.removeAllViews();
    addCategories(categories, location);
    ViewGroup destinations = (ViewGroup) findViewById(R.id.location_destinations);
    destinations.removeAllViews();
    addDestinations(destinations, location);
    // With no destination rows, the header is hidden too.
    findViewById(R.id.location_destinations_header)
        .setVisibility(destinations.getChildCount() == 0 ? View.GONE : View.VISIBLE);
  }

  /**
   * The location's main categories (those made for the location screen), then the groups that
   * have something in them: all things to do, practicalities and travelpedia.
   */
  private void addCategories(ViewGroup container, final LocationSnippet location) {
    List<ActivityData> activities = locationStore.getActivitiesForLocation(location.getId());
    boolean hasPractical = false;
    boolean hasBackground = false;
    // The flags look at every category, including those not shown as rows here.
    for (final ActivityData activityData : activities) {
      if (activityData.isPracticalType()) {
        hasPractical = true;
      }
      if (ActivityData.TRAVELPEDIA_TYPE.equals(activityData.getType())) {
        hasBackground = true;
      }
      // Only categories made for this screen, and displayable ones, get their own row.
      if (activityData.forLocationScreen() && activityData.canBeDisplayed()) {
        addRow(container, activityData.getName(), activityData.getIcon(),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ActivityListActivity.showActivity(activityData, "places", LocationActivity.this,
                    locationStore);
              }
            });
      }
    }
    // Any category at all is enough for the "things to do" group. Its icon is "do" and its group
    // is "seedo".
    if (!activities.isEmpty()) {
      addGroupRow(container, getString(R.string.location_things_to_do), "do", "seedo",
          R.string.location_things_to_do);
    }
    if (hasPractical) {
      ActivityData practicalities = ActivityData.createPracticalitiesGroupActivity();
      addGroupRow(container, practicalities.getName(), practicalities.getIcon(), "practical",
          R.string.location_practicalities);
    }
    // Travelpedia also appears for a guide that has HTML section pages but no travelpedia
    // category.
    if (hasBackground || locationStore.hasHtmlPagesOfType(LocationStore.HTML_SECTION)) {
      ActivityData travelpedia = ActivityData.createTravelpediaGroupActivity();
      addGroupRow(container, travelpedia.getName(), travelpedia.getIcon(), "travelpedia",
          R.string.location_travelpedia);
    }
    addScreenRow(container, getString(R.string.nav_suggestions), "sights",
        SuggestionsActivity.class);
    // Mini guides, through UrlDispatcher's /activity route.
    addRow(container, getString(R.string.community), "layers", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UrlDispatcher.dispatch(LocationActivity.this,
            GuideUrl.rawUrlForActivity("layer_miniguides", location.getId()));
      }
    });
    ActivityData walks = ActivityData.createCityWalksActivity(location);
    addScreenRow(container, walks.getName(), walks.getIcon(), CityWalkListActivity.class);
  }

  /**
   * A row opening a screen of this location.
   */
  private void addScreenRow(ViewGroup container, String name, String icon,
      final Class<? extends Activity> screen) {
    addRow(container, name, icon, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The location is read when the row is clicked, not when it is built.
        startActivity(new Intent(LocationActivity.this, screen)
            .putExtra("guide", locationStore.getGuideId())
            .putExtra("location", getLocation().getId()));
      }
    });
  }

  /**
   * One row per type of the location's sub-destinations; each opens the list of that type. The
   * types are read from the bundled guide, which the list reads its destinations from too. The
   * world has its countries instead, each opening its own guide.
   */
  private void addDestinations(ViewGroup container, final LocationSnippet location) {
    if (location.isWorld()) {
      // The countries come from the bundled guide whatever guide is open; each row dispatches the
      // country's own URL.
      Iterator<LocationSnippet> countries = LocationStore.getBundledStore().getCountryLocationStubs();
      while (countries.hasNext()) {
        final LocationSnippet country = countries.next();
        addRow(container, country.getName(), country.getIcon(), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            UrlDispatcher.dispatch(LocationActivity.this, country);
          }
        });
      }
      return;
    }
    // A location without destinations gets no type rows, and its header stays hidden.
    if (!location.hasDestinations()) {
      return;
    }
    for (final ActivityItem group : LocationStore.getBundledStore().getSubLocationsTypes(location)) {
      addRow(container, group.getName(), group.getIcon(), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(LocationActivity.this, LocationActivity.class)
              .putExtra("guide", locationStore.getGuideId())
              .putExtra("location", location.getId())
              .putExtra(EXTRA_LOCTYPE, group.getId());
          startActivity(intent);
        }
      });
    }
  }

  /**
   * A row opening {@link ActivityListActivity} on a group of this location's categories.
   */
  private void addGroupRow(ViewGroup container, String name, String icon,
      final String activityGroup, final int titleResource) {
    addRow(container, name, icon, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With "up_is_back", processMenu makes up close this list and return here instead of going
        // home. The title is passed as a string resource id.
        Intent intent = new Intent(LocationActivity.this, ActivityListActivity.class)
            .putExtra("guide", locationStore.getGuideId())
            .putExtra("location", getLocation().getId())
            .putExtra("activityGroup", activityGroup)
            .putExtra("title", titleResource)
            .putExtra("up_is_back", true);
        startActivity(intent);
      }
    });
  }

  private void addRow(ViewGroup container, String name, String icon,
      View.OnClickListener listener) {
    TextView row = (TextView) getLayoutInflater().inflate(R.layout.location_row, container, false);
    row.setText(name);
    row.setCompoundDrawablesWithIntrinsicBounds(
        Strings.isNullOrEmpty(icon) ? Icons.DEFAULT_ACTIVITY_ICON : Icons.iconForActivity(icon),
        0, 0, 0);
    row.setOnClickListener(listener);
    container.addView(row);
  }
}
