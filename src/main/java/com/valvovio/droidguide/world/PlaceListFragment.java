/*
 * Shows one of three lists for a location, chosen by the fragment arguments that the static
 * factories write: upcoming events or offers ("show"), the places for one activity
 * ("activity_id"), or sub-destinations, optionally filtered by type ("loctype"). The events and
 * offers mode builds a bare ListView in onCreateView and marks itself loaded. The other modes
 * inflate a PlaceListView and fill it once, in the first onStart, after the location's TagManager
 * future completes. That fill sets hasAtLeastOnePoi, activity and locTypeId, which the map menu
 * item later reads to build its intent.
 */
package com.valvovio.droidguide.world;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.SimpleFutureCallback;
import com.valvovio.droidguide.world.event.EventActivity;
import com.valvovio.droidguide.world.event.EventsService;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.offer.OfferActivity;
import com.valvovio.droidguide.world.offer.OffersService;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.List;

import javax.annotation.Nullable;

public class PlaceListFragment extends Fragment {
  /**
   * Stays null in events/offers mode, which is why the pause and resume hooks check it.
   */
  private PlaceListView list;
  /**
   * Null for destination lists and for combined activity ids containing "+".
   */
  private ActivityData activity;
  private LocationSnippet location;
  /**
   * Decides both the list layout and whether the map opens in "poi" or "loc" mode.
   */
  private boolean hasAtLeastOnePoi; // If false then all features are daytrips.
  /**
   * Holds the LocType enum name from the arguments, so the map intent can pass the same filter on.
   */
  private String locTypeId = null;
  /**
   * Guards the one-time fill in onStart, so a fragment that is stopped and restarted does not
   * reload or replace its listener.
   */
  private boolean loaded = false;

  /**
   * The locType is stored by enum name, and onStart turns it back into a LocType with valueOf.
   */
  public static PlaceListFragment newInstaceForShowingDestinations(LocationSnippet location,
      LocationSnippet.LocType locType) {
    PlaceListFragment fragment = new PlaceListFragment();
    Bundle args = new Bundle();
    args.putString("location", location.getId());
    args.putString("loctype", locType.name());
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Passing "activity_id" makes onStart take the activity branch instead of the destinations
   * branch.
   */
  public static PlaceListFragment newInstanceForShowingActivity(LocationSnippet location, String extendedActivityId) {
    PlaceListFragment fragment = new PlaceListFragment();
    Bundle args = new Bundle();
    args.putString("location", location.getId());
    args.putString("activity_id", extendedActivityId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The location's upcoming events (stored by EventsService); a tap opens EventActivity.
   */
  public static PlaceListFragment newInstaceForShowingEvents(LocationSnippet location) {
    return newInstanceForShowing(location, SHOW_EVENTS);
  }

  /**
   * The location's offers (stored by OffersService); a tap opens OfferActivity.
   */
  public static PlaceListFragment newInstaceForShowingOffers(LocationSnippet location) {
    return newInstanceForShowing(location, SHOW_OFFERS);
  }

  private static final String SHOW_EVENTS = "events";
  private static final String SHOW_OFFERS = "offers";

  /**
   * The "show" argument makes onCreateView skip the PlaceListView path entirely.
   */
  private static PlaceListFragment newInstanceForShowing(LocationSnippet location, String show) {
    PlaceListFragment fragment = new PlaceListFragment();
    Bundle args = new Bundle();
    args.putString("location", location.getId());
    args.putString("show", show);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * A plain list of the location's events or offers, read from their services when the view is made.
   */
  private View createEventOrOfferList(final String show) {
    final String locationId = getArguments().getString("location");
    // The list is read once, when the view is made; later changes in the services do not reach
    // this adapter.
    final List<? extends Place> places = SHOW_EVENTS.equals(show)
        ? EventsService.get().getEventsForNextSevenDaysForLoc(locationId)
        : OffersService.get(getActivity()).getOffers(locationId);
    ListView listView = new ListView(getActivity());
    listView.setAdapter(new PlaceAdapter(places, null, getActivity()));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position indexes straight into the same list the adapter was built from.
        Place place = places.get(position);
        Intent intent = SHOW_EVENTS.equals(show)
            ? new Intent(getActivity(), EventActivity.class).putExtra("event", place.getId())
            : new Intent(getActivity(), OfferActivity.class).putExtra("offer", place.getId());
        intent.putExtra("guide", LocationStore.getGuideFromActivity(getActivity()));
        intent.putExtra("location", locationId);
        startActivity(intent);
      }
    });
    return listView;
  }

  private void offerToInstallTheWorldGuide(Place place) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(place.getName()).setMessage("This place is available in our World Travel Guide app.")
        .setPositiveButton(R.string.show_me, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Sends the user to the store listing of the world guide package.
            UrlDispatcher.dispatch(getActivity(), "market://details?id=com.valvovio.droidguide.world");
          }
        });
    builder.create().show();
  }

  /**
   * Shows the list of places for the given activity.
   */
  private void showActivityPlaces(String extendedActivityId, TagManager tagManager) {
    // An id with "+" combines several tags, so no single activity is looked up and no description
    // header is shown.
    if (!extendedActivityId.contains("+")) {
      activity = tagManager.getLocationStore().getActivity(location.getId(), extendedActivityId);
    } else {
      activity = null;
    }

    if (activity != null && activity.hasArticle()) {
      list.setDescriptionHeader(activity, getActivity());
    }
    list.setActivity(activity);

    // The full extended id, including any "+" parts, is matched against tags.
    List<Feature> features = tagManager.featuresMatchingTags(extendedActivityId);

    // See if all features are daytrips or not.
    hasAtLeastOnePoi = false;
    // One POI is enough to switch to POI display; only a list made entirely of daytrips is shown
    // as daytrips.
    for (Feature feature : features) {
      if (feature.isPoi()) {
        hasAtLeastOnePoi = true;
        break;
      }
    }

    if (hasAtLeastOnePoi) {
      // Show POIs.
      if (activity != null && activity.isPracticalType()) {
        list.showPoisByDistance(features, location, tagManager);
      } else {
        list.showPoisByPopularity(features, location, tagManager);
      }
    } else {
      // Show daytrips.
      list.showDaytrips(features, location, tagManager);
    }
  }

  private void showDestinations(LocationSnippet location, @Nullable LocationSnippet.LocType locType, TagManager tagManager) {
    List<Feature> features = LocationStore.getBundledStore().getSubLocationsAsFeatures(location, locType);

    // If there are no sub-locations to show, the host activity is closed rather than left with an
    // empty screen.
    if (!list.showSubLocations(location, features, tagManager)) {
      if (getActivity() != null) {
        getActivity().finish();
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    MenuItem mapItem = menu.add(R.string.map);
    mapItem.setIcon(R.drawable.ic_menu_map);
    mapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // The activity and POI flag are read when the item is tapped, so the intent reflects
        // whatever the async load has set by then.
        String dataType = hasAtLeastOnePoi ? "poi" : "loc";
        String activityId = activity == null ? null : activity.getId();
        Intent intent = MapActivity.getMapIntent(getActivity(), dataType, null, activityId,
            null, locTypeId, location.getId(), null);
        startActivity(intent);
        return true;
      }
    });
    MenuItemCompat.setShowAsAction(mapItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      final Bundle savedInstanceState) {
    // Events and offers mode adds no options menu, so it has no map item.
    String show = getArguments() == null ? null : getArguments().getString("show");
    if (show != null) {
      // Nothing of the place list below is needed.
      loaded = true;
      return createEventOrOfferList(show);
    }
    setHasOptionsMenu(true);
    View view = inflater.inflate(R.layout.activity_place_list, container, false);
    this.list = (PlaceListView) view.findViewById(R.id.list);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (list != null) {
      this.list.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (list != null) {
      this.list.onResume();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (!loaded) {
      loaded = true;

      // Listener.
      final LocationStore locationStore = LocationStore.getStore(getActivity());
      list.setListener(new PlaceListView.Listener() {
        @Override
        public void onClick(Place place) {
          // If all locations have been installed, then just dispatch. If not, might need to offer to install the missing location.
          String guideId = locationStore.getGuideId();
          if (place instanceof Feature) {
            Feature feature = (Feature) place;
            feature.setLocationStore(locationStore);
            String locationId = feature.getLocationId();
            if (!Strings.isNullOrEmpty(locationId)) {
              // A feature from a location not in this store cannot be opened here, so it falls
              // through to the world guide checks.
              if (!locationStore.containsLocation(locationId)) {
                // Need to install a different guide.
                guideId = null;
              }
            }
          }
          if (guideId != null) {
            UrlDispatcher.dispatch(getActivity(), place);
          } else if (LocationStoreInstaller.isWorldGuide()) {
            // Easy case.
            UrlDispatcher.dispatch(getActivity(), place.getUrl());
          } else {
            offerToInstallTheWorldGuide(place);
          }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, Place place) {
        }
      });

      // What do we need to show?
      location = locationStore.getSlimLocation(getArguments().getString("location"));
      final String activityLocalId = getArguments().getString("activity_id");
      final TagManager tagManager = TagManager.getManager(location);
      // The lists are filled only after the TagManager has loaded, with the callback run through
      // HandlerThreadExecutor.
      Futures.addCallback(tagManager.getLoadedFuture(), new SimpleFutureCallback<TagManager>() {
        @Override
        public void onSuccess(TagManager result) {
          if (!Strings.isNullOrEmpty(activityLocalId)) {
            showActivityPlaces(activityLocalId, tagManager);
          } else {
            locTypeId = getArguments().getString("loctype");
            // A null loctype means sub-locations of all types are listed.
            LocationSnippet.LocType locType = locTypeId == null ? null : LocationSnippet.LocType.valueOf(locTypeId);
            showDestinations(location, locType, tagManager);
          }
        }
      }, new HandlerThreadExecutor());
    }
  }
}
