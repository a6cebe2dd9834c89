/*
 * Drives the search screen through Robolectric with a search intent that carries the query and, in
 * its app-data bundle, the guide and location to search in. Setup installs the bundled guide and
 * waits until the Port Amsel tag manager has loaded, so the screen searches loaded tags. One test
 * finds a hit row and checks that clicking it starts the place screen with the poi id. The other
 * checks that a query with no hits shows a toast and finishes the screen.
 */
package com.valvovio.droidguide.world.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Searching Port Amsel of the bundled guide: the search screen as the platform starts it, with the
 * search context the guide's screens give (guide and location).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
  @Before
  public void installGuideAndLoadTags() throws Exception {
    // The guide must be installed first, because the tag manager below reads the location from the
    // bundled store. The wait is bounded at ten seconds, so a load that hangs makes setup throw a
    // TimeoutException instead of blocking the run.
    LocationStoreInstaller.installBundledGuide();
    // The location screen the search starts from has its tags loaded.
    TagManager.getManager(LocationStore.getBundledStore().getSlimLocation("Port_Amsel"))
        .getLoadedFuture().get(10, TimeUnit.SECONDS);
  }

  /**
   * Builds the intent the platform sends for a search: ACTION_SEARCH, the query under
   * SearchManager.QUERY and the context bundle under SearchManager.APP_DATA. setup() takes the
   * activity through create, start and resume, so the search has run when the instance comes back.
   */
  private static SearchableActivity search(String query) {
    Bundle context = new Bundle();
    context.putString("guide", "world");
    context.putString("location", "Port_Amsel");
    Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(App.get(), SearchableActivity.class)
        .putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, context);
    return Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
  }

  @Test
  public void aHitIsListedAndOpensItsPlace() {
    SearchableActivity screen = search("lighthouse");
    assertFalse(screen.isFinishing());
    ListView list = (ListView) screen.findViewById(android.R.id.list);
    // Stays -1 unless some row's text equals the name exactly; if several rows match, the loop
    // keeps the last one.
    int hit = -1;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      TextView row = (TextView) list.getAdapter().getView(i, null, list);
      if (row.getText().toString().equals("Harbour Lighthouse")) {
        hit = i;
      }
    }
    assertTrue("no Harbour Lighthouse row", hit >= 0);

    list.performItemClick(null, hit, hit);
    // The shadow records the intent the click started instead of launching it, so its component
    // and extras can be read here.
    Intent opened = shadowOf(screen).getNextStartedActivity();
    assertEquals(PlaceActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("poi_lighthouse", opened.getStringExtra("poi"));
  }

  @Test
  public void aSearchWithoutHitsSaysSoAndCloses() {
    SearchableActivity screen = search("zeppelin");
    // With no hits, the latest toast must be the nothing_found string and the screen must already
    // be finishing.
    assertEquals(App.get().getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
    assertTrue(screen.isFinishing());
  }
}
