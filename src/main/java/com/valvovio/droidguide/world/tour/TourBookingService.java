/*
 * Asks a remote availability service which tours can be booked for one day. The requested jobs are
 * grouped by provider and vendor location. The list the caller passes in is narrowed to the tours
 * whose code appears in the response. A lazily created singleton serves all callers.
 */
package com.valvovio.droidguide.world.tour;

import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.location.Feature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TourBookingService {
  private static final String TOUR_AVAILABILITY_URL =
      "https://api.travelguide.example/remote_data_service/tour_availability";

  private static TourBookingService instance = null;

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized TourBookingService getInstance() {
    if (instance == null) {
      instance = new TourBookingService();
    }
    return instance;
  }

  private Set<String> locations(List<Feature> tours) {
    Set<String> locIds = Sets.newHashSet();
    for (Feature tour : tours) {
      locIds.add(tour.getParentId());
    }
    return locIds;
  }

  /**
   * Builds one job per provider and vendor location pair with a count, for example "a:10:2,b:7:1"
   * for two tours at location 10 and one at 7, in HashMultiset order. Tours without a vendor
   * location add no job, but they are still kept if the response lists their code. Throws
   * IOException for a non-success HTTP status and JSONException when "tours" is missing.
   */
  public List<Feature> checkTourAvailability(final List<Feature> tours, Calendar startDate)
      throws IOException, JSONException {
    Multiset<String> tourCodes = HashMultiset.create();
    for (Feature tour : tours) {
      String tourVendorLocation = tour.getVendorLocationId();
      if (!Strings.isNullOrEmpty(tourVendorLocation)) {
        tourCodes.add(tour.getTourProvider() + ":" + tourVendorLocation);
      }
    }
    List<String> filter = Lists.newArrayList();
    for (Multiset.Entry<String> entry : tourCodes.entrySet()) {
      filter.add(entry.getElement() + ":" + entry.getCount());
    }

    // Works on a copy so the caller's startDate is not moved; the range runs from startDate to the
    // next day.
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.setTime(startDate.getTime());
    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
    String url = TOUR_AVAILABILITY_URL +
        "?start_date=" + Network.urlEncode(Network.DATE_FORMAT_ISO8601.format(startDate)) +
        "&end_date=" + Network.urlEncode(Network.DATE_FORMAT_ISO8601.format(tomorrow)) +
        "&jobs=" + Network.urlEncode(Joiner.on(',').join(filter));

    Response response = Network.makeRequest(url, null, false);
    Log.d("Valvovio", "Got tours filter response: " + response.code() + " " + response.message());
    if (!response.isSuccessful()) {
      throw new IOException("Bad response: " + response.code() + " " + response.message());
    }
    String responseString = Network.getResponseAndClose(response);

    JSONObject result = new JSONObject(responseString);
    final JSONObject toursObject = result.getJSONObject("tours");
    ArrayList<Feature> availableTours =
        Lists.newArrayList(Iterators.filter(tours.iterator(), new Predicate<Feature>() {
          @Override
          public boolean apply(@Nullable Feature input) {
            // Only the key is tested; the values under "tours" are not read.
            return input != null && toursObject.has(input.getTourCode());
          }
        }));
    locations(tours);
    return availableTours;
  }
}
