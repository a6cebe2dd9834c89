package com.valvovio.droidguide.world.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.location.Poi;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sync rules of bookmarks: a local change waits in needs_sync until the server echoes it, times
 * travel as epoch seconds, deletes are soft until the server confirms them, and layer ids carry
 * the "MG__" prefix only on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BookmarkSyncAdapterTest {
  private UserDatabase db;
  private BookmarkSyncAdapter adapter;

  @Before
  public void freshDatabase() throws Exception {
    // Clearing the singleton before get() gives this test a database not shared with an earlier
    // test.
    Field singleton = UserDatabase.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    db = UserDatabase.get();
    // The adapter takes the database when made.
    adapter = new BookmarkSyncAdapter();
  }

  /**
   * Each call makes a new object, so isFavorite has to match bookmarks by their content, not by
   * identity.
   */
  private static Bookmark poi(String id) {
    Poi poi = new Poi();
    poi.setId(id);
    poi.setParentId("rome");
    poi.setName("Pantheon");
    Location location = new Location("test");
    location.setLatitude(41.8986);
    location.setLongitude(12.4769);
    poi.setLocation(location);
    return new Bookmark(poi);
  }

  @Test
  public void aChangeIsSentUntilTheServerEchoesIt() throws Exception {
    // Epoch seconds, the unit updated_at_timestamp travels in.
    long before = System.currentTimeMillis() / 1000;
    db.addFavorite(poi("pantheon"));
    Collection<Bookmark> pending = adapter.getSyncablesNeedingSync();
    assertEquals(1, pending.size());
    Map sent = pending.iterator().next().getJsonSyncData();
    assertEquals("pantheon", sent.get("id"));
    assertEquals("rome", sent.get("location_id"));
    assertEquals(Boolean.FALSE, sent.get("is_deleted"));
    long updated = ((Number) sent.get("updated_at_timestamp")).longValue();
    // One second of slack, since the two divisions by 1000 can fall either side of a second
    // boundary.
    assertTrue(updated >= before - 1 && updated <= System.currentTimeMillis() / 1000);

    // Sending the map back is the server's echo; it matches the pending change and clears it.
    assertEquals(1, adapter.update(sent));
    assertTrue(adapter.getSyncablesNeedingSync().isEmpty());
    assertTrue(db.isFavorite(poi("pantheon")));
  }

  @Test
  public void aDeleteStaysPendingUntilTheServerConfirmsIt() throws Exception {
    db.addFavorite(poi("pantheon"));
    // The add is synced first, so the delete is the only pending change.
    adapter.update(adapter.getSyncablesNeedingSync().iterator().next().getJsonSyncData());

    db.removeFavorite(poi("pantheon"));
    // A soft delete is hidden locally at once, before the server has seen it.
    assertFalse(db.isFavorite(poi("pantheon")));
    Map sent = adapter.getSyncablesNeedingSync().iterator().next().getJsonSyncData();
    assertEquals(Boolean.TRUE, sent.get("is_deleted"));

    adapter.update(sent);
    assertTrue(adapter.getSyncablesNeedingSync().isEmpty());
    // Once the server confirmed the delete the row is gone, so a new bookmark is a new save.
    db.addFavorite(poi("pantheon"));
    assertTrue(db.isFavorite(poi("pantheon")));
  }

  @Test
  public void layerIdsCarryTheMiniGuidePrefixOnlyOnTheServer() throws Exception {
    Bookmark layer = new Bookmark("food");
    Map fromServer = new HashMap();
    fromServer.put("id", "MG__food");
    fromServer.put("type", "layer");
    fromServer.put("name", "Food walk");
    fromServer.put("location_id", "rome");
    fromServer.put("updated_at_timestamp", 1400000000);
    // The server's "MG__food" is stored without the prefix.
    assertEquals(1, adapter.update(fromServer));
    // Stored under the layer's own id, as a Bookmark made from the Layer has it.
    assertTrue(db.isFavorite(new Bookmark("food")));
    assertFalse(db.isFavorite(new Bookmark("MG__food")));
    // Going back to the server the prefix is put on again.
    layer.updateFromJsonSyncData(fromServer);
    assertEquals("MG__food", layer.getJsonSyncData().get("id"));
  }
}
