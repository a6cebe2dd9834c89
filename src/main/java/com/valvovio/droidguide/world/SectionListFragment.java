/*
 * Lists the HtmlPage sections of one activity at one location, with a sort toolbar and a map
 * action. onStart runs its setup only once. It resolves the location and the activity from the
 * fragment arguments, then waits for that location's TagManager to finish loading. Only then does
 * it build the adapter, configure the sort bar and sort the list. Until that callback runs,
 * adapter is null and refresh does nothing.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.SimpleFutureCallback;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sort.SortToolbar;
import com.valvovio.droidguide.world.sort.SortType;

import java.util.List;

public class SectionListFragment extends Fragment {
  private SortToolbar sortToolbar;
  private SortType sort = null;
  private SearchableAdapter adapter = null;
  private List<HtmlPage> listSections = null;
  private LocationStore locationStore = null;

  private LocationSnippet location;

  private ActivityData activity;

  private ListView list;

  private TagManager tagManager;

  private boolean loaded = false;

  /**
   * Enabling the options menu here makes the host call onCreateOptionsMenu, which adds the map
   * item.
   */
  public SectionListFragment() {
    setHasOptionsMenu(true);
  }

  /**
   * The adapter is built without bylines, so each row's intro gets one extra line. A tap passes
   * the page at that position to UrlDispatcher.
   */
  private void initList() {
    listSections = locationStore.getHtmlPagesForActivity(activity);

    adapter = new SearchableAdapter(getActivity(), tagManager, listSections, false);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HtmlPage htmlPage = (HtmlPage) list.getItemAtPosition(position);
        UrlDispatcher.dispatch(getActivity(), htmlPage);
      }
    });
  }

  private void initSortBar() {
    sortToolbar = (SortToolbar) getView().findViewById(R.id.sortToolbar);
    sortToolbar.setOnSortSelectedListener(new SortToolbar.OnSortSelectedListener() {
      @Override
      public void onSortSelected(SortType sortType) {
        sort = sortType;
        refresh();
      }
    });
    // Only the first section is checked, so the time sort is offered only when the first entry is
    // a festival. A list whose first entry is not a festival loses it even if later entries are
    // festivals.
    boolean hasTimeSort = false;
    if (!listSections.isEmpty() && listSections.get(0).isFestival()) {
      hasTimeSort = true;
    }
    if (!hasTimeSort) {
      sortToolbar.hideButton(SortType.TIME);
    }
    // Price sort is always hidden, and score is shown as the initial selection.
    sortToolbar.hideButton(SortType.PRICE);
    sortToolbar.setSelectedButton(SortType.SCORE);
    sortToolbar.setVisibility(View.VISIBLE);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    MenuItem item = menu.add(R.string.map);
    item.setIcon(R.drawable.ic_menu_map);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        String activityId;
        // A null activity sends a null activity id to the map intent, while the location id is
        // always passed.
        if (activity == null) {
          activityId = null;
        } else {
          activityId = activity.getId();
        }
        Intent mapIntent = MapActivity
            .getMapIntent(getActivity(), "loc", null, activityId, null, null, location.getId(),
                null);
        startActivity(mapIntent);
        return true;
      }
    });
    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.section_list, container, false);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The loaded flag stops a later onStart, for example after returning from the map, from
    // reloading the data and registering the callback a second time.
    if (loaded) {
      return;
    }
    loaded = true;

    locationStore = LocationStore.getStore(getActivity());
    String locationId = getArguments().getString("location");
    location = locationStore.getSlimLocation(locationId);
    String actId = getArguments().getString("activity_id");
    activity = locationStore.getActivity(locationId, actId);

    list = (ListView) getView().findViewById(R.id.sectionList);

    tagManager = TagManager.getManager(location);

    ListenableFuture<TagManager> loadedFuture = tagManager.getLoadedFuture();
    // The callback runs through the HandlerThreadExecutor. List building waits for the tag manager
    // because the adapter uses its location store for thumbnails.
    Futures.addCallback(loadedFuture, new SimpleFutureCallback<TagManager>() {
      @Override
      public void onSuccess(TagManager tagManager) {
        initList();
        initSortBar();
        refresh();
      }
    }, new HandlerThreadExecutor());
  }

  /**
   * Sorts the adapter's own copy of the sections in place with the comparator of the current sort,
   * then asks the list to redraw.
   */
  public void refresh() {
    if (adapter != null) {
      adapter.sort(sort.getSearchableComparator());
      adapter.notifyDataSetChanged();
    }
  }
}
