/*
 * Holds card and billing-address strings for a booking as a Serializable bean, so it can travel in
 * Intent extras. Only the card fields can be set through the constructor; the address fields are
 * filled only through setters.
 */
package com.valvovio.droidguide.world.tour;

import com.google.common.base.Strings;

import java.io.Serializable;

public class PaymentDetails implements Serializable {
  private String nameOfCard, number, cvc, validUntil, cctype;
  private String address, city, state, country, zip;

  /**
   * Every field starts out null here.
   */
  public PaymentDetails() {
  }

  /**
   * Address, city, state, country and zip stay null until their setters are called.
   */
  public PaymentDetails(String nameOfCard, String number, String cvc, String validUntil, String cctype) {
    this.nameOfCard = nameOfCard;
    this.number = number;
    this.cvc = cvc;
    this.validUntil = validUntil;
    this.cctype = cctype;
  }

  public String getAddress() {
    return address;
  }

  public String getCctype() {
    return cctype;
  }

  public String getCity() {
    return city;
  }

  public String getCountry() {
    return country;
  }

  public String getCvc() {
    return cvc;
  }

  public String getNameOfCard() {
    return nameOfCard;
  }

  public String getNumber() {
    return number;
  }

  /**
   * Returns null if setState was never called, and an empty string after setState(null).
   */
  public String getState() {
    return state;
  }

  public String getValidUntil() {
    return validUntil;
  }

  public String getZip() {
    return zip;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setCctype(String cctype) {
    this.cctype = cctype;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setCvc(String cvc) {
    this.cvc = cvc;
  }

  public void setNameOfCard(String nameOfCard) {
    this.nameOfCard = nameOfCard;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  /**
   * Of all the setters, only state passes through Strings.nullToEmpty. Every other field is stored exactly
   * as given.
   */
  public void setState(String state) {
    this.state = Strings.nullToEmpty(state);
  }

  public void setValidUntil(String validUntil) {
    this.validUntil = validUntil;
  }

  public void setZip(String zip) {
    this.zip = zip;
  }
}
