/*
 * Checks TagManager search over Port Amsel of the bundled guide: which tags match the query, in
 * what order, and which search snippets match every word of it. The manager is fetched for the
 * location and used only after its loaded future completes. Each search() call replaces the
 * matching tags and snippets that the two helpers read back.
 */
package com.valvovio.droidguide.world.search;

import static org.junit.Assert.assertEquals;

import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Search inside the bundled world guide's city Port Amsel (src/main/assets-sql/guide/guide.sql).
 */
@RunWith(RobolectricTestRunner.class)
public class TagManagerTest {
  private static final String CITY = "Port_Amsel";

  @Before
  public void installGuide() throws Exception {
    LocationStoreInstaller.installBundledGuide();
  }

  /**
   * Collects tag names in the manager's own order, so the string comparisons also check ranking.
   */
  private static List<String> tagNames(TagManager manager) {
    List<String> names = new ArrayList<String>();
    for (Tag tag : manager.getMatchingTags()) {
      names.add(tag.getName());
    }
    return names;
  }

  /**
   * Collects snippet texts in the manager's order, which the assertions treat as best score first.
   */
  private static List<String> snippets(TagManager manager) {
    List<String> names = new ArrayList<String>();
    for (SearchSnippet snippet : manager.getMatchingSearchables()) {
      names.add(snippet.getSnippet());
    }
    return names;
  }

  @Test
  public void searchFindsTagsByNameAndSnippetsHavingEveryWord() throws Exception {
    TagManager manager = TagManager.getManager(
        LocationStore.getBundledStore().getSlimLocation(CITY)).getLoadedFuture().get(10, TimeUnit.SECONDS);

    // The activity tag ranks above the poi type tag made from the pois' types.
    manager.search("mus");
    assertEquals("[Museums, Museum]", tagNames(manager).toString());
    assertEquals("[Old Customs House Museum]", snippets(manager).toString());

    // Best scored snippet first; a snippet must match every word.
    manager.search("harbour");
    assertEquals("[]", tagNames(manager).toString());
    assertEquals("[Harbour Lighthouse, Harbour walking tour]", snippets(manager).toString());
    // Adding "wa" drops "Harbour Lighthouse" because no word of it matches "wa"; the walking tour
    // matches both words and is the only snippet left.
    manager.search("harbour wa");
    assertEquals("[]", tagNames(manager).toString());
    assertEquals("[Harbour walking tour]", snippets(manager).toString());
  }
}
