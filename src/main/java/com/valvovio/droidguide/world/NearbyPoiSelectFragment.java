package com.valvovio.droidguide.world;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;

import com.google.common.base.Preconditions;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Dialog for choosing one nearby point of interest; the choice goes to the listener and the dialog
 * then closes.
 */
public class NearbyPoiSelectFragment extends DialogFragment implements PlaceListView.Listener {
  private PlaceListView placeListView;
  private LocationSnippet location;
  private PoiSelectListener listener = null;
  private Location gpsLocation;
  private int title;
  protected LocationStore locationStore;
  protected PlaceStore placeStore;

  /**
   * At most 40 places within 5 km are listed.
   */
  private static final int MAX_PLACE_COUNT = 40;
  public static final float MAX_DISTANCE_KM = 5;

  public NearbyPoiSelectFragment() {}
  
  /**
   * The title is a string resource id. Fields set here are not saved, so only the instance made
   * through newInstance shows the places.
   */
  private NearbyPoiSelectFragment(LocationSnippet location, android.location.Location gpsLocation, LocationStore locationStore,
      PlaceStore placeStore, int title, PoiSelectListener listener) {
    Preconditions.checkNotNull(location);
    Preconditions.checkNotNull(locationStore);
    this.location = location;
    this.locationStore = locationStore;
    this.placeStore = placeStore;
    this.listener = listener;
    this.gpsLocation = gpsLocation;
    this.title = title;
  }

  public static NearbyPoiSelectFragment newInstance(LocationSnippet location, android.location.Location gpsLocation, LocationStore locationStore,
      PlaceStore placeStore, int title, PoiSelectListener listener) {
    return new NearbyPoiSelectFragment(location, gpsLocation, locationStore, placeStore, title, listener);
  }

  private void reportSelectedLocation(Place place) {
    // Only Poi objects are expected here; any other Place would fail this cast.
    Poi poi = (Poi)place;
    // No location is reported, only the chosen point of interest.
    listener.onSelectionDone(null, poi);
  }

  @Override public void onClick(Place place) {
    reportSelectedLocation(place);
    dismiss();
  }

  /**
   * Long-press does nothing in this dialog.
   */
  @Override public void onCreateContextMenu(ContextMenu menu, Place place) {}

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    placeListView = new PlaceListView(getActivity());
    placeListView.setListener(this);
    if (placeStore == null) {
      // A copy the system recreated, after a rotation for example, has none of the fields and no
      // listener to report to, so it closes.
      dismiss();
      return super.onCreateDialog(savedInstanceState);
    }
    
    Collection<Poi> poiList = placeStore.getNearbyPlaces(location, gpsLocation, MAX_PLACE_COUNT, MAX_DISTANCE_KM);
    if (poiList.isEmpty()) {
      // If we could not find any places nearby the current location of the phone then search around the location itself.
      poiList = placeStore.getNearbyPlaces(location, location.getLocation(), MAX_PLACE_COUNT, MAX_DISTANCE_KM);
    }
    
    placeListView.showPoisNear(poiList, location, locationStore, gpsLocation);

    return new AlertDialog.Builder(getActivity()).setTitle(title).setView(placeListView).setIcon(0).setInverseBackgroundForced(
        true).create();
  }

  /**
   * The list view follows the fragment's pause and resume.
   */
  @Override public void onPause() {
    super.onPause();
    placeListView.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    placeListView.onResume();
  }

  public interface PoiSelectListener {
    void onSelectionDone(@Nullable Location location, @Nullable Poi poi);
  }
}
