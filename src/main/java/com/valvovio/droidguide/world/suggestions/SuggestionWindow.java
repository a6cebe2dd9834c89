/*
 * Immutable holder for a time window given by minimum and maximum hours, the POI types it applies
 * to, a label and an image. getPoiTypes returns the stored array itself, so callers share it with
 * this object.
 */
package com.valvovio.droidguide.world.suggestions;

class SuggestionWindow {
  private final double minHour;
  private final double maxHour;
  private final String[] poiTypes;
  private final String label;
  private final String image;
  
  public SuggestionWindow(double minHour, double maxHour, String[] poiTypes, String label,
      String image) {
    this.minHour = minHour;
    this.maxHour = maxHour;
    this.poiTypes = poiTypes;
    this.label = label;
    this.image = image;
  }

  public String getImage() {
    return image;
  }

  public String getLabel() {
    return label;
  }

  public double getMaxHour() {
    return maxHour;
  }

  public double getMinHour() {
    return minHour;
  }

  public String[] getPoiTypes() {
    return poiTypes;
  }
}
