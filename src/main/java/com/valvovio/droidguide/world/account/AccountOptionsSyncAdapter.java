/*
 * Connects the account options object to the sync framework under the "users" type. It always
 * offers the one shared AccountOptionsData for sync and applies each incoming user map to it, then
 * saves its preference-backed data.
 */
package com.valvovio.droidguide.world.account;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.sync.SyncAdapter;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AccountOptionsSyncAdapter extends SyncAdapter<AccountOptionsData> {
  @Override public Collection<AccountOptionsData> getSyncablesNeedingSync() {
    List<AccountOptionsData> result = Lists.newArrayList();
    result.add(AccountOptionsData.getInstance());
    return result;
  }
  @Override public String getType() {
    return "users";
  }

  @Override public int update(Map thingMap) throws ParseException {
    AccountOptionsData accountOptionsData = AccountOptionsData.getInstance();
    accountOptionsData.updateFromJsonSyncData(thingMap);
    // Saving after the update writes the suggestions and invitation code to preferences, since
    // updateFromJsonSyncData does not do so itself.
    accountOptionsData.saveAllData();
    return 0;
  }
}
