package com.valvovio.droidguide.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.io.BaseEncoding;
import com.valvovio.droidguide.world.App;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * This installation of the app as the server knows it: an id, sent with events and booking
 * labels, and a secret key that goes with the id for an anonymous login. Both are made on first
 * use and kept in the app's preferences, so they stay the same until the app's data is cleared.
 */
public class Device {
  private static final String PREFERENCES = "device";
  private static final String ID = "id";
  private static final String KEY = "key";
  private static final int KEY_BYTES = 32;

  private static Device singleton;

  private final String id;
  private final String key;

  private Device(String id, String key) {
    this.id = id;
    this.key = key;
  }

  /**
   * Synchronized so two threads on a first launch cannot make two different ids.
   */
  public static synchronized Device get() {
    // The first call reads the preferences from disk on the calling thread; later calls return the
    // cached values.
    if (singleton == null) {
      SharedPreferences preferences =
          App.get().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      String id = preferences.getString(ID, null);
      String key = preferences.getString(KEY, null);
      // Each missing value is made on its own, so a stored id is kept when only the key is
      // missing.
      if (id == null || key == null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (id == null) {
          id = UUID.randomUUID().toString();
          editor.putString(ID, id);
        }
        if (key == null) {
          key = newKey();
          editor.putString(KEY, key);
        }
        // Written at once, so the id survives the process being killed right after.
        editor.commit();
      }
      singleton = new Device(id, key);
    }
    return singleton;
  }

  private static String newKey() {
    byte[] bytes = new byte[KEY_BYTES];
    // SecureRandom because the key is the secret for the anonymous login.
    new SecureRandom().nextBytes(bytes);
    // 32 bytes give 64 lowercase hex digits.
    return BaseEncoding.base16().lowerCase().encode(bytes);
  }

  /** The id of this installation, a UUID string. */
  public String getId() {
    return id;
  }

  /** The secret that proves this installation owns its id, 64 hex digits. */
  public String getKey() {
    return key;
  }
}
