package com.valvovio.droidguide.world.userpoi;

import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.sync.SyncAdapter;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

/**
 * Syncs the user's map pins (type "userpois"): sends every pin that changed locally, deletions
 * included, and stores the pins the server sends back.
 */
public class UserPoisSyncAdapter extends SyncAdapter<UserPoi> {
  private final UserDatabase userDatabase = UserDatabase.get();

  @Override
  public String getType() {
    return "userpois";
  }

  @Override
  public Collection<UserPoi> getSyncablesNeedingSync() {
    return userDatabase.getPoisNeedingSync();
  }

  /**
   * Upserts the server's pin and clears its needs_sync flag. A local pin that was changed after
   * the server's copy and is still waiting to be sent is kept as it is, so an edit made during
   * the sync goes out with the next one; that case counts as no change.
   */
  @Override
  public int update(Map thingMap) throws ParseException {
    String id = getId(thingMap);
    UserPoi pin = userDatabase.getPin(id);
    // A pin the server sends for the first time is created here.
    if (pin == null) {
      pin = new UserPoi();
    } else if (pin.needsSync() && pin.getUpdatedAt() != null
        && pin.getUpdatedAt().after(SynchronizeService.getTimeFromMap(thingMap, "updated_at"))) {
      // Only a strictly later local time keeps the local pin. With equal times the server copy
      // wins and the flag is cleared.
      return 0;
    }
    // Fills the existing object, so a creation time the server leaves out is kept.
    pin.updateFromJsonSyncData(thingMap);
    userDatabase.savePin(pin, false);
    return 1;
  }
}
