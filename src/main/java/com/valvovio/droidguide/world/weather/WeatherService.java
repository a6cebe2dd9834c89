/*
 * Keeps daily weather per coordinate cell in memory and in SharedPreferences, acting as the fetch
 * adapter for weather data. The single instance loads the stored JSON on creation, discarding
 * entries that fail to parse or hold no current days. A fetch takes its query parameters from
 * composeQueryDict and hands the returned JSON array to updateFromJson, which parses it, caches it
 * under a truncated coordinate key and saves the raw text; onFetchCompleted then posts a
 * WeatherUpdatedEvent. Readers look weather up by truncating their coordinates the same way.
 */
package com.valvovio.droidguide.world.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.sync.FetchAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;

public class WeatherService implements FetchAdapter {
  /**
   * Coordinates are multiplied by this and truncated to build the cache key.
   */
  private static final int LAT_LNG_PRECISION = 1000;
  /**
   * Every access goes through the synchronized wrapper; keys come from serializeLatLng.
   */
  private final Map<String, Weather> weatherByLatLng
      = Collections.synchronizedMap(new HashMap<String, Weather>(40, .75f));
  private static WeatherService singleton;

  private WeatherService() {
    readCache();
  }

  /**
   * Lazily creates the instance under the class lock, so the stored cache is read only once per
   * process.
   */
  public static synchronized WeatherService get() {
    if (singleton == null) {
      singleton = new WeatherService();
    }
    return singleton;
  }

  /**
   * Entries whose days have all passed parse to an empty Weather and are removed, so stored data
   * expires across restarts; removals are batched and written asynchronously by apply.
   */
  private void readCache() {
    SharedPreferences prefs = getSharedWeatherData();
    Map<String, ?> all = prefs.getAll();
    SharedPreferences.Editor editor = prefs.edit();
    for (Map.Entry<String, ?> entry : all.entrySet()) {
      String serializedWeather = entry.getValue().toString();
      Weather weather;
      try {
        weather = Weather.parse(serializedWeather);
      } catch (Exception e) {
        editor.remove(entry.getKey());
        Log.w("Valvovio", "Error reading weather cache: " + serializedWeather, e);
        continue;
      }
      if (weather.isEmpty()) {
        Log.d("Valvovio", "Removing expired weather cache: " + entry.getKey() + " "
                + serializedWeather);
        editor.remove(entry.getKey());
      } else {
        weatherByLatLng.put(entry.getKey(), weather);
      }
    }
    editor.apply();
  }

  /**
   * Truncates toward zero after scaling: 12.34567, -5.43219 becomes "12345,-5432", so points
   * within the same thousandth of a degree share a key, and small values on either side of zero
   * both map to 0.
   */
  private String serializeLatLng(double lat, double lng) {
    return (int) (lat * LAT_LNG_PRECISION) + "," + (int) (lng * LAT_LNG_PRECISION);
  }

  @Override
  public Map<String, String> composeQueryDict(LocationSnippet location) {
    double lat = location.getLatitude();
    double lng = location.getLongitude();
    Map<String, String> queryMap = new HashMap<>(2);
    // The query carries full precision; only the cache key is truncated.
    queryMap.put("lat", Double.toString(lat));
    queryMap.put("lng", Double.toString(lng));
    return queryMap;
  }

  @Override
  public String getKey() {
    return "weather";
  }

  protected SharedPreferences getSharedWeatherData() {
    return App.get().getSharedPreferences("weatherByLatLng", Context.MODE_PRIVATE);
  }

  @Nullable
  public Weather getWeather(double lat, double lng) {
    return weatherByLatLng.get(serializeLatLng(lat, lng));
  }

  public Weather getWeather(Location location) {
    return getWeather(location.getLatitude(), location.getLongitude());
  }

  public Weather getWeather(LocationSnippet location) {
    return getWeather(location.getLatitude(), location.getLongitude());
  }

  @Override
  public void onFetchCompleted(LocationSnippet location) {
    TheBus.postOnMainThread(new WeatherUpdatedEvent(location));
  }

  @Override
  public void updateFromJson(JSONArray json, LocationSnippet location) {
    String serializedWeather = json.toString();
    Weather weather;
    try {
      weather = Weather.parse(serializedWeather);
    } catch (Exception e) {
      Log.w("Valvovio", "Error parsing weather data: " + serializedWeather, e);
      return;
    }
    if (weather.isEmpty()) {
      Log.w("Valvovio", "Empty weather data: " + serializedWeather);
      return;
    }
    String key = serializeLatLng(location.getLatitude(), location.getLongitude());
    weatherByLatLng.put(key, weather);
    getSharedWeatherData()
        .edit()
        .putString(key, serializedWeather)
        .commit();
  }
}
