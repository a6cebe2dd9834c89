package com.valvovio.droidguide.world;

import android.location.Location;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.MinMaxPriorityQueue;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.UserPoi;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Combines guide POIs with the user's own POIs; user POIs always get a fixed score and take the
 * place of the guide entries they annotate.
 */
public class PlaceStore {
  /**
   * The score every user POI is given.
   */
  private static final double USER_POI_SCORE = 13;
  private UserDatabase userDatabase;
  private LocationStore locationStore;

  public PlaceStore(LocationStore locationStore, UserDatabase userDatabase) {
    this.locationStore = locationStore;
    this.userDatabase = userDatabase;
  }

  /** Remove all pois from the list that have been annotated by the user. */
  private void removeAnnotatedPoisFromPoisList(List<UserPoi> userPois, Set<Poi> pois) {
    // Figure out which POI's have been annotated by the user.
    final List<String> annotatedPoiIds = Lists.newArrayList();
    for (UserPoi poi : userPois) {
      if (poi.isAnnotation()) {
        annotatedPoiIds.add(poi.getPoiId());
      }
    }

    // Walk over the POI list and remove those that are annotated.
    for (Iterator<Poi> iter = pois.iterator(); iter.hasNext();) {
      Poi poi = iter.next();
      // Looked up by id, so an annotation replaces the guide POI even though the objects are
      // different.
      if (annotatedPoiIds.contains(poi.getId())) {
        iter.remove();
      }
    }
  }

  private void updateUserPois(Collection<UserPoi> totalUserPois) {
    // Set score of all user pois to be high.
    for (UserPoi userPoi : totalUserPois) {
      userPoi.setScore(USER_POI_SCORE);
    }
  }
  
  /**
   * Collects guide POIs, legacy POIs and user POIs within the given distance, ordered by distance,
   * with at most maxPlaceCount returned.
   */
  public MinMaxPriorityQueue<Poi> getNearbyPlaces(LocationSnippet location, Location gpsLocation, int maxPlaceCount, float maxDistanceKm) {
    Comparator<Place> comparator = PlaceListView.Sort.DISTANCE.comparator();
    MinMaxPriorityQueue<Poi> poiList = MinMaxPriorityQueue.orderedBy(comparator).maximumSize(maxPlaceCount).create();

    // Add Pois from the guide.
    List<Poi> realPois = locationStore.poisForLocation(location, 0, gpsLocation, maxDistanceKm);
    List<UserPoi> userPois = userDatabase.getPoisForLocation(location, 0, gpsLocation, maxDistanceKm);
    updateUserPois(userPois);
    Set<Poi> guidePois = Sets.newHashSet(realPois);
    removeAnnotatedPoisFromPoisList(userPois, guidePois);
    poiList.addAll(guidePois);

    // Add legacy POI's without POI entry
    poiList.addAll(locationStore.getNakedPoisForLocation(location, 0, gpsLocation, maxDistanceKm));

    // Add Poi's from private database.
    poiList.addAll(userPois);
    
    return poiList;
  }
  
  public Set<Poi> getPoisForActivity(ActivityData activityData) {
    Set<Poi> totalPois = Sets.newHashSet();
    
    // Load pois for this activity.
    List<? extends Poi> activityPois = locationStore.getPoisForActivity(activityData);
    totalPois.addAll(activityPois);
    
    // Add user pois for this activity.
    List<UserPoi> totalUserPois = userDatabase.getPoisForActivity(activityData, locationStore);
    updateUserPois(totalUserPois);
    // Annotated guide POIs must be removed before the user POIs are added, so each place appears
    // only once, in its user version.
    removeAnnotatedPoisFromPoisList(totalUserPois, totalPois);
    totalPois.addAll(totalUserPois);

    return totalPois;
  }

  /** Retrieve all Pois associated to the location. */
  public Collection<Poi> poisForLocation(LocationSnippet location) {
    Set<Poi> totalPois = Sets.newHashSet();

    // Load pois into memory.
    Iterator<? extends Poi> pois = locationStore.getVerySlimPoisForLocationIterator(location.getId());
    Iterators.addAll(totalPois, pois);

    // Add pois from overlays.
    List<UserPoi> totalUserPois = userDatabase.getPoisForLocation(location, 0, null, 0);
    updateUserPois(totalUserPois);
    removeAnnotatedPoisFromPoisList(totalUserPois, totalPois);
    totalPois.addAll(totalUserPois);

    return totalPois;
  }
}
