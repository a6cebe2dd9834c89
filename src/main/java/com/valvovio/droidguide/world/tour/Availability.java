/*
 * Carries a product's availability between booking screens as the "currentAvailability" Intent
 * extra. It holds the list of dated offers, the first and last available dates as strings, a time,
 * a band URL and the list of travelers.
 */
package com.valvovio.droidguide.world.tour;

import java.io.Serializable;
import java.util.List;

public class Availability implements Serializable {
  private List<AvailableDate> availability;
  private String bandUrl;
  private String firstAvailableDate;
  private String lastAvailableDate;
  private String productCode;
  private String time;
  private List<Traveler> travelers;

  /**
   * Leaves every field null, so the list fields must be set before they are used.
   */
  public Availability() {

  }

  public Availability(List<AvailableDate> availability, String bandUrl, String firstAvailableDate,
      String lastAvailableDate, String productCode, String time, List<Traveler> travelers) {
    this.availability = availability;
    this.bandUrl = bandUrl;
    this.firstAvailableDate = firstAvailableDate;
    this.lastAvailableDate = lastAvailableDate;
    this.productCode = productCode;
    this.time = time;
    this.travelers = travelers;
  }

  /**
   * Appends to the current list rather than replacing it. The list must already be non-null, so
   * after the no-arg constructor you must call setAvailability first.
   */
  public void addAvailability(List<AvailableDate> availability) {
    this.availability.addAll(availability);
  }

  public List<AvailableDate> getAvailability() {
    return availability;
  }

  public String getBandUrl() {
    return bandUrl;
  }

  public String getFirstAvailableDate() {
    return firstAvailableDate;
  }

  public String getLastAvailableDate() {
    return lastAvailableDate;
  }

  public String getProductCode() {
    return productCode;
  }

  public String getTime() {
    return time;
  }

  public List<Traveler> getTravelers() {
    return travelers;
  }

  public void setAvailability(List<AvailableDate> availability) {
    this.availability = availability;
  }

  public void setBandUrl(String bandUrl) {
    this.bandUrl = bandUrl;
  }

  public void setFirstAvailableDate(String firstAvailableDate) {
    this.firstAvailableDate = firstAvailableDate;
  }

  public void setLastAvailableDate(String lastAvailableDate) {
    this.lastAvailableDate = lastAvailableDate;
  }

  public void setProductCode(String productCode) {
    this.productCode = productCode;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public void setTravelers(List<Traveler> travelers) {
    this.travelers = travelers;
  }
}
