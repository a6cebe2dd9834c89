/*
 * Tests how UserPoisSyncAdapter.update applies pins that the server sends to the local
 * UserDatabase. A server copy newer than the local pin is stored, and that pin no longer needs
 * sync. An older server copy is ignored, and the local edit stays pending. An id the device has
 * never seen is inserted. update returns 1 when it writes and 0 when it keeps the local pin.
 */
package com.valvovio.droidguide.world.userpoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.valvovio.droidguide.world.UserDatabase;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPoiTest {
  private UserDatabase db;

  @Before
  public void freshDatabase() throws Exception {
    // UserDatabase keeps one helper per process; each test gets a new app and database folder.
    Field singleton = UserDatabase.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    // Null is passed as the instance because the field is static; the following get() then builds
    // a new helper.
    singleton.set(null, null);
    db = UserDatabase.get();
  }

  /**
   * Parent, position and creation time are the same for every pin, so only id, name and updatedAt
   * differ between the copies being compared.
   */
  private static UserPoi pin(String id, String name, Date updatedAt) {
    UserPoi pin = new UserPoi();
    pin.setId(id);
    pin.setParentId("paris");
    pin.setName(name);
    Location location = new Location("test");
    location.setLatitude(48.8584);
    location.setLongitude(2.2945);
    pin.setLocation(location);
    pin.setCreatedAt(new Date(1400000000000L));
    pin.setUpdatedAt(updatedAt);
    return pin;
  }

  @Test
  public void serverEchoIsStoredAndClearsNeedsSyncUnlessTheLocalPinIsNewer() throws Exception {
    // The true flag leaves both pins needing sync, which the count of 2 below confirms.
    db.savePin(pin("p1", "Tower", new Date(1400000100000L)), true);
    db.savePin(pin("p2", "Old name", new Date(1400000900000L)), true);
    UserPoisSyncAdapter adapter = new UserPoisSyncAdapter();
    assertEquals(2, adapter.getSyncablesNeedingSync().size());

    // The server echoes p1 as deleted, and sends p2 in a version older than the local edit.
    Map echo = pin("p1", "Tower", new Date(1400000200000L)).getJsonSyncData();
    echo.put("is_deleted", true);
    assertEquals(1, adapter.update(echo));
    // The server copy of p2 is 400000 ms older than the local edit, so nothing is written and the
    // local name stays.
    assertEquals(0, adapter.update(pin("p2", "Server name", new Date(1400000500000L)).getJsonSyncData()));
    // A pin the device has never seen is created.
    assertEquals(1, adapter.update(pin("p3", "Cafe", new Date(1400000300000L)).getJsonSyncData()));

    assertTrue(db.getPin("p1").isDeleted());
    assertEquals(new Date(1400000200000L), db.getPin("p1").getUpdatedAt());
    assertEquals("Old name", db.getPin("p2").getName());
    assertEquals("Cafe", db.getPin("p3").getName());
    // p1 was settled by its echo and p3 came from the server, so only p2's local change is still
    // pending.
    List<UserPoi> stillPending = db.getPoisNeedingSync();
    assertEquals(1, stillPending.size());
    assertEquals("p2", stillPending.get(0).getId());
  }
}
