/*
 * Lists the tours of a location, or of one activity in it, under a header that can narrow the list
 * to tours available from a chosen date, with a toolbar that sorts by score or price. Two lists
 * carry the state: nonSortedTours keeps every tour loaded in onActivityCreated, while tours is
 * what the adapter shows and what sorting, filtering and "show all" rewrite in place. The filter
 * button calls filterTours, which starts RequestTours; its background step asks the booking
 * service which tours are available, and its main-thread step swaps in that subset. The header's
 * visibility and tag record whether a filter is loading, applied or cleared.
 */
package com.valvovio.droidguide.world.tour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.PlaceAdapter;
import com.valvovio.droidguide.world.PlaceListView;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sort.SortToolbar;
import com.valvovio.droidguide.world.sort.SortType;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONException;

public class TourListFragment extends Fragment {
  /**
   * Start of the availability window; maybeAddFilterView sets it to one day after the current time
   * and hands it to the date box, and RequestTours reads it both for the query and for the
   * "available from" text.
   */
  final Calendar startDate = Calendar.getInstance();
  View headerView;
  ListView listView;
  /**
   * Every tour in load order; filtering reads from it and "show all" copies it back, and setSort
   * never reorders it, since it sorts only tours.
   */
  List<Tour> nonSortedTours = Lists.newArrayList();
  /**
   * The list the adapter was given; it stays the same instance and is cleared and refilled, then
   * followed by notifyDataSetChanged, whenever filtering, "show all" or sorting changes it.
   */
  final List<Tour> tours = Lists.newArrayList();
  PlaceAdapter toursAdapter;
  SortToolbar sortToolbar;
  private LocationStore locationStore;
  private LocationSnippet location;

  public TourListFragment() {
    setHasOptionsMenu(true);
  }

  /**
   * Does nothing without connectivity. Otherwise it logs a user event and switches the header to
   * loading before checking the TagManager, and starts the request only when checkReady returns
   * one.
   */
  final void filterTours() {
    if (Network.checkInternetConnectivity(getActivity())) {
      UserEvent.addUserEvent("tour", "check_availability", location.getId(), null);

      updateFilterButtonsLoading(headerView);

      TagManager tagManager = TagManager.checkReady(location);
      if (tagManager != null) {
        new RequestTours(this, tagManager).execute();
      }
    }
  }

  /**
   * Static nested task that reaches the fragment through an explicit field; error carries a
   * failure from doInBackground to onPostExecute, which runs on the main thread.
   */
  static class RequestTours extends AsyncTask<Void, Void, List<Tour>> {
    final TourListFragment fragment;
    private final TagManager tagManager;
    private Exception error;

    public RequestTours(TourListFragment fragment, TagManager tagManager) {
      this.fragment = fragment;
      this.tagManager = tagManager;
    }

    @Override
    protected List<Tour> doInBackground(Void... params) {
      // Tours for which the TagManager has no feature are never sent, so they can never come back
      // as available and drop out of the filtered list.
      List<Feature> features = Lists.newArrayList();
      for (Tour t : fragment.nonSortedTours) {
        Feature feature = tagManager.getFeature(t.getId());
        if (feature != null) {
          features.add(feature);
        }
      }

      TourBookingService tourBookingService = TourBookingService.getInstance();
      List<Feature> availableTours = null;
      try {
        availableTours = tourBookingService.checkTourAvailability(features, fragment.startDate);
      } catch (IOException e) {
        error = e;
      } catch (JSONException e) {
        error = e;
      }

      List<Tour> result = null;
      if (error == null) {
        final Set<String> availableToursIds = Sets.newHashSet();
        for (Feature f : availableTours) {
          availableToursIds.add(f.getId());
        }
        // Filters the full list rather than mapping the returned features, so the load order is
        // kept: with tours A, B, C loaded and C, A returned, the result is A, C.
        result = Lists.newArrayList(Iterators.filter(fragment.nonSortedTours.iterator(), new Predicate<Tour>() {
          @Override
          public boolean apply(@Nullable Tour input) {
            return input != null && availableToursIds.contains(input.getId());
          }
        }));
      }
      return result;
    }

    @Override
    protected void onPostExecute(List<Tour> result) {
      super.onPostExecute(result);

      // The error path touches the UI only while the fragment is still attached to an activity.
      if (error != null) {
        if (fragment.getActivity() != null) {
          updateFilterButtonsLoadingFailed(fragment.headerView);

          Log.e("GuideApp", "Failed to filter tours", error);
          Toast.makeText(fragment.getActivity(), 2131558590, Toast.LENGTH_SHORT).show();
        }
      } else {
        String availableFrom = fragment.headerView.getContext().getString(2131558889, PlaceListView.DATE_FORMAT.format(fragment.startDate));
        ((TextView) fragment.headerView.findViewById(R.id.availabilityText)).setText(availableFrom);
        updateFilterButtonsFiltered(fragment.headerView);

        fragment.tours.clear();
        fragment.tours.addAll(result);
        fragment.sortToolbar.setSelectedButton(SortType.SCORE);
        fragment.toursAdapter.notifyDataSetChanged();
      }
    }
  }

  private List<Tour> getTours(ActivityData activity) {
    return activity != null ? locationStore.getToursForActivity(activity, null) : locationStore.getTours(location, null);
  }

  private void maybeAddFilterView() {
    headerView = LayoutInflater.from(getActivity()).inflate(2130903090, null);
    updateFilterButtonsUnfiltered(headerView);

    // Keeps the current time of day and moves the day forward by one; Calendar.add rolls over
    // month and year ends.
    Date now = new Date();
    startDate.setTime(now);
    startDate.add(Calendar.DAY_OF_YEAR, 1); // Tomorrow.

    View dateView = headerView.findViewById(R.id.availabilityDate);
    PlaceListView.setupDateBox(getActivity(), dateView, startDate, null);

    Button filterButton = (Button) headerView.findViewById(R.id.availabilityButton);
    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        filterTours();
      }
    });

    headerView.findViewById(R.id.showAll).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clears the header tag and restores every loaded tour, in load order, then selects the
        // score button.
        updateFilterButtonsUnfiltered(headerView);

        tours.clear();
        tours.addAll(nonSortedTours);
        toursAdapter.notifyDataSetChanged();

        sortToolbar.setSelectedButton(SortType.SCORE);
      }
    });

    listView.addHeaderView(headerView);
  }

  /**
   * Sorts the shown list in place; Collections.sort is stable, so tours that compare equal keep
   * their current relative order.
   */
  final void setSort(Sort sort) {
    Collections.sort(tours, sort.getComparator());
    toursAdapter.notifyDataSetChanged();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    GuideTrackedFragmentActivity activity = (GuideTrackedFragmentActivity) getActivity();
    locationStore = activity.getLocationStore();
    location = activity.getLocation();

    // getArguments must not be null here; a missing "activity" key yields a null ActivityData,
    // which makes getTours load the location-wide list.
    String activityId = getArguments().getString("activity");
    ActivityData activityData =
        activityId == null ? null : locationStore.getActivity(location.getId(), activityId);
    nonSortedTours = getTours(activityData);
    tours.addAll(nonSortedTours);

    listView = (ListView) getView().findViewById(android.R.id.list);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header row too; the header was added without data, so its item is
        // null and fails the instanceof test, and only tour rows open TourActivity.
        Object item = listView.getItemAtPosition(position);
        if (item instanceof Tour) {
          Tour tour = (Tour) item;
          Intent intent = new Intent(getActivity(), TourActivity.class);
          intent.putExtra("tour", tour.getId());
          intent.putExtra("guide", LocationStore.getGuideFromActivity(getActivity()));
          intent.putExtra("up_is_back", true);
          startActivity(intent);

          tour.createBookUserEvent();
        }
      }
    });

    ImageLoader imageLoader = new ImageLoader();
    toursAdapter = new PlaceAdapter(tours, TagManager.checkReady(location), getActivity());
    // Adds the header before setAdapter, which older Android versions require for addHeaderView.
    maybeAddFilterView();
    listView.setAdapter(toursAdapter);

    sortToolbar = (SortToolbar) getView().findViewById(R.id.sortToolbar);
    // The toolbar appears only with three or more tours, counted once from the full list before
    // any filtering.
    boolean sortToolbarVisible = tours.size() >= 3;
    sortToolbar.setVisibility(sortToolbarVisible ? View.VISIBLE : View.GONE);
    sortToolbar.setOnSortSelectedListener(new SortToolbar.OnSortSelectedListener() {
      @Override
      public void onSortSelected(SortType sortType) {
        // Sorts other than score and price are ignored, leaving the current order.
        for (Sort sort : Sort.values()) {
          // Matches by constant name, so a Sort and a SortType must share a name to be linked;
          // only SCORE and PRICE exist in Sort.
          if (sort.name().equals(sortType.name())) {
            setSort(sort);
            break;
          }
        }
      }
    });
    // Tours sort only by score and price.
    for (SortType sortType : SortType.values()) {
      if (sortType != SortType.SCORE && sortType != SortType.PRICE) {
        sortToolbar.hideButton(sortType);
      }
    }
    sortToolbar.setSelectedButton(SortType.SCORE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(2130903179, container, false);
  }

  /**
   * The header's filter states: while loading, the filter button gives way to the progress bar;
   * once filtered, the "available from" text and "show all" appear. The header's tag records
   * that a filter applies, so a failed request returns to the state before it.
   */
  static void updateFilterButtons(View header, boolean filtered, boolean loading) {
    header.findViewById(R.id.availabilityText).setVisibility(filtered && !loading ? View.VISIBLE : View.GONE);
    header.findViewById(R.id.showAll).setVisibility(filtered && !loading ? View.VISIBLE : View.GONE);
    // INVISIBLE rather than GONE keeps the button's space while loading, so the header's layout
    // does not shift.
    header.findViewById(R.id.availabilityButton).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    header.findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  static void updateFilterButtonsLoading(View header) {
    updateFilterButtons(header, true, true);
  }

  static void updateFilterButtonsLoadingFailed(View header) {
    // A non-null tag means a previous filter succeeded, so a failed request returns to the
    // filtered look; otherwise to the unfiltered one.
    updateFilterButtons(header, header.getTag() != null, false);
  }

  static void updateFilterButtonsFiltered(View header) {
    header.setTag(true);
    updateFilterButtons(header, true, false);
  }

  static void updateFilterButtonsUnfiltered(View header) {
    header.setTag(null);
    updateFilterButtons(header, false, false);
  }

  enum Sort {
    SCORE {
      @Override
      Comparator<Tour> getComparator() {
        return new Comparator<Tour>() {
          @Override
          public int compare(Tour tour1, Tour tour2) {
            // Arguments are swapped for descending order: a tour scored 4.5 comes before one
            // scored 3.0.
            return Double.compare(tour2.getScore(), tour1.getScore());
          }
        };
      }

      @Override
      int getViewId() {
        return R.id.scoreButton;
      }
    },

    PRICE {
      @Override
      Comparator<Tour> getComparator() {
        return new Comparator<Tour>() {
          @Override
          public int compare(Tour tour1, Tour tour2) {
            // Ascending order: a tour priced 20 comes before one priced 35.
            return Double.compare(tour1.getPriceValue(), tour2.getPriceValue());
          }
        };
      }

      @Override
      int getViewId() {
        return R.id.priceButton;
      }
    };

    /**
     * Returns a comparator used to compare tours for that sort.
     */
    abstract Comparator<Tour> getComparator();

    /**
     * Returns the sort button view id.
     */
    abstract int getViewId();
  }
}
