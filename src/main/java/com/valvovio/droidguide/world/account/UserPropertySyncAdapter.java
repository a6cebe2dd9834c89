/*
 * Connects user properties to the generic sync mechanism under the type name user_properties. It
 * supplies the locally changed properties for upload and merges each incoming record into the user
 * database. When a sync ends it reloads the account options so they reflect the merged values.
 */
package com.valvovio.droidguide.world.account;

import android.util.Log;

import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.sync.SyncAdapter;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

public class UserPropertySyncAdapter extends SyncAdapter<UserProperty> {
  UserDatabase userDatabase = UserDatabase.get();

  @Override
  public Collection<UserProperty> getSyncablesNeedingSync() {
    return userDatabase.getUserPropertiesNeedingSync();
  }

  @Override
  public String getType() {
    return "user_properties";
  }

  @Override
  public void onSyncEnd() {
    AccountOptionsData.getInstance().reload();
  }

  @Override
  public int update(Map thingMap) throws ParseException {
    Map m = thingMap;
    // A record without a name throws here. An existing property is updated in place; otherwise a
    // new one is created under that name before saving.
    String name = m.get("name").toString();
    UserProperty p = userDatabase.getUserProperty(name);
    if (p == null) {
      p = new UserProperty(name);
    }
    p.updateFromJsonSyncData(m);
    userDatabase.saveUserProperty(p);
    Log.d("Valvovio", "Got property: " + p.getName() + " = " + p.getValue());
    return 1;
  }

}
