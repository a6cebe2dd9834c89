/*
 * Serializable holder for one bookable product, passed between the booking screens as an intent
 * extra. It carries the tour and guide names, the grade code and departure time, currency, age
 * bands and booking questions. The screens read it and sometimes update it, as the time-slot
 * screen does with the grade code.
 */
package com.valvovio.droidguide.world.tour;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable{
  private int adultGroupId;
  private List<AgeBand> ageBands;
  private List<BookingQuestion> bookingQuestions;
  private String gradeCode;
  private String gradeDepartureTime;
  private String guide;
  private String serviceCurrency;
  private String shortTitle;
  private String tour;
  private String tourCode;

  public Product() {
  }

  /**
   * Fills the catalogue fields only; adultGroupId stays 0 and guide, serviceCurrency and tour stay
   * null until their setters run.
   */
  public Product(List<AgeBand> ageBands, String gradeCode, String gradeDepartureTime, String shortTitle, String tourCode, List<BookingQuestion> bookingQuestions) {
    this.ageBands = ageBands;
    this.gradeCode = gradeCode;
    this.gradeDepartureTime = gradeDepartureTime;
    this.shortTitle = shortTitle;
    this.tourCode = tourCode;
    this.bookingQuestions = bookingQuestions;
  }

  public int getAdultGroupId() {
    return adultGroupId;
  }

  public List<AgeBand> getAgeBands() {
    return ageBands;
  }

  /**
   * The payment screen calls isEmpty on this list to pick the next screen, so it must be non-null
   * by then.
   */
  public List<BookingQuestion> getBookingQuestions() {
    return bookingQuestions;
  }

  public String getGradeCode() {
    return gradeCode;
  }

  public String getGradeDepartureTime() {
    return gradeDepartureTime;
  }

  public String getGuide() {
    return guide;
  }

  public String getServiceCurrency() {
    return serviceCurrency;
  }

  public String getShortTitle() {
    return shortTitle;
  }

  public String getTour() {
    return tour;
  }

  /**
   * Used by the date loader on the time-slot screen together with the service currency and age
   * bands.
   */
  public String getTourCode() {
    return tourCode;
  }

  public void setAdultGroupId(int adultGroupId) {
    this.adultGroupId = adultGroupId;
  }

  public void setAgeBands(List<AgeBand> ageBands) {
    this.ageBands = ageBands;
  }

  public void setBookingQuestions(List<BookingQuestion> bookingQuestions) {
    this.bookingQuestions = bookingQuestions;
  }

  public void setGradeCode(String gradeCode) {
    this.gradeCode = gradeCode;
  }

  public void setGradeDepartureTime(String gradeDepartureTime) {
    this.gradeDepartureTime = gradeDepartureTime;
  }

  public void setGuide(String guide) {
    this.guide = guide;
  }

  public void setServiceCurrency(String serviceCurrency) {
    this.serviceCurrency = serviceCurrency;
  }

  public void setShortTitle(String shortTitle) {
    this.shortTitle = shortTitle;
  }

  public void setTour(String tour) {
    this.tour = tour;
  }

  public void setTourCode(String tourCode) {
    this.tourCode = tourCode;
  }


}
