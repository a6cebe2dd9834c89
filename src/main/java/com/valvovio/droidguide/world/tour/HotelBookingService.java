/*
 * Asks a remote service which of a list of places have free hotel rooms for given dates, room
 * count and guest count, and passes the surviving places to a listener on the UI thread.
 * filterHotels starts a background Request; its doInBackground posts form fields built from the
 * places' booking ids and the dates. It then keeps the places whose booking id comes back in the
 * JSON reply. Only one Request is current at a time: the shared request field, guarded by the
 * service's monitor, lets a newer call cancel an older one and lets a finished task drop its
 * result if it has been replaced.
 */
package com.valvovio.droidguide.world.tour;

import android.content.Context;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import android.os.AsyncTask;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class HotelBookingService {
  private static final String FILTER_URL = "http://hotels.example/remote_data_service/hotel_check";
  /**
   * Lazily created by getInstance; the constructor stays public, so other instances can still
   * exist beside it.
   */
  private static HotelBookingService instance = null;
  final Context context;
  /**
   * The in-flight task, or null when none is pending; read and written only while holding this
   * object's lock.
   */
  Request request = null;
  /**
   * FastDateFormat is thread-safe, so one shared formatter can serve every background task; dates
   * go out as four-digit year, month, day.
   */
  static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd");

  public HotelBookingService(Context context) {
    this.context = context;
  }

  /**
   * Synchronized so that two first calls cannot each create an instance.
   */
  public static synchronized HotelBookingService getInstance(Context context) {
    if (instance == null) {
      // The application context is kept because the singleton outlives any single Activity passed
      // in.
      instance = new HotelBookingService(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Each call replaces the pending request, so only the latest filter's result reaches its
   * listener.
   */
  public void filterHotels(List<Place> places, Calendar checkIn, Calendar checkOut, int rooms, int guests, PlacesFilteredListener listener) {
    synchronized (this) {
      if (request != null) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the old listener is
        // not called when the old task is replaced.
        request.cancel(true);
      }
      request = new Request(this, checkIn, checkOut, rooms, guests, listener);
      request.execute(places);
    }
  }

  public interface PlacesFilteredListener {
    public void onPlacesFiltered(List<Place> places);
  }

  /**
   * Single-use task: the input list goes in as the execute argument and comes back filtered, or
   * null on failure.
   */
  class Request extends AsyncTask<List<Place>, Void, List<Place>> {
    private final Calendar startDate;
    private final Calendar endDate;
    private final int roomsCount;
    private final int personsCount;
    private final PlacesFilteredListener listener;
    /**
     * Set on the worker thread by doInBackground and read in onPostExecute to choose the error
     * path.
     */
    private Exception error;
    final HotelBookingService service;

    public Request(HotelBookingService service, Calendar checkIn, Calendar checkOut, int rooms, int guests, PlacesFilteredListener listener) {
      this.service = service;
      this.startDate = checkIn;
      this.endDate = checkOut;
      this.roomsCount = rooms;
      this.personsCount = guests;
      this.listener = listener;
    }

    /**
     * Spreads guests over rooms as a comma list, giving each room the floor of remaining guests
     * over remaining rooms and the last room the rest. For 3 rooms and 7 guests: 7/3=2 leaves 5,
     * 5/2=2 leaves 3, giving "2,2,3". With one room, zero rooms or fewer, the loop is skipped and
     * only the guest count is written.
     */
    private String generatePersonsList(int roomNumber, int personsNumber) {
      StringBuilder stringBuilder = new StringBuilder();
      for (int roomLeft = roomNumber; roomLeft > 1; roomLeft--) {
        int person = personsNumber / roomLeft;
        stringBuilder.append(person).append(",");
        personsNumber -= person;
      }
      return stringBuilder.append(personsNumber).toString();
    }

    /**
     * Places that are not Poi, or whose booking id is null or empty, are skipped. If none remain,
     * the result is an empty string.
     */
    private String getIds(List<Place> places) {
      List<String> ids = Lists.newArrayList();
      for (Place place : places) {
        if (place instanceof Poi) {
          Poi poi = (Poi) place;
          if (!Strings.isNullOrEmpty(poi.getBookingId())) {
            ids.add(poi.getBookingId());
          }
        }
      }
      return Joiner.on(",").join(ids);
    }

    /**
     * Only the first execute argument is used. Network or JSON failures are stored in error rather
     * than thrown, and null is returned in that case.
     */
    @Override protected List<Place> doInBackground(List<Place>... params) {
      List<Place> hotels = params[0];
      List<Place> hotelsResult = null;
      List<NameValuePair> arguments = new ArrayList<NameValuePair>();
      arguments.add(new BasicNameValuePair("in", DATE_FORMATTER.format(startDate)));
      arguments.add(new BasicNameValuePair("out", DATE_FORMATTER.format(endDate)));
      arguments.add(new BasicNameValuePair("rooms", String.valueOf(roomsCount)));
      arguments.add(new BasicNameValuePair("ids", getIds(hotels)));
      arguments.add(new BasicNameValuePair("persons", generatePersonsList(roomsCount, personsCount)));
      try {
        String jsonResponse = simplePostRequest(FILTER_URL, arguments);
        hotelsResult = filterPlaces(hotels, jsonResponse);
      } catch (IOException e) {
        error = e;
      } catch (JSONException e) {
        error = e;
      }
      return hotelsResult;
    }

    /**
     * Filters hotels list by rooms availability to contain hotels with available rooms.
     *
     * @param hotels hotels list that will be filtered.
     * @param response json representation of hotels data with available rooms.
     */
    public List<Place> filterPlaces(List<Place> hotels, String response) throws JSONException {
      List<Place> filteredPlaces = new ArrayList<Place>();
      JSONArray filteredHotels = new JSONArray(response);
      // A set makes each lookup below cheap and makes repeated hotel ids in the reply harmless.
      Set<String> ids = Sets.newHashSet();
      for (int i = 0; i < filteredHotels.length(); i++) {
        String id = filteredHotels.getJSONObject(i).getString("hotel_id");
        ids.add(id);
      }
      // Walking the input list keeps the caller's order; only Poi entries can match, so plain
      // places are always dropped.
      for (Place place : hotels) {
        if (place instanceof Poi) {
          String bookingId = ((Poi) place).getBookingId();
          if (ids.contains(bookingId)) {
            filteredPlaces.add(place);
          }
        }
      }
      return filteredPlaces;
    }

    /**
     * Runs on the UI thread after doInBackground.
     */
    @Override protected void onPostExecute(List<Place> hotels) {
      super.onPostExecute(hotels);
      // On failure the listener gets null, so listeners must handle a null list as well as an
      // empty one.
      if (error != null) {
        Toast.makeText(service.context, R.string.connection_error, Toast.LENGTH_SHORT).show();
        listener.onPlacesFiltered(null);
      } else {
        synchronized (service) {
          // A task replaced by a later filterHotels call returns here without notifying, so a
          // slower older reply cannot overwrite a newer one.
          if (service.request != this) {
            return;
          }
          service.request = null;
        }
        listener.onPlacesFiltered(hotels);
      }
    }

    /**
     * A new client per call. Only the connect timeout is set, at 10 seconds, so reading the reply
     * has no limit here. The body is decoded as UTF-8.
     */
    public String simplePostRequest(String url, List<NameValuePair> data) throws IOException {
      HttpClient httpClient = new DefaultHttpClient();
      HttpPost httpPost = new HttpPost(url);
      HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
      httpPost.setEntity(new UrlEncodedFormEntity(data));
      HttpResponse response;
      response = httpClient.execute(httpPost);
      return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
  }

}
