package com.valvovio.droidguide.world.sync;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Sync logic for one entity type, keyed by getType in both request and response.
 */
public abstract class SyncAdapter<T extends Synchronizable> {
  public abstract String getType();

  @Nonnull
  protected String getId(Map thingMap) {
    // Throws NullPointerException if the map has no "id" entry.
    return thingMap.get(Synchronizable.ID).toString();
  }

  public abstract Collection<T> getSyncablesNeedingSync();

  /**
   * Returns how many local changes the server item caused; the total decides whether the sync
   * reports changes.
   */
  public abstract int update(Map thingMap) throws ParseException;

  // This allows the adaptor to do some work when the syncer has finished updating.
  @SuppressWarnings("WeakerAccess")
  public void onSyncEnd() {
  }
}
