/*
 * Downloads one combined JSON bundle per location and shares it among six fixed services, at most
 * once every three hours per location. maybeRun compares the last fetch time, stored in millis
 * under the location id, with the interval; definitelyRun then checks connectivity and the
 * ongoingRequests set. prefetchBundle merges every adapter's query parameters into one URL and
 * starts FetchBundleTask. On a non-null body that task records the fetch time and starts
 * UpdateFromBundleTask. UpdateFromBundleTask gives each adapter its array by key, calls
 * onFetchCompleted on all of them and then releases the location id.
 */
package com.valvovio.droidguide.world.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import android.os.AsyncTask;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.citywalks.CityWalkService;
import com.valvovio.droidguide.world.event.EventsService;
import com.valvovio.droidguide.world.layer.LayerService;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.offer.OffersService;
import com.valvovio.droidguide.world.tip.TipsService;
import com.valvovio.droidguide.world.weather.WeatherService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fetcher {
  private static final String FETCH_URL = "https://api.travelguide.example/bundle.json";

  private static Fetcher singleton;

  /**
   * Filled once in the constructor; this order is the order in which adapters give query
   * parameters, receive arrays and get completion calls.
   */
  private List<FetchAdapter> bundledFetchingServices = new ArrayList<>();

  private static final int FETCH_TIME_INTERVAL_SECONDS = 3 * 60 * 60; // 3 hours.

  /**
   * Ids of locations with a fetch in flight, added in definitelyRun and removed in an
   * onPostExecute, which AsyncTask runs on the main thread.
   */
  private Set<String> ongoingRequests = new HashSet<>();

  /**
   * Only OffersService is handed the application object from App.get().
   */
  private Fetcher() {
    bundledFetchingServices.add(WeatherService.get());
    bundledFetchingServices.add(TipsService.get());
    bundledFetchingServices.add(LayerService.get());
    bundledFetchingServices.add(CityWalkService.get());
    bundledFetchingServices.add(EventsService.get());
    bundledFetchingServices.add(OffersService.get(App.get()));
  }

  /**
   * Equal values for a key from several adapters collapse into one entry, but conflicting values
   * throw. For example, "lat"="1.5" twice gives one entry, while "1.5" and "2.0" throw a
   * RuntimeException.
   */
  private Map<String, String> composeQueryDict(LocationSnippet loc) {
    Map<String, String> destDict = new HashMap<>(4);

    for (FetchAdapter fetcher : bundledFetchingServices) {
      Map<String, String> queryDict = fetcher.composeQueryDict(loc);
      for (Map.Entry<String, String> entry : queryDict.entrySet()) {
        String current = destDict.get(entry.getKey());
        if (current == null) {
          destDict.put(entry.getKey(), entry.getValue());
        } else if (!current.equals(entry.getValue())) {
          throw new RuntimeException(
              "Query dictionaries contain different values for the same key: " + entry.getKey());
        }
      }
    }
    return destDict;
  }

  /**
   * The first pair is preceded by '?' and later pairs by '&', with keys and values URL-encoded.
   * {a=1, b=2} gives FETCH_URL?a=1&b=2 in HashMap order, and an empty map gives the bare URL.
   */
  private String composeUrl(Map<String, String> queryDict) {
    StringBuilder builder = new StringBuilder(FETCH_URL);
    char queryPrefix = '?';
    for (Map.Entry<String, String> entry : queryDict.entrySet()) {
      builder.append(queryPrefix)
          .append(Network.urlEncode(entry.getKey()))
          .append('=')
          .append(Network.urlEncode(entry.getValue()));
      queryPrefix = '&';
    }
    return builder.toString();
  }

  /**
   * Synchronized, so concurrent first calls still create a single instance.
   */
  public static synchronized Fetcher get() {
    if (singleton == null) {
      singleton = new Fetcher();
    }
    return singleton;
  }

  private void prefetchBundle(LocationSnippet loc) {
    String url = composeUrl(composeQueryDict(loc));
    new FetchBundleTask(loc).execute(url);
  }

  /**
   * A location that was never fetched reads as 0, so maybeRun's interval check passes at once.
   */
  private long readPreviousFetchTime(String locationId) {
    return getSharedFetcherData().getLong(locationId, 0);
  }

  /**
   * Runs only after a non-null download; commit writes the current wall-clock millis
   * synchronously.
   */
  private void savePreviousFetchTime(LocationSnippet loc) {
    SharedPreferences.Editor sharedFetcherData = getSharedFetcherData().edit();
    sharedFetcherData.putLong(loc.getId(), new Date().getTime());
    sharedFetcherData.commit();
  }

  /**
   * Fetches the bundle for the location if there is internet connectivity and no fetch
   * for that location is already ongoing.
   * @param loc Location to do fetching from.
   */
  public void definitelyRun(LocationSnippet loc) {
    // Offline, nothing is recorded, so a later call can try again.
    if (Network.hasInternetConnectivity()) {
      String locationId = loc.getId();
      // Guards against duplicate fetches for a location; the id is removed in
      // UpdateFromBundleTask.onPostExecute, or in FetchBundleTask.onPostExecute when the download
      // returns no body.
      if (!ongoingRequests.contains(locationId)) {
        ongoingRequests.add(locationId);
        prefetchBundle(loc);
      }
    }
  }

  protected SharedPreferences getSharedFetcherData() {
    return App.get().getSharedPreferences("fetcher", Context.MODE_PRIVATE);
  }

  /**
   * A null location is ignored. With the last fetch at T, a call at T+2h gives 7,200,000 ms, below
   * 10,800,000, and is skipped. At T+3h the values are equal and the fetch runs.
   */
  public void maybeRun(LocationSnippet location) {
    if (location != null) {
      long timeNow = new Date().getTime();
      long previousFetchInMS = readPreviousFetchTime(location.getId());
      // SECOND_IN_MILLIS is a long, so the threshold is computed in long milliseconds.
      if (timeNow - previousFetchInMS >= FETCH_TIME_INTERVAL_SECONDS * DateUtils.SECOND_IN_MILLIS) {
        definitelyRun(location);
      }
    }
  }

  /**
   * Parses the downloaded body off the main thread and feeds each adapter.
   */
  private class UpdateFromBundleTask extends AsyncTask<String, Void, Void> {
    private final LocationSnippet loc;

    public UpdateFromBundleTask(LocationSnippet loc) {
      this.loc = loc;
    }

    @Override
    protected Void doInBackground(String... params) {
      String json = params[0];
      try {
        JSONObject bundle;
        try {
          bundle = new JSONObject(json);
        } catch (JSONException e) {
          Log.e("TravelGuide", "Malformed json from bundle request: " + json, e);
          // An early return still reaches onPostExecute, so adapters are notified and the id is
          // released.
          return null;
        }
        for (FetchAdapter fetcher : bundledFetchingServices) {
          String key = fetcher.getKey();
          // Null when the key is absent or not an array; that adapter gets no update but is still
          // notified on completion.
          JSONArray array = bundle.optJSONArray(key);
          if (array != null) {
            try {
              fetcher.updateFromJson(array, loc);
            } catch (JSONException e) {
              // One adapter's failure is logged and the remaining adapters still run.
              Log.e("TravelGuide", "Failed to use array from fetched json: " + key, e);
            }
          }
        }
      } catch (OutOfMemoryError e) {
        Log.e("TravelGuide", "OOME when updating services", e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // Every adapter is notified, including ones that got no array or failed to parse it.
      for (FetchAdapter fetcher : bundledFetchingServices) {
        fetcher.onFetchCompleted(loc);
      }
      // Removed last, so no new fetch for this location can start before the completion calls
      // finish.
      ongoingRequests.remove(loc.getId());
    }
  }

  private class FetchBundleTask extends AsyncTask<String, Void, String> {
    private final LocationSnippet loc;

    public FetchBundleTask(LocationSnippet loc) {
      this.loc = loc;
    }

    @Override
    protected String doInBackground(String... params) {
      final String url = params[0];
      Date beforeFetch = new Date();
      String body = null;
      try {
        // IOException and OutOfMemoryError leave body null, which onPostExecute treats as a failed
        // fetch.
        body = Network.download(url);
      } catch (OutOfMemoryError e) {
        Log.e("TravelGuide", "OOME when fetching bundle data", e);
      } catch (IOException e) {
        Log.e("TravelGuide", "Error fetching bundle data: " + url, e);
      }
      if (body != null) {
        Date afterFetch = new Date();
        // Whole seconds and whole KiB of characters: 2,500 ms and 50,000 chars log "2s" and "48K".
        Log.d("TravelGuide",
            "Fetching took " + (afterFetch.getTime() - beforeFetch.getTime()) / 1000 + "s for "
                + (body.length() / 1024)
                + "K");
      }

      return body;
    }

    @Override
    protected void onPostExecute(String body) {
      if (body != null) {
        // The time is saved here before parsing runs, so a malformed body still counts as a fetch
        // for the three-hour interval.
        new UpdateFromBundleTask(loc).execute(body);
        savePreviousFetchTime(loc);
      } else {
        // No time is saved, so the next maybeRun for this location retries at once.
        ongoingRequests.remove(loc.getId());
      }
    }
  }
}
