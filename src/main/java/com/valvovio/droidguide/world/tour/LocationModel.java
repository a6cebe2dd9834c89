/*
 * Pairs a location code with a display name; equality and hashing use only the code, and toString
 * gives the name.
 */
package com.valvovio.droidguide.world.tour;

import com.google.common.base.Preconditions;

public class LocationModel {
  private final String code;
  private final String name;

  public LocationModel(String code, String name) {
    Preconditions.checkNotNull(code);
    this.code = code;
    Preconditions.checkNotNull(name);
    this.name = name;
  }

  /**
   * A bare String also matches when it equals the code, so new LocationModel("X", "Y").equals("X")
   * is true.
   */
  public boolean equals(Object other) {
    if (other == null) return false;
    String otherLoc;
    if (other instanceof String) {
      otherLoc = (String)other;
    }
    else if (other instanceof LocationModel) {
      otherLoc = ((LocationModel)other).code;
    }
    else {
      return false;
    }
    return code.equals(otherLoc);
  }

  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  public int hashCode() {
    return code.hashCode();
  }

  public String toString() {
    return name;
  }
}
