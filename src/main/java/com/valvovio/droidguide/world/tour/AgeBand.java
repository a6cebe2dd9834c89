/*
 * Holds one traveler age band: its singular and plural labels, the inclusive age range shown as
 * "min - max", and a mutable head count that the booking screen changes in place. Being
 * Serializable lets instances travel in Intent extras or Bundles.
 */
package com.valvovio.droidguide.world.tour;

import java.io.Serializable;

public class AgeBand implements Serializable {
  private String description, pluralDescription;
  private int minAge, maxAge;
  /**
   * count is the number of travelers chosen for this band, while bandId identifies the band and is
   * copied into each Traveler it creates.
   */
  private int count, bandId;
  private boolean treatAsAdult;

  public AgeBand(String description, String pluralDescription, int minAge, int maxAge, int count,
      int bandId, boolean treatAsAdult) {
    this.description = description;
    this.pluralDescription = pluralDescription;
    this.minAge = minAge;
    this.maxAge = maxAge;
    this.count = count;
    this.bandId = bandId;
    this.treatAsAdult = treatAsAdult;
  }

  /**
   * Builds a Traveler for this band from the band id and the singular description, passing empty
   * strings for the two middle arguments.
   */
  public Traveler createNewTraveler() {
    return new Traveler(getBandId(), "", "", getDescription());
  }

  public int getBandId() {
    return bandId;
  }

  public int getCount() {
    return count;
  }

  public String getDescription() {
    return description;
  }

  public int getMaxAge() {
    return maxAge;
  }

  public int getMinAge() {
    return minAge;
  }

  public String getPluralDescription() {
    return pluralDescription;
  }

  public boolean isTreatAsAdult() {
    return treatAsAdult;
  }

  public void setBandId(int bandId) {
    this.bandId = bandId;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setMaxAge(int maxAge) {
    this.maxAge = maxAge;
  }

  public void setMinAge(int minAge) {
    this.minAge = minAge;
  }

  public void setPluralDescription(String pluralDescription) {
    this.pluralDescription = pluralDescription;
  }

  public void setTreatAsAdult(boolean treatAsAdult) {
    this.treatAsAdult = treatAsAdult;
  }
}
