package com.valvovio.droidguide.world.suggestions;

import android.util.Log;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.layer.Layer;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import org.json.JSONException;

public class ServerPushedSuggester extends Suggester {
  public ServerPushedSuggester(SuggestionManager manager, Store store) {
    super(manager, store);
  }

  @Override
  public String getIcon() {
    return "user";
  }

  @Override
  public SuggestionResult poll(PollInfo info, LocationStore locationStore) {
    // This suggester will always be the last one retrieved.
    // It serves suggestions that are pushed by the server through the account options.

    SuggestionResult result = null;

    // See if there is something new
    AccountOptionsData instance = AccountOptionsData.getInstance();
    // The pushed suggestion is stored per location, so only the one for this manager's location is
    // considered.
    String serverPushedSuggestionsJson = instance.getServerPushedSuggestionsJson(manager.location);
    if (!Strings.isNullOrEmpty(serverPushedSuggestionsJson)) {
      SuggestionResult suggestion = null;
      try {
        // A parse failure returns null, leaving the bad JSON stored; it is logged and retried on
        // every poll.
        suggestion = Layer.parseSuggestionJson(serverPushedSuggestionsJson, locationStore);
      } catch (JSONException e) {
        Log.e("Valvovio", "Failed to deserialize server provided suggestion: " + serverPushedSuggestionsJson, e);
        return result;
      }

      // The heading id marks whether this pushed suggestion was already added; once its id is
      // among the shown places the stored JSON is removed, so it is served once.
      if (!Strings.isNullOrEmpty(suggestion.headingId) && manager.getIdsOfSuggestedPlaces().contains(suggestion.headingId)) {
        // This suggestion was already shown, so the pushed suggestion is consumed
        // Clear
        instance.removeServerPushedSuggestionsJson(manager.location);
      } else {
        // Otherwise display result
        result = suggestion;
      }
    }

    return result;
  }
}
