/*
 * Pairs a whole-number amount with a Unit and converts it to a label, to meters (amount times the
 * unit's meters) and, through the owning Scale's map bounds, to on-screen pixels.
 */
package com.valvovio.droidguide.world.map;

class Distance {
  final Scale scale;
  private final int value;
  private final Unit unit;

  public Distance(Scale scale, int value, Unit unit) {
    this.scale = scale;
    this.value = value;
    this.unit = unit;
  }

  public String getRepresentation() {
    return value + " " + unit.getRepresentation();
  }

  public float getValueInMeters() {
    return value * unit.getValueInMeters();
  }

  public float getValueInPixels() {
    return (float) scale.bounds.pixelsForMeters(getValueInMeters());
  }
}
