/*
 * Maps each profile privacy choice to three forms: an integer id, a display label read from string
 * resources, and the fixed name sent to and from the server. Each lookup scans the constants in
 * declaration order. getById falls back to a default instead of returning null, and
 * getByServerName also maps the server value FriendsOnly to PRIVATE.
 */
package com.valvovio.droidguide.world.account;

import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum ProfilePrivacyOption {
  PUBLIC(1, R.string.profile_privacy_public, "Public"), PRIVATE(2, R.string.profile_privacy_private,
      "Private");

  private final int id;
  private final int name;
  private final String serverName;

  ProfilePrivacyOption(int id, int name, String serverName) {
    this.id = id;
    this.name = name;
    this.serverName = serverName;
  }

  @Deprecated
  @Nonnull
  public static ProfilePrivacyOption getById(int id) {
    for (ProfilePrivacyOption option : values()) {
      if (option.id == id) {
        return option;
      }
    }
    // An id that matches no constant falls back to PUBLIC, which is how the @Nonnull promise is
    // kept.
    return PUBLIC;
  }

  @Nullable
  public static ProfilePrivacyOption getByName(String name) {
    for (ProfilePrivacyOption option : values()) {
      // The match is against the localized label, so the result depends on the device language; a
      // null argument matches nothing and returns null.
      if (option.getName().equals(name)) {
        return option;
      }
    }
    return null;
  }


  @Nullable
  public static ProfilePrivacyOption getByServerName(String name) {
    if ("FriendsOnly".equals(name)) { // also reflect FriendsOnly
      return PRIVATE;
    }
    for (ProfilePrivacyOption option : values()) {
      if (option.getServerName().equals(name)) {
        return option;
      }
    }
    return null;
  }

  public static List<String> getNames() {
    List<String> list = Lists.newArrayListWithCapacity(values().length);
    for (ProfilePrivacyOption option : values()) {
      list.add(option.getName());
    }
    return list;
  }

  /**
   * The label is read from resources on each call rather than cached, so it follows the current
   * locale.
   */
  public String getName() {
    return App.get().getString(name);
  }

  public String getServerName() {
    return serverName;
  }

}
