package com.valvovio.droidguide.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.notifications.GcmIntentService;
import com.valvovio.droidguide.world.sync.SyncAdapter;
import com.valvovio.droidguide.world.sync.Synchronizable;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Registers this installation with the server (sync type "devices"), so the server can tie the
 * device's anonymous id and key, and its push registration, to the signed-in user.
 *
 * <p>Item sent: {@code {id, key, platform:"Android", app, version, os_version, model,
 * push_token}} (push_token null until GCM gave one). It is sent when any of these, or the
 * signed-in user, changed since the server last echoed the device back; the echo (an item whose
 * id is this device's and whose key, push_token and version match) records the device as synced.
 */
public class DeviceSyncAdapter extends SyncAdapter<DeviceSyncAdapter.DeviceRegistration> {
  private static final String PREFERENCES = "device_sync";
  private static final String SYNCED_SIGNATURE = "synced_signature";

  @Override
  public String getType() {
    return "devices";
  }

  @Override
  public Collection<DeviceRegistration> getSyncablesNeedingSync() {
    List<DeviceRegistration> result = Lists.newArrayList();
    DeviceRegistration current = DeviceRegistration.current();
    // Nothing is stored before the first echo, so the first call always sends the device. Because
    // the signature includes the user, signing in or out sends it again.
    if (!current.getSignature().equals(getPreferences().getString(SYNCED_SIGNATURE, null))) {
      result.add(current);
    }
    return result;
  }

  /**
   * Only the echo of this device is taken: when it matches the current registration, the device
   * counts as synced. Nothing local changes, so the result is always 0.
   */
  @Override
  public int update(Map thingMap) throws ParseException {
    DeviceRegistration current = DeviceRegistration.current();
    // Only this device's item counts; items with other ids change nothing.
    if (!current.id.equals(getId(thingMap))) {
      return 0;
    }
    DeviceRegistration echoed = new DeviceRegistration();
    echoed.updateFromJsonSyncData(thingMap);
    // An echo of an older registration leaves the stored signature as it is, so the device is sent
    // again on the next sync.
    if (current.matches(echoed)) {
      // The current signature is stored, user included. The echo carries no user, so the user is
      // not compared.
      getPreferences().edit().putString(SYNCED_SIGNATURE, current.getSignature()).commit();
    }
    return 0;
  }

  private static SharedPreferences getPreferences() {
    return App.get().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * What the server knows about this installation.
   */
  public static class DeviceRegistration implements Synchronizable {
    private String id;
    private String key;
    @Nullable private String pushToken;
    @Nullable private String version;
    @Nullable private String userId;

    static DeviceRegistration current() {
      Device device = Device.get();
      DeviceRegistration registration = new DeviceRegistration();
      registration.id = device.getId();
      registration.key = device.getKey();
      registration.pushToken = GcmIntentService.getRegistrationId();
      registration.version = Analytics.getPackageVersion();
      registration.userId = Authenticator.get().getUserId();
      return registration;
    }

    boolean matches(DeviceRegistration other) {
      return id.equals(other.id)
          && Objects.equal(key, other.key)
          && Objects.equal(Strings.emptyToNull(pushToken), Strings.emptyToNull(other.pushToken))
          && Objects.equal(Strings.emptyToNull(version), Strings.emptyToNull(other.version));
    }

    /**
     * Changes whenever something the server should learn changes, the signed-in user included.
     */
    String getSignature() {
      // With no push token and no user this reads "id|key||version|".
      return id + "|" + key + "|" + Strings.nullToEmpty(pushToken) + "|"
          + Strings.nullToEmpty(version) + "|" + Strings.nullToEmpty(userId);
    }

    @Override
    public Map getJsonSyncData() {
      // version and push_token may be null and are sent as null.
      Map map = Maps.newHashMap();
      map.put(ID, id);
      map.put("key", key);
      map.put("platform", "Android");
      map.put("app", App.get().getPackageName());
      map.put("version", version);
      map.put("os_version", Build.VERSION.RELEASE);
      map.put("model", Build.MODEL);
      map.put("push_token", pushToken);
      return map;
    }

    @Override
    public void updateFromJsonSyncData(Map json) throws RuntimeException, ParseException {
      // update has already checked that the id matches this device.
      id = json.get(ID).toString();
      key = asString(json.get("key"));
      pushToken = asString(json.get("push_token"));
      version = asString(json.get("version"));
    }

    @Nullable
    private static String asString(@Nullable Object o) {
      return o == null ? null : o.toString();
    }
  }
}
