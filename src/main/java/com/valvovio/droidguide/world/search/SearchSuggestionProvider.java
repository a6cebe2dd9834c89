/*
 * Serves search suggestions to the system search UI as a MatrixCursor with id, text, icon and
 * intent-data columns. It has no data until setSearchContext, called by the app, hands it a
 * LocationStore and the current location; before that, queries log an error and return an empty
 * cursor. Each query adds rows from the location's TagManager, first tags and then searchables,
 * and appends bundled location stubs when few rows were found. Insert, update and delete throw.
 */
package com.valvovio.droidguide.world.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import javax.annotation.Nonnull;

public class SearchSuggestionProvider extends ContentProvider {
  /**
   * Used as the cursor's starting capacity and, plus three, as the row count below which location
   * stubs are added; it does not cap the number of rows.
   */
  private static final int MAX_SUGGESTION_COUNT = 10;
  private LocationStore locationStore = null;
  private LocationSnippet location = null;
  private Bundle searchContextData = null;

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override public String getType(Uri uri) {
    return SearchManager.SUGGEST_MIME_TYPE;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  /**
   * Nothing is loaded here; the store and location arrive later through setSearchContext.
   */
  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(@Nonnull Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA}, MAX_SUGGESTION_COUNT);
    if (locationStore == null) {
      Log.e("Valvovio", "No location store for SearchSuggestionProvider");
    } else {
      // Rows are added only once the location's TagManager reports ready; otherwise the cursor is
      // returned empty.
      TagManager tagManager = TagManager.getManager(location);
      if (tagManager.isReady()) {
        String term = uri.getLastPathSegment();
        // The last segment equals SUGGEST_URI_PATH_QUERY when the URI carries no typed text, so
        // that case searches with an empty term.
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(term)) {
          term = "";
        }
        tagManager.search(term);
        for (Tag tag : tagManager.getMatchingTags()) {
          // Uses the same "/activity/<location>/<activity>" form that SearchableActivity builds
          // for a tapped tag, so both paths lead to the same url.
          String intentData = "/activity/" + location.getId() + "/" + tag.getActivityId();
          // The identityHashCode of the object serves as the row's _ID.
          c.addRow(new Object[]{System.identityHashCode(tag), tag.getName(), tag.getIcon(), intentData});
        }
        for (SearchSnippet result : tagManager.getMatchingSearchables()) {
          String intentData = result.getUrl();
          String snippet = result.getSnippet();
          if (intentData.startsWith("/activity/")) {
            // For "/activity/abc/def" the split gives "", "activity", "abc", "def", so index 2 is
            // the location id "abc".
            String id = intentData.split("/")[2];
            LocationSnippet ls = locationStore.getSlimLocation(id);
            if (ls != null) {
              snippet += " (" + ls.getName() + ")";
            } else {
              Log.e("Valvovio", "Location of search result not found: " + id);
              // A result whose location the store cannot find is dropped rather than shown without
              // a location name.
              continue;
            }
          }
          c.addRow(new Object[]{System.identityHashCode(result), snippet, result.getIcon(), intentData});
        }
        // if there is not enough results from activities or searchables then look into the location stubs
        if (c.getCount() < MAX_SUGGESTION_COUNT + 3 && term != null && term.length() > 2) {
          // This loop variable shadows the location field; these rows use the stub's own name,
          // icon and url.
          for (LocationSnippet location : LocationStore.getBundledStore().searchLocationStub(term)) {
            c.addRow(new Object[]{System.identityHashCode(location), location.getName(), location.getUsableIcon(), location
                .getUrl()});
          }
        }
      }
    }
    return c;
  }

  /** The provider's authority, as the manifest and res/xml/searchable.xml name it. */
  public static final String AUTHORITY = "com.valvovio.droidguide.world.search";

  /**
   * Hands the search context of the screen starting a search to this process's provider, so its
   * suggestions come from that guide and location.
   */
  public static void setSearchContext(Context context, LocationStore store,
      LocationSnippet location, Bundle searchContextData) {
    // Returns null when no provider is registered under AUTHORITY.
    ContentProviderClient client =
        context.getContentResolver().acquireContentProviderClient(AUTHORITY);
    if (client == null) {
      Log.e("Valvovio", "No SearchSuggestionProvider registered");
      return;
    }
    try {
      // getLocalContentProvider yields null when the provider runs in another process, and the
      // instanceof check then skips the call.
      ContentProvider provider = client.getLocalContentProvider();
      if (provider instanceof SearchSuggestionProvider) {
        ((SearchSuggestionProvider) provider).setSearchContextData(store, location,
            searchContextData);
      }
    } finally {
      // Released in finally, so the client is let go even if setting the context throws.
      client.release();
    }
  }

  public void setSearchContextData(LocationStore store, LocationSnippet location, Bundle searchContextData) {
    this.locationStore = store;
    this.location = location;
    this.searchContextData = searchContextData;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
