/*
 * Lists the walks for the current location. On its first onStart it takes the tag manager and
 * location from the host activity, fills the list with layers from LayerService plus features of
 * the walkingtours tag, adds a header with two create buttons and wires the sort toolbar. Tapping
 * a Place dispatches it through UrlDispatcher, and tapping a Layer opens LayerActivity. The
 * bookmarks button waits for the tag manager to load, computes a tour on a shared background
 * thread and opens it on the map. refresh sorts the adapter by the selected sort type.
 */
package com.valvovio.droidguide.world.citywalks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.world.PlaceAdapter;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.layer.Layer;
import com.valvovio.droidguide.world.layer.LayerActivity;
import com.valvovio.droidguide.world.layer.LayerService;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sort.SortToolbar;
import com.valvovio.droidguide.world.sort.SortType;

import java.util.List;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

public class CityWalkListFragment extends Fragment {
	public static final String LOCATION_PARAM_NAME = "location";
	
	private LocationSnippet location;
	private TagManager tagManager;
	private SortToolbar sortToolbar;
	/**
	 * Null until the toolbar reports a choice; refresh reads it.
	 */
	private SortType sort = null;
	private PlaceAdapter adapter = null;
	private final List<Searchable> walks = Lists.newArrayList();
	/**
	 * onStart runs each time the fragment becomes visible, and this flag makes sure the list is
	 * built only once; repeating initList would add a second header and duplicate every walk.
	 */
	private boolean loaded = false;
	/**
	 * A static single thread shared by all instances, so bookmark tours are computed one at a
	 * time.
	 */
	private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

	/**
	 * Needs the view from onCreateView and the location and tag manager fields, which onStart
	 * assigns before calling it.
	 */
	private void initList() {
		final ListView listView = (ListView) getView().findViewById(R.id.sectionList);
		final View newWalkView = getActivity().getLayoutInflater().inflate(R.layout.header_create_city_walk, null);
		newWalkView.findViewById(R.id.create_walk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent createWalkIntent = new Intent(getActivity(), CreateCityWalkActivity.class);
				createWalkIntent.putExtra("guide", LocationStore.getGuideFromActivity(getActivity()));
				// The location id comes from the fragment arguments set by the hosting activity.
				createWalkIntent.putExtra("location", getArguments().getString(CityWalkListFragment.LOCATION_PARAM_NAME));
				startActivity(createWalkIntent);
			}
		});

		newWalkView.findViewById(R.id.create_bookmarks_walk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startBookmarksWalk();
			}
		});
		// Layers come first, then tagged features; this order holds until a sort is applied.
		walks.addAll(LayerService.get().getLayers(location, false, true));

		Tag walkingTag = tagManager.getTagForActivityId("walkingtours");
		if (walkingTag != null) {
			walks.addAll(walkingTag.getFeatures());
		}
		adapter = new PlaceAdapter(walks, tagManager, getActivity());

		listView.addHeaderView(newWalkView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap on the header yields a null item, which matches neither branch below.
				Searchable item = (Searchable) listView.getItemAtPosition(position);
				if (item instanceof Place) {
					Place place = (Place) item;
					UrlDispatcher.dispatch(getActivity(), place);
				}

				if (item instanceof Layer) {
					Layer layer = (Layer) item;
					Intent layerIntent = LayerActivity.getLayerIntent(getActivity(), layer);
					startActivity(layerIntent);
				}
			}
		});
	}

	private void initSortBar() {
		sortToolbar = (SortToolbar) getView().findViewById(R.id.sortToolbar);
		sortToolbar.setOnSortSelectedListener(new SortToolbar.OnSortSelectedListener() {
			@Override
			public void onSortSelected(SortType sort) {
				CityWalkListFragment.this.sort = sort;
				refresh();
			}
		});
		sortToolbar.hideButton(SortType.TIME);
		sortToolbar.setSelectedButton(SortType.SCORE);
	}

	private void startBookmarksWalk() {
		// The tour is computed only after the tag manager future completes, on the shared executor
		// rather than the calling thread.
		ListenableFuture<CityWalk> bookmarksWalkFuture = Futures.transform(tagManager.getLoadedFuture(),
				new Function<TagManager,CityWalk>(){
					@Nullable
					@Override
					public CityWalk apply(TagManager tagManager) {
						List<Bookmark> bookmarks = Lists.newArrayList();
						Iterators.addAll(bookmarks, UserDatabase.get().getFavorites(CityWalkListFragment.this.tagManager));
						return CityWalkService.calculateTour(bookmarks, CityWalkListFragment.this.tagManager);
					}
				}, executor);

		Futures.addCallback(bookmarksWalkFuture, new FutureCallback<CityWalk>() {
				@Override
				public void onSuccess(CityWalk result) {
					// A null tour, e.g. with no usable bookmarks, opens nothing; nor does a tour
					// that arrives after the screen has gone.
					GuideTrackedFragmentActivity activity = (GuideTrackedFragmentActivity) getActivity();
					if (result != null && activity != null && !activity.isFinishing()) {
						Intent bookmarksWalkIntent = MapActivity.getMapIntentForCityWalk(activity, result);
						startActivity(bookmarksWalkIntent);
					}
				}
	
				@Override
				public void onFailure(Throwable t) {
					// A failure is only logged; the user gets no map.
					Log.e("GuideApp", "Failed to create favorites walk", t);
	
				}
			}, new HandlerThreadExecutor());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout; the list is filled later, in onStart.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.section_list, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!loaded) {
			loaded = true;
            tagManager = ((GuideTrackedFragmentActivity) getActivity()).getTagManager();
			location = ((GuideTrackedFragmentActivity) getActivity()).getLocation();
			initList();
			initSortBar();
		}
	}

	public void refresh() {
        if (adapter != null) {
            // Before initList the adapter is null and this does nothing; it is called from the
            // sort listener after sort has been assigned.
            adapter.sort(sort.getSearchableComparator());
        }
	}
}
