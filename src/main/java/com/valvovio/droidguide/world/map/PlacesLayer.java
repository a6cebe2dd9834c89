/*
 * Keeps map markers for a set of places and favorites, picks on a background thread which of them
 * to show without too much overlap, and tracks one focused marker. Callers set both collections
 * and the visibility flags, then call loadMarkers, which rebuilds the marker list, flags it for
 * sorting and requests layout. onLayout then submits filterMarkers to a shared single-thread
 * executor, and showMarkers applies the result in a callback run through HandlerThreadExecutor.
 * Changing focus collapses the old marker, expands the new one and notifies the ClickListener, and
 * a click on the layer clears focus. The visibility flags are saved to and restored from a Bundle.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.booking.Availability;
import com.valvovio.droidguide.world.booking.HotelBookingService;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Place;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Overlay view that holds the place markers shown on the map.
 */
public class PlacesLayer extends View {
	private static final String LOG_TAG = "Valvovio";
	// 0 <= value < 1
	private static final float ANCHOR_X = 0.5f;
	private static final float ANCHOR_Y = 0.5f;
	private static final float TEXT_SIZE_SP = 22f;
	/**
	 * Static, so one executor serves every PlacesLayer; being single-threaded, filter jobs run one
	 * at a time in submission order.
	 */
	private static final ListeningExecutorService executor = MoreExecutors
			.listeningDecorator(Executors.newSingleThreadExecutor());
	// all markers currently loaded into the layer
	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	/**
	 * Latest filter job, kept so a newer sort request can cancel it.
	 */
	private ListenableFuture<Set<Marker>> markersFuture = null;
	private boolean markersNeedSorting = false; // is markers recalculation necessary
	private static final float MARKER_MARGIN_DP = 10f;
	private int markerMargin;
	private int markerWidthHeight;
	private int focusedMarkerWidthHeight;
	private boolean sortingAllowed = true;
	private ClickListener clickListener;
	// maximum number of markers that are allowed to overlap with other markers
	private int maxExtraOverlappingMarkersCount = 10;
	private ActivityData activity = null;
	private Marker focusMarker;
	private boolean displayingHotels = false;
	private Collection<NameWithLocation> places;
	private Collection<NameWithLocation> favorites;
	private HotelBookingService hotelService;
	private boolean favoritesVisible = false;
	private boolean placesVisible = true;

	public PlacesLayer(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Screen area in square inches times seven, truncated: a 2.5 by 4.5 inch screen gives 11.25 *
	 * 7 = 78.75, so 78.
	 */
	private int getMaxDisplayedMarkers() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
		float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
		float squareInches = heightInches * widthInches;
		float markersPerSquareInch = 7.0f;
		return (int) (squareInches * markersPerSquareInch);
	}

	private void initialize() {
		markerMargin = Units.dip(MARKER_MARGIN_DP);
		focusedMarkerWidthHeight = Icons.iconSize();
		// Unfocused markers are half the full icon size, which matches the quarter-size padding
		// ImageMarkerView uses when collapsed.
		markerWidthHeight = focusedMarkerWidthHeight / 2;
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFocus((Marker) null);
			}
		});
		hotelService = HotelBookingService.getInstance();
	}

	public boolean areFavoritesVisible() {
		return favoritesVisible;
	}

	public boolean arePlacesVisible() {
		return placesVisible;
	}

	/**
	 * favorites must already be set and accept additions; the new marker is focused at once,
	 * without waiting for a reload.
	 */
	public void loadFavorite(NameWithLocation favoritePlace) {
		favorites.add(favoritePlace);
		Marker marker = new Marker(favoritePlace);
		markers.add(marker);
		setFocus(marker);
	}

	/**
	 * Both collections must be set before this call, since their sizes are read even when hidden.
	 * The hash set merges a place that is both a favorite and a regular place into one marker, by
	 * NameWithLocation equality.
	 */
	public void loadMarkers() {
		for (Marker m : markers) {
			m.remove();
		}
		List<Marker> newMarkers = Lists.newArrayListWithExpectedSize(places.size() + favorites.size());
		Set<NameWithLocation> placesToLoad = Sets.newHashSet();
		if (favoritesVisible) {
			placesToLoad.addAll(favorites);
		}
		if (placesVisible) {
			placesToLoad.addAll(places);
		}
		for (NameWithLocation place : placesToLoad) {
			newMarkers.add(new Marker(place));
		}

		markers.clear();
		markers.addAll(newMarkers);
		// The old focus marker was thrown away with the list, so its place is looked up again. If
		// the place is now hidden, setFocus adds a fresh marker for it. Either way the new marker
		// differs from focusMarker, so the old one is collapsed and the listener is called again
		// with the same place.
		if (focusMarker != null) {
			setFocus(focusMarker.place);
		}
		// The flag must be set before requestLayout, because the onLayout that follows only sorts
		// when it is true.
		markersNeedSorting = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs on every layout pass, but sortVisibleMarkers returns early unless a reload has set
		// markersNeedSorting.
		sortVisibleMarkers();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle is unpacked, with the superclass state nested under "super" and both flags
		// defaulting to true. The return value of setMarkersVisibility is dropped, so restoring
		// does not reload markers by itself.
		if (state != null && state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable("super"));
			setMarkersVisibility(bundle.getBoolean("markers_visibile", true),
					bundle.getBoolean("favorites_visibile", true));

		} else {
			// If the state is not a Bundle, pass it to super.onRestoreInstance
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// The keys must match the ones read in onRestoreInstanceState.
		bundle.putParcelable("super", super.onSaveInstanceState());
		bundle.putBoolean("markers_visibile", arePlacesVisible());
		bundle.putBoolean("favorites_visibile", areFavoritesVisible());
		return bundle;
	}

	public void removeFavorite(NameWithLocation place) {
		favorites.remove(place);
		// Only the first marker equal to the place is removed. Removing inside the loop works
		// because the iterator walks a snapshot of the copy-on-write list.
		for (Marker marker : markers) {
			if (marker.place.equals(place)) {
				markers.remove(marker);
				marker.remove();
				break;
			}
		}
	}

	public void setActivity(ActivityData activity) {
		this.activity = activity;
		// activity must not be null. Hotel mode turns on only for a hotels activity whose location
		// id has availabilities, and a later call does not turn it off.
		if (activity.isHotels()
				&& hotelService.hasAvailabilities(activity.getLocId())) {
			displayingHotels = true;
		}
	}

	public void setFavorites(Collection<NameWithLocation> favorites) {
		this.favorites = favorites;
	}

	public void setFocus(@Nonnull NameWithLocation place) {
		Marker marker = null;
		for (Marker m : markers) {
			// The match is by reference (==), while removeFavorite and updateMarker use equals, so
			// an equal but distinct place object gets a new marker.
			if (m.place == place) {
				marker = m;
				break;
			}
		}
		if (marker == null) {
			marker = new Marker(place);
			markers.add(marker);
		}
		setFocus(marker);
	}

	/**
	 * The listener is called only when the focus actually changes, and it gets null when the focus
	 * is cleared. Nothing is called while no listener is set.
	 */
	protected void setFocus(Marker marker) {
		// Passing the current focus does nothing. A newly focused marker is made visible even if
		// the last filtering pass hid it.
		if (marker != focusMarker) {
			if (focusMarker != null) {
				focusMarker.collapse();
				focusMarker = null;
			}
			if (marker != null) {
				focusMarker = marker;
				focusMarker.expand();
				focusMarker.setVisible(true);
			}
			if (clickListener != null) {
				clickListener.onClick(marker != null ? marker.place : null);
			}
		}
	}

	public boolean setMarkersVisibility(boolean placesVisible, boolean favoritesVisible) {
		// True only when a flag changes for a non-empty collection: hiding favorites while
		// favorites is empty returns false. The flags are stored either way, and the caller must
		// call loadMarkers to apply them.
		boolean reloadNeeded = ((placesVisible != this.placesVisible
				&& places != null && !places.isEmpty()) || (favoritesVisible != this.favoritesVisible
				&& favorites != null && !favorites.isEmpty()));
		this.placesVisible = placesVisible;
		this.favoritesVisible = favoritesVisible;
		return reloadNeeded;
	}

	public void setPlaces(Collection<NameWithLocation> places) {
		this.places = places;
	}

	public void setSortingAllowed(boolean sortingAllowed) {
		this.sortingAllowed = sortingAllowed;
	}

	public void updateMarker(NameWithLocation place) {
		for (Marker m : markers) {
			// Expands the first equal marker without making it the focus, so a later setFocus
			// elsewhere does not collapse it.
			if (m.place.equals(place)) {
				m.expand();
				break;
			}
		}
	}

	/**
	 * Pairs a place with a lazily computed icon and label, a screen rectangle used for overlap
	 * tests, and an optional view that collapse and expand are forwarded to; the expanded flag is
	 * kept even when no view exists.
	 */
	class Marker {
		private NameWithLocation place;
		private String shortName = null;
		private int icon = 0;
		private View view;
		private boolean visible = false;
		private final Rect rect = new Rect();
		private final float[] position = new float[2];
		private boolean expanded = false;

		public Marker(NameWithLocation place) {
			this.place = place;
		}

		public void collapse() {
			expanded = false;
			if (view != null) {
				((MarkerView) view).collapse();
			}
		}
		
		public void expand() {
			expanded = true;
			if (view != null) {
				((MarkerView) view).expand();
			}
		}

		public int getIcon() {
			// 0 means not yet fetched, so a place whose usable icon is 0 is asked again on every
			// call.
			if (icon == 0) {
				icon = place.getUsableIcon();
			}
			return icon;
		}

		public Rect getRect() {
			return rect;
		}

		public String getShortName() {
			if (shortName == null) {
				// The cast requires the place to be a Place. The short price, or " ? " without
				// availability, is cached on first use, so later availability changes do not alter
				// it.
				Availability availability = hotelService.getAvailability((Place) place);
				if (availability != null) {
					shortName = availability.pricePerNightShort();
				} else {
					shortName = " ? ";
				}
			}
			return shortName;
		}

		public boolean isInView(View view) {
			// Allows a margin of one collapsed marker size past each edge. With markerWidthHeight
			// 24 and a view 1080 wide, a rect passes if left > -24 and right < 1104.
			return rect.left > -markerWidthHeight
					&& rect.top > -markerWidthHeight
					&& rect.right < view.getWidth() + markerWidthHeight
					&& rect.bottom < view.getHeight() + markerWidthHeight;
		}

		public boolean isVisible() {
			return visible;
		}

		public void relayout() {
		}

		public void remove() {
		}

		public void setVisible(boolean visible) {
		}
	}

	/**
	 * Text label marker; collapse and expand only swap the flyout background, and expand also
	 * shows the view and raises it above its siblings.
	 */
	public static class TextMarkerView extends TextView implements MarkerView {
		final String textShort;

		public TextMarkerView(Context context, String textShort) {
			super(context);
			this.textShort = textShort;
			setText(this.textShort);
			setTextSize(TEXT_SIZE_SP);
			setGravity(Gravity.CENTER_VERTICAL);
			setTextColor(Color.WHITE);
			setBackgroundResource(R.drawable.bg_flyout_normal);
		}

		public void collapse() {
			setBackgroundResource(R.drawable.bg_flyout_normal);
			requestLayout();
		}

		public void expand() {
			setBackgroundResource(R.drawable.bg_flyout);
			setVisibility(VISIBLE);
			bringToFront();
			requestLayout();
		}
	}

	/**
	 * Marker is always drawn with fixed radius thus using fixed rectangle for a view.
	 */
	public static class ImageMarkerView extends ImageView implements MarkerView {
		/**
		 * Read by onMeasure to choose the padding.
		 */
		private boolean expanded = false;
		
		public ImageMarkerView(Context context, int icon) {
			super(context);
			this.setImageResource(icon);
			setScaleType(ScaleType.CENTER_INSIDE);
			setBackgroundResource(R.drawable.marker);
		}

		public void collapse() {
			expanded = false;
			setBackgroundResource(R.drawable.marker);
			requestLayout();
		}
		
		public void expand() {
			expanded = true;
			setBackgroundResource(R.drawable.marker_expanded);
			setVisibility(VISIBLE);
			bringToFront();
			requestLayout();
		}

		@Override 
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Always measured at the full icon size, whatever the spec says. With size 96, a
			// collapsed marker gets 24 pixels of padding on each side, so the icon draws in the
			// central 48 by 48.
			int size = Icons.iconSize();
			int padding;
			setMeasuredDimension(size, size);
			if (expanded) {
				padding = 0;
			} else {
				padding = size / 4;
			}
			setPadding(padding, padding, padding, padding);
		}
	}

	public interface MarkerView {
		public void collapse();

		public void expand();

	}

	public interface ClickListener {
		/**
		 * Receives null when the focus is cleared.
		 */
		public void onClick(@Nullable NameWithLocation place);
	}

	/**
	 * Greedy pass in list order, run on the executor thread. The focus marker is seeded first, so
	 * markers overlapping it use up the budget. Markers out of view or with an empty rect are
	 * skipped. An IllegalStateException yields an empty set, and showMarkers then hides every
	 * marker.
	 */
	private Set<Marker> filterMarkers() {
		Set<Marker> filtered;
		try {
			filtered = Sets.newHashSet();
			if (focusMarker != null) {
				filtered.add(focusMarker);
			}
			int closestOverlappingMarkersCount = maxExtraOverlappingMarkersCount;
			MARKERS: for (Marker marker : markers) {
				marker.relayout();
				if (!marker.isInView(this) || marker.getRect().isEmpty()) {
					continue;
				}
				boolean markerShouldBeShown = true;
				boolean markerHasOverlap = false;
				for (Marker m : filtered) {
					if (m.getRect().isEmpty()) {
						continue;
					}
					if (Rect.intersects(marker.getRect(), m.getRect())) {
						markerHasOverlap = true;
						break;
					}
				}
				if (markerHasOverlap) {
					if (closestOverlappingMarkersCount > 0) {
						closestOverlappingMarkersCount--;
					} else {
						markerShouldBeShown = false;
						continue MARKERS;
					}
				}
				if (markerShouldBeShown) {
					filtered.add(marker);
				}
			}
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG, e);
			filtered = Collections.emptySet();
		}
		return filtered;
	}

	private void showMarkers(Set<Marker> visibleMarkers) {
		// Null is ignored. Each marker is shown exactly when it is in the set.
		if (visibleMarkers != null) {
			Log.i(LOG_TAG, "Showing visible markers: " + visibleMarkers.size()
					+ " total: " + markers.size());
			for (Marker marker : markers) {
				marker.setVisible(visibleMarkers.contains(marker));
			}
			// focused marker should always be on top
			if (focusMarker != null && focusMarker.view != null) {
				focusMarker.view.bringToFront();
			}
		}
	}

	/**
	 * Recalculate which markers should be visible given current list of markers, current
	 * view port etc. The filtering runs on a background thread.
	 */
	private void sortVisibleMarkers() {
		// The guards run in this order, so a blocked or already sorted layout never cancels a
		// running job.
		if (!sortingAllowed) {
			Log.d(LOG_TAG, "Markers sorting blocked");
			return;
		}
		if (!markersNeedSorting) {
			Log.d(LOG_TAG, "Markers already sorted");
			return;
		}
		if (markers.isEmpty()) {
			return;
		}
		// Cancel a job for already outdated view port.
		if (markersFuture != null) {
			Log.d(LOG_TAG, "Cancelling markers sort job");
			// A cancelled future reaches onFailure below with a CancellationException, so its
			// result is never shown.
			markersFuture.cancel(true);
		}
		// start a new job
		Callable<Set<Marker>> headlessTask = new Callable<Set<Marker>>() {
			@Override
			public Set<Marker> call() throws Exception {
				Log.d(LOG_TAG, "Starting to filter markers");
				return filterMarkers();
			}
		};
		// The future is stored before the callback is attached, so the next call can cancel it.
		markersFuture = executor.submit(headlessTask);
		Futures.addCallback(markersFuture, new FutureCallback<Set<Marker>>() {
			@Override
			public void onFailure(Throwable t) {
				Log.e(LOG_TAG, "Failed to filter markers", t);
			}

			@Override
			public void onSuccess(Set<Marker> result) {
				showMarkers(result);
				// The flag is cleared only on success, so after a failure or a cancellation the
				// next layout pass sorts again.
				markersNeedSorting = false;
			}
		}, new HandlerThreadExecutor());
	}
}
