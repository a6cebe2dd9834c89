/*
 * Keeps hotel availability and search criteria per location in two static maps, filled by two
 * background paths. filterHotels stores the user's criteria and runs a Request that sends the
 * booking codes and dates to the check endpoint, then keeps hotels whose minimum price falls in a
 * range. maybeFetchPrices fetches default prices plus the server's own query for a location, but
 * only when the stored criteria are missing or stale and a device location is known. Each path
 * keeps at most one task running and cancels the one it replaces. The getters read the maps to
 * fill booking URLs and place prices.
 */
package com.valvovio.droidguide.world.booking;

import android.location.Location;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.sensors.LocationRequester;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filters hotels for availability and provides hotel booking information.
 */
public class HotelBookingService {

  /**
   * Endpoint that Request sends booking codes and search criteria to for per-hotel availability.
   */
  private final static String FILTER_URL = "https://api.hotels.example/remote_data_service/hotel_check";
  /**
   * Endpoint that maybeFetchPrices queries for default prices together with the server-chosen
   * query.
   */
  private final static String PREFETCH_URL = "https://api.hotels.example/remote_data_service/hotel_prefetch";

  private static HotelBookingService instance = null;

  /**
   * Keyed by location id; written by filterHotels, setLastUsedSearchCriteria and non-empty
   * prefetch results.
   */
  private static final Map<String, HotelSearchCriteria> searchCriteriaByLocation = Maps.newHashMap();
  /**
   * Keyed by location id; each inner map is keyed by hotel booking code (Availability.hotelId).
   */
  private static final Map<String, Map<String, Availability>> availabilitiesByLocation = Maps.newHashMap();

  /**
   * The running filter request, guarded by this; only the newest request's successful
   * onPostExecute clears it.
   */
  private Request request = null;
  /**
   * The running prefetch task; it clears itself on finish or cancel only if it is still the
   * current task.
   */
  private AsyncTask<Void, Void, Pair<HotelSearchCriteria, Map<String, Availability>>> defaultPricesFetchTask = null;
  /**
   * Location id that defaultPricesFetchTask serves, used to skip a duplicate fetch for the same
   * location.
   */
  private String defaultPricesFetchLocId = null;

  /**
   * Synchronized so concurrent first callers still share one instance.
   */
  public static synchronized HotelBookingService getInstance() {
    if (instance == null) {
      instance = new HotelBookingService();
    }
    return instance;
  }

  /**
   * If two entries share a hotelId, the later one overwrites the earlier in the map.
   */
  private Map<String, Availability> parseAvailabilities(JSONArray hotelsJson) throws JSONException {
    Map<String, Availability> result = Maps.newHashMap();
    for (int i = 0; i < hotelsJson.length(); i++) {
      Availability av = new Availability(hotelsJson.getJSONObject(i));
      result.put(av.hotelId, av);
    }
    return result;
  }

  /**
   * The reply must be an object with a "query" object, which becomes server-side criteria, and a
   * "hotels" array.
   */
  private Pair<HotelSearchCriteria, Map<String, Availability>> parseDefaultPrices(String response) throws JSONException, ParseException {
    JSONObject answer = new JSONObject(response);
    JSONObject query = answer.getJSONObject("query");
    return Pair.create(new HotelSearchCriteria(query), parseAvailabilities(answer.getJSONArray("hotels")));
  }

  /**
   * Leaves the URL untouched when no criteria are stored for locId.
   */
  public void addSearchCriteriaToBookingUrl(StringBuilder urlBuilder, String locId) {
    HotelSearchCriteria criteria = getLastUsedSearchCriteria(locId);
    if (criteria != null) {
      criteria.addHotelBookUrlParameters(urlBuilder);
    }
  }

  /**
   * Returns at once; the listener is called later on the UI thread. A negative minPricePerRoom
   * turns off price filtering in filterPlaces.
   */
  public HotelSearchCriteria filterHotels(final List<Feature> hotels, final LocationSnippet location, Calendar checkinDate,
                                          Calendar checkoutDate, int personsPerRoom, int minPricePerRoom, int maxPricePerRoom,
                                          final PlacesFilteredListener listener) {
    HotelSearchCriteria criteria = new HotelSearchCriteria(checkinDate, checkoutDate, personsPerRoom);
    synchronized (this) {
      // Stored before the request runs, so booking URLs use the new dates even if the request
      // fails.
      setLastUsedSearchCriteria(location.getId(), criteria);

      // Only one request runs at a time; cancel the previous one.
      if (request != null) {
        request.cancel(true);
      }
      // The wrapper stores the results before forwarding them, so getAvailability sees them inside
      // the callback.
      request = new Request(criteria, minPricePerRoom, maxPricePerRoom, new PlacesFilteredListener() {
        @Override
        public void onPlacesFiltered(List<Feature> filteredPlaces, Map<String, Availability> availabilities) {
          // Only the last successful fetch results are saved; a failed one (null) keeps the
          // earlier entry.
          if (availabilities != null) {
            availabilitiesByLocation.put(location.getId(), availabilities);
          }
          listener.onPlacesFiltered(filteredPlaces, availabilities);
        }
      });
      request.execute(hotels);
    }
    return criteria;
  }

  // Only returns availabilities for the most recently processed search.
  @Nullable
  public Map<String, Availability> getAvailabilities(String locId) {
    return availabilitiesByLocation.get(locId);
  }

  /**
   * Looks up by parent location id, then by booking code; returns null if either level has no
   * entry.
   */
  public Availability getAvailability(Place place) {
    Map<String, Availability> avsForLoc = availabilitiesByLocation.get(place.getParentId());
    return avsForLoc == null ? null : avsForLoc.get(place.getBookingCode());
  }

  /**
   * Skips null or empty codes, e.g. "a", "", "b" gives "a,b"; no usable codes gives "", which
   * makes Request skip the network call.
   */
  protected String getBookingCodes(List<Feature> places) {
    List<String> ids = Lists.newArrayList();
    for (Place pl : places) {
      String bc = pl.getBookingCode();
      if (!Strings.isNullOrEmpty(bc)) {
        ids.add(bc);
      }
    }
    return Joiner.on(",").join(ids);
  }

  @Nullable
  public HotelSearchCriteria getLastUsedSearchCriteria(String locId) {
    return searchCriteriaByLocation.get(locId);
  }

  // Does _not_ imply that the availabilities are the latest.
  public boolean hasAvailabilities(String locId) {
    return availabilitiesByLocation.containsKey(locId);
  }

  // Fetches the default prices and avoids overwriting existing data with an empty listing.
  public void maybeFetchPrices(final LocationSnippet location, final LocationStore locationStore) {
    if (!Network.hasInternetConnectivity()) {
      return;
    }
    // User criteria count as fresh for 24 hours and server criteria for 4 hours (see isFresh), so
    // a recent search blocks the prefetch.
    HotelSearchCriteria crit = searchCriteriaByLocation.get(location.getId());
    if (crit != null && crit.isFresh()) {
      return;
    }
    // The prefetch sends lat/lng, so it waits until a device location exists.
    final Location gpsLocation = LocationRequester.get().getLocation();
    if (gpsLocation == null) {
      Log.d("TravelGuide", "Not fetching prices because we don't have the location yet");
      return;
    }
    // A fetch for another location is cancelled so that only one prefetch runs at a time.
    if (defaultPricesFetchTask != null) {
      if (location.getId().equals(defaultPricesFetchLocId)) {
        // Already fetching for this location.
        return;
      } else {
        defaultPricesFetchTask.cancel(true);
      }
    }

    defaultPricesFetchLocId = location.getId();
    defaultPricesFetchTask =
        new AsyncTask<Void, Void, Pair<HotelSearchCriteria, Map<String, Availability>>>() {

          @Override
          protected Pair<HotelSearchCriteria, Map<String, Availability>> doInBackground(Void... voids) {
            Pair<HotelSearchCriteria, Map<String, Availability>> ret = null;
            Map<String, String> params = Maps.newHashMap();
            final List<String> hotelBookingCodes = locationStore.getHotelBookingCodes(location);
            // With no booking codes the result is null, and onPostExecute then changes nothing.
            if (hotelBookingCodes.isEmpty()) {
              return ret;
            }
            params.put("ids", Joiner.on(",").join(hotelBookingCodes));
            params.put("loc_id", location.getId());
            params.put("lat", Network.formatLatLng(gpsLocation.getLatitude()));
            params.put("lng", Network.formatLatLng(gpsLocation.getLongitude()));
            String response;
            try {
              Log.d("TravelGuide", "Fetching the default hotel prices for: " + location.getId());
              response = Network.getResponseAndClose(Network.makeAuthenticatedRequest(PREFETCH_URL, params));
            } catch (IOException e) {
              Log.w("TravelGuide", "Failed to fetch the default hotel prices", e);
              return ret;
            }
            try {
              ret = parseDefaultPrices(response);
            } catch (Exception ex) {
              Log.e("TravelGuide", "Failed to parse the fetched hotel prices", ex);
            }
            return ret;
          }

          @Override
          protected void onCancelled(Pair<HotelSearchCriteria, Map<String, Availability>> result) {
            // The identity check keeps a cancelled older task from clearing the reference to a
            // newer one.
            if (defaultPricesFetchTask == this) {
              defaultPricesFetchTask = null;
            }
          }

          @Override
          protected void onPostExecute(Pair<HotelSearchCriteria, Map<String, Availability>> result) {
            if (defaultPricesFetchTask == this) {
              defaultPricesFetchTask = null;
            }
            if (result != null) {
              final String locId = location.getId();
              // An empty listing leaves earlier data untouched; the stored criteria stay stale, so
              // the next call fetches again.
              if (result.second.isEmpty()) {
                Log.d("TravelGuide", "Kim says everything booked for: " + locId);
              } else {
                Log.d("TravelGuide", "Got default hotel prices for: " + locId);
                searchCriteriaByLocation.put(locId, result.first);
                availabilitiesByLocation.put(locId, result.second);
              }
            }
          }
        };
    defaultPricesFetchTask.execute();
  }

  public void setLastUsedSearchCriteria(String locId, HotelSearchCriteria searchCriteria) {
    searchCriteriaByLocation.put(locId, searchCriteria);
  }

  /**
   * On a request error both arguments are null; with no usable booking codes, filteredPlaces is
   * null as well.
   */
  public interface PlacesFilteredListener {
    void onPlacesFiltered(List<Feature> filteredPlaces, Map<String, Availability> availabilities);
  }

  /**
   * Requests hotel availability info from the service and filters the list of given hotels based on price range.
   */
  private class Request extends AsyncTask<List<Feature>, Void, List<Feature>> {

    private final HotelSearchCriteria searchCriteria;
    private final int minPricePerRoom;
    private final int maxPricePerRoom;
    private final PlacesFilteredListener listener;
    /**
     * Set on the background thread and read in onPostExecute on the UI thread.
     */
    private Map<String, Availability> availabilities;
    /**
     * Holds an IOException or JSONException from doInBackground; any non-null value selects the
     * error branch.
     */
    private Exception error;

    public Request(HotelSearchCriteria searchCriteria, int minPricePerRoom, int maxPricePerRoom, PlacesFilteredListener listener) {
      super();
      this.searchCriteria = searchCriteria;
      this.minPricePerRoom = minPricePerRoom;
      this.maxPricePerRoom = maxPricePerRoom;
      this.listener = listener;
    }

    @Override
    protected List<Feature> doInBackground(List<Feature>... params) {
      // Only the first list passed to execute is used.
      List<Feature> nonFilteredPlaces = params[0];
      List<Feature> filteredPlaces = null;
      Map<String, String> requestParams = Maps.newHashMap();
      String ids = getBookingCodes(nonFilteredPlaces);
      // Without codes nothing is sent: the result and availabilities stay null and the listener
      // gets (null, null) through the success branch.
      if (!Strings.isNullOrEmpty(ids)) {
        requestParams.put("ids", ids);
        searchCriteria.addHotelCheckUrlParameters(requestParams);
        try {
          String serverAnswer = Network.getResponseAndClose(Network.makeAuthenticatedRequest(FILTER_URL, requestParams));
          availabilities = parseAnswer(serverAnswer);
          filteredPlaces = filterPlaces(nonFilteredPlaces, availabilities);
        } catch (IOException e) {
          error = e;
        } catch (JSONException e) {
          error = e;
        }
      }
      return filteredPlaces;
    }

    /**
     * A place is kept only if the server returned an availability for its booking code and its
     * price passes the range check.
     */
    public List<Feature> filterPlaces(List<Feature> nonFilteredPlaces, Map<String, Availability> hotelsMap) throws JSONException {
      // Prices are read in the account currency, so the range bounds are compared in that
      // currency.
      Currency currency = AccountOptionsData.getInstance().getCurrency();

      List<Feature> filteredPlaces = Lists.newArrayList();
      for (Feature place : nonFilteredPlaces) {
        Availability av = hotelsMap.get(place.getBookingCode());
        // Availability is null if the server returned no entry for this booking code.
        if (av != null) {
          double avPrice = av.getMinPrice(currency);
          // The price is set on every place that has an availability, including places the range
          // drops.
          place.setPriceValue(avPrice);

          // Bounds are inclusive: with min 50 and max 150, 120 is kept and 160 is dropped; with
          // min -1, every place with an availability is kept.
          if (minPricePerRoom < 0 || (avPrice >= minPricePerRoom && avPrice <= maxPricePerRoom)) {
            filteredPlaces.add(place);
          }
        }
      }
      return filteredPlaces;
    }

    @Override
    protected void onPostExecute(List<Feature> result) {
      // The error branch neither checks nor clears the current request before notifying the
      // listener.
      if (error != null) {
        Log.e("TravelGuide", "Failed to search for hotels availability", error);
        Toast.makeText(App.get(), R.string.error_while_processing_response, Toast.LENGTH_SHORT).show();
        listener.onPlacesFiltered(null, null);
      } else {
        // Uses the same lock as filterHotels; a request that has been replaced returns without
        // notifying anyone.
        synchronized (HotelBookingService.this) {
          if (request != this) {
            return;
          }
          request = null;
        }
        listener.onPlacesFiltered(result, availabilities);
      }
    }

    /**
     * The check endpoint replies with a bare array, while the prefetch endpoint returns an object.
     */
    public Map<String, Availability> parseAnswer(String serverAnswer) throws JSONException {
      JSONArray hotelsJson = new JSONArray(serverAnswer);
      return parseAvailabilities(hotelsJson);
    }
  }
}
