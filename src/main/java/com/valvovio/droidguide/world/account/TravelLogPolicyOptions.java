/*
 * Maps travel log visibility policies between a numeric id, a localized name from string
 * resources, and a fixed server name. Lookup by id always returns an option, defaulting to PUBLIC,
 * whereas lookups by name and server name return null on no match.
 */
package com.valvovio.droidguide.world.account;

import android.content.Context;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum TravelLogPolicyOptions {
  PUBLIC(1, R.string.publiclyVisibleTravelLog, "Public"),
  FRIENDS_ONLY(2, R.string.visibleToMyFriends, "FriendsOnly"),
  ;

  private final int travelLogPolicyId;
  private final int travelLogPolicyNameInRes;
  private final String travelLogPolicyServerName;

  private TravelLogPolicyOptions(int travelLogPolicyId, int travelLogPolicyNameInRes, String travelLogPolicyServerName) {
    this.travelLogPolicyId = travelLogPolicyId;
    this.travelLogPolicyNameInRes = travelLogPolicyNameInRes;
    this.travelLogPolicyServerName = travelLogPolicyServerName;
  }

  public static String[] getTravelLogPolicyNames(Context context) {
    // Names come out in declaration order, so index 0 is PUBLIC and index 1 is FRIENDS_ONLY.
    String[] result = new String[TravelLogPolicyOptions.values().length];
    for (int i = 0; i < TravelLogPolicyOptions.values().length; i++) {
      result[i] = TravelLogPolicyOptions.values()[i].getTravelLogPolicyNameFromRes(context);
    }
    return result;
  }
  
  /**
   * Any id without a match, for example 0 or 3, falls back to PUBLIC rather than null.
   */
  @Nonnull
  public static TravelLogPolicyOptions getTravelLogPolicyOptionById(int travelLogPolicyId) {
    for (TravelLogPolicyOptions option: values()) {
      if (travelLogPolicyId == option.getTravelLogPolicyId()) {
        return option;
      }
    }
    return PUBLIC;
  }
  
  /**
   * Resolves each option's text through the context, so policyName must use the current locale's
   * wording; null or empty input returns null.
   */
  @Nullable
  public static TravelLogPolicyOptions getTravelLogPolicyOptionByName(Context context, String policyName) {
    for (TravelLogPolicyOptions option: values()) {
      String optionName = option.getTravelLogPolicyNameFromRes(context);
      if (!Strings.isNullOrEmpty(policyName) && policyName.equals(optionName)) {
        return option;
      }
    }
    return null;
  }

  /**
   * Case-sensitive: "FriendsOnly" matches, "friendsonly" returns null.
   */
  @Nullable
  public static TravelLogPolicyOptions getTravelLogPolicyOptionByServerName(String policyServerName) {
    for (TravelLogPolicyOptions option: values()) {
      String optionServerName = option.getTravelLogPolicyServerName();
      if (!Strings.isNullOrEmpty(policyServerName) && policyServerName.equals(optionServerName)) {
        return option;
      }
    }
    return null;
  }

  public int getTravelLogPolicyId() {
    return travelLogPolicyId;
  }

  /**
   * Looks up the resource text on each call, so the result follows the device language.
   */
  public String getTravelLogPolicyNameFromRes(Context context) {
    return context.getString(getTravelLogPolicyNameInRes());
  }

  public int getTravelLogPolicyNameInRes() {
    return travelLogPolicyNameInRes;
  }

  public String getTravelLogPolicyServerName() {
    return travelLogPolicyServerName;
  }
}
