package com.valvovio.droidguide.world.tour;

import java.io.Serializable;

/**
 * The booker's contact details, entered in PersonalDetailsActivity and passed on to the payment
 * and confirmation screens as the "personalDetails" extra.
 */
public class PersonalDetails implements Serializable {
  /**
   * Final and set only by the constructor, so the details cannot change once the next button has
   * built them. PersonalDetailsActivity passes them in already trimmed.
   */
  private final String firstName;
  private final String lastName;
  private final String email;
  private final String mobileNumber;

  public PersonalDetails(String firstName, String lastName, String email, String mobileNumber) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.mobileNumber = mobileNumber;
  }

  public String getEmail() {
    return email;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getMobileNumber() {
    return mobileNumber;
  }
}
