/*
 * Sync adapter for city walks. It reports walks flagged needs_sync as the local changes to push.
 * It applies each incoming record onto the stored walk, or onto a new one with that id, and saves
 * it as synced.
 */
package com.valvovio.droidguide.world.citywalks;

import com.valvovio.droidguide.world.sync.SyncAdapter;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

public class CityWalkSyncAdapter extends SyncAdapter<CityWalk> {
  private final CityWalkService service = CityWalkService.get();

  @Override public Collection<CityWalk> getSyncablesNeedingSync() {
    return CityWalkService.get().getUnsynced();
  }

  @Override public String getType() {
    return "citywalks";
  }

  @Override public int update(Map things) throws ParseException {
    String id = getId(things);
    CityWalk cityWalk = service.getCityWalk(id);
    if (cityWalk == null) {
      cityWalk  = new CityWalk();
      cityWalk.setId(id);
    }
    // The walk is saved with needsSync false so that applying server data does not queue it to be
    // sent back; it always reports one row updated.
    cityWalk.updateFromJsonSyncData(things);
    service.saveCityWalk(cityWalk, false);
    return 1;
  }
}
