/*
 * Lists length units with their size in meters and a short label. Distance multiplies its amount
 * by this size, so 2 MI gives 3218.688 m.
 */
package com.valvovio.droidguide.world.map;

enum Unit {
  FT(0.3048f, "ft"), M(1f, "m"), KM(1000f, "km"), MI(1609.344f, "mi");

  private final float valueInMeters;
  private final String representation;

  Unit(float valueInMeters, String representation) {
    this.valueInMeters = valueInMeters;
    this.representation = representation;
  }

  public String getRepresentation() {
    return representation;
  }

  public float getValueInMeters() {
    return valueInMeters;
  }
}
