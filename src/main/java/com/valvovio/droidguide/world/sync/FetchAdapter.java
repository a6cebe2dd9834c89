/*
 * Contract for a service in a bundled fetch: it adds query parameters, names its array key in the
 * bundle, consumes that array and is told when the fetch ends.
 */
package com.valvovio.droidguide.world.sync;

import com.valvovio.droidguide.world.location.LocationSnippet;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public interface FetchAdapter {
  Map<String, String> composeQueryDict(LocationSnippet loc);

  String getKey();

  void updateFromJson(JSONArray array, LocationSnippet loc) throws JSONException;

  void onFetchCompleted(LocationSnippet loc);
}
