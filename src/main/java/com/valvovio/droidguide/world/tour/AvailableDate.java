package com.valvovio.droidguide.world.tour;

import java.io.Serializable;
import java.util.Date;

/**
 * Describes one date offer for a product: whether it can be booked, the booking date, the price in
 * raw and display form with its currency, a grade code, a sort position, and a reason when it is
 * not available.
 */
public class AvailableDate implements Serializable {
  /**
   * This is a Boolean object rather than a primitive, so it can be null when no value was set, and
   * callers must handle null before unboxing.
   */
  private Boolean available;
  private Date bookingDate;
  private String currencyCode;
  private String gradeCode;
  /**
   * The price is kept as text. retailPriceFormatted holds the display form, so no number
   * formatting is done here.
   */
  private String retailPrice;
  private String retailPriceFormatted;
  /**
   * This is a plain int, so it defaults to 0 when no value was set.
   */
  private int sortOrder;
  private String unavailableReason;

  public AvailableDate() {
  }

  public AvailableDate(Boolean available, Date bookingDate, String currencyCode, String gradeCode,
      String retailPrice, String retailPriceFormatted, int sortOrder,
      String unavailableReason) {
    this.available = available;
    this.bookingDate = bookingDate;
    this.currencyCode = currencyCode;
    this.gradeCode = gradeCode;
    this.retailPrice = retailPrice;
    this.retailPriceFormatted = retailPriceFormatted;
    this.sortOrder = sortOrder;
    this.unavailableReason = unavailableReason;
  }

  public Boolean getAvailable() {
    return available;
  }

  public Date getBookingDate() {
    return bookingDate;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public String getGradeCode() {
    return gradeCode;
  }

  public String getRetailPrice() {
    return retailPrice;
  }

  public String getRetailPriceFormatted() {
    return retailPriceFormatted;
  }

  public int getSortOrder() {
    return sortOrder;
  }

  public String getUnavailableReason() {
    return unavailableReason;
  }

  public void setAvailable(Boolean available) {
    this.available = available;
  }

  public void setBookingDate(Date bookingDate) {
    this.bookingDate = bookingDate;
  }

  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  public void setGradeCode(String gradeCode) {
    this.gradeCode = gradeCode;
  }

  public void setRetailPrice(String retailPrice) {
    this.retailPrice = retailPrice;
  }

  public void setRetailPriceFormatted(String retailPriceFormatted) {
    this.retailPriceFormatted = retailPriceFormatted;
  }

  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }

  public void setUnavailableReason(String unavailableReason) {
    this.unavailableReason = unavailableReason;
  }
}
