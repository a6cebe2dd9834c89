/*
 * Tests the search suggestion content provider for Port_Amsel through the ContentResolver. It
 * installs the world guide and waits up to ten seconds for the location's TagManager to load. It
 * then opens LocationActivity and triggers its search menu item. Finally it queries the suggest
 * URI for "lighthouse" and checks the column layout and a matching row.
 */
package com.valvovio.droidguide.world.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Suggestions for the search box of Port Amsel's screen, through the registered provider. */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {
  @Test
  public void aTermTypedAfterASearchRequestGivesSuggestionRows() throws Exception {
    TestSupport.installWorldGuide();
    // The query runs only once this location's TagManager has loaded; get throws a
    // TimeoutException if loading takes more than ten seconds.
    TagManager.getManager(LocationStore.getBundledStore().getSlimLocation("Port_Amsel"))
        .getLoadedFuture().get(10, TimeUnit.SECONDS);
    LocationActivity screen = TestSupport.open(LocationActivity.class, "guide", "world",
        "location", "Port_Amsel");
    // Triggers the search request on the screen before any term is queried.
    assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_util_search));

    // The URI is the provider's authority, then SUGGEST_URI_PATH_QUERY, then the typed term.
    Uri uri = Uri.parse("content://com.valvovio.droidguide.world.search/"
        + SearchManager.SUGGEST_URI_PATH_QUERY + "/lighthouse");
    Cursor rows = App.get().getContentResolver().query(uri, null, null, null, null);
    assertArrayEquals(new String[] {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA},
        rows.getColumnNames());
    List<String> found = new ArrayList<String>();
    while (rows.moveToNext()) {
      // Column 1 holds the suggestion text and column 3 the intent data, so each row reads as its
      // name followed by its /poi/ URL.
      found.add(rows.getString(1) + " " + rows.getString(3));
    }
    rows.close();
    assertTrue(found.toString(),
        found.contains("Harbour Lighthouse /poi/Port_Amsel/poi_lighthouse"));
  }
}
