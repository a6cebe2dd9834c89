package com.valvovio.droidguide.world.tour;

import java.io.Serializable;

/**
 * One traveler of a tour booking beside the lead traveler: the age band it belongs to and the
 * names sent with the booking.
 */
public class Traveler implements Serializable {
  /**
   * The band and the description are fixed when the traveler is made; only the names can be set
   * later.
   */
  private final int bandId;
  private String firstName;
  private String lastName;
  private final String description;

  public Traveler(int bandId, String firstName, String lastName, String description) {
    this.bandId = bandId;
    this.firstName = firstName;
    this.lastName = lastName;
    this.description = description;
  }

  public int getBandId() {
    return bandId;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String toString() {
    // Prints the description, not the names, so anything that shows a traveler as text shows the
    // band description.
    return description;
  }
}
