/*
 * TransactionType lists the kinds of bookable or paid transactions. Each constant carries a
 * content-type label, a conversion percentage, a revenue share percentage, a default value in
 * euros, and a purchase flag. fromUrl sorts a link into a type by a custom scheme prefix or by its
 * host. The trackEvent overloads turn a value into an estimated euro margin and always send an
 * AppsFlyer purchase event. Only purchase types also log to Facebook app events and record a local
 * UserEvent.
 */
package com.valvovio.droidguide.world.location;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.App;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public enum  TransactionType {
  Ad("ad", 100, 100, 0.001),
  Pro("pro", 100, 33, 7, true),
  Booking("Booking", 1.8, 8),
  BookATable("BookATable", 2, 100, 2),
  Hungryhub("HungryHub", 2, 100, 2),
  TicketBar("Ticketbar", 2, 10),
  Viator("Viator", 1, 12),
  GYG("GYG", 1, 12),
  BeMyGuest("BeMyGuest", 1, 12),
  WithLocals("WithLocals", 100, 100, 5),
  Unknown("", 0, 0);

  private final double value;  // in Euro.
  private final double conversion;  // Percentage of value on which transaction is finished.
  private final double share; // Percentage how much of that transaction is earned by us.
  private final boolean purchase;  // Whether this is a purchase to Facebook.
  private final String contentType;


  /**
   * The three-argument form defaults value to 0 and purchase to false; the four-argument form
   * defaults only purchase.
   */
  TransactionType(String contentType,
                  double conversion, double share) {
    this(contentType, conversion, share, 0);
  }

  TransactionType(String contentType,
                  double conversion, double share, double value) {
    this(contentType, conversion, share, value, false);
  }

  TransactionType(String contentType,
                  double conversion, double share, double value, boolean purchase) {
    this.contentType = contentType;
    this.conversion = conversion;
    this.share = share;
    this.value = value;
    this.purchase = purchase;
  }

  /**
   * The first matching rule wins, and matching runs on the lowercased URL so host checks ignore
   * case. Null, empty, unparseable or unrecognized URLs give Unknown.
   */
  public static TransactionType fromUrl(String url) {
    final TransactionType type;
    if (Strings.isNullOrEmpty(url)) {
      type = TransactionType.Unknown;
    } else {
      final String lower = url.toLowerCase(Locale.US);

      String host = getUrlHost(lower);
      // This scheme is checked before the host test, so these links match even when no host can be
      // parsed from them.
      if (lower.startsWith("quoterequest://withlocals/")) {
        type = TransactionType.WithLocals;
      } else if (Strings.isNullOrEmpty(host)) {
        type = TransactionType.Unknown;
      } else if (host.contains("booking.com")) {
        type = TransactionType.Booking;
      } else if (host.contains("bookatable")) {
        type = TransactionType.BookATable;
      } else if (host.endsWith("hungryhub.com")) {
        type = TransactionType.Hungryhub;
      } else if (host.endsWith("ticketbar.eu")) {
        type = TransactionType.TicketBar;
      } else if (host.endsWith("viator.com")) {
        type = TransactionType.Viator;
      } else if (host.endsWith("getyourguide.com")) {
        type = TransactionType.GYG;
      } else if (host.contains("bemyguest.com.sg")) {
        type = TransactionType.BeMyGuest;
      } else {
        type = TransactionType.Unknown;
      }
    }
    return type;
  }

  /**
   * Returns null when URL parsing fails, and fromUrl treats that null as Unknown.
   */
  private static String getUrlHost(String lowerCaseUrl) {
    String host = null;
    try {
      URL url = new URL(lowerCaseUrl);
      host = url.getHost();
    } catch (MalformedURLException e) {
      // Does nothing, caller handles null
    }
    return host;
  }

  public double getEstimatedMargin(double value) {
    // Both factors are percentages, hence the division by 10000. Example: conversion 1.8, share 8
    // and value 150 give 1.8*150*8/10000 = 0.216; Pro's own value gives 100*7*33/10000 = 2.31.
    return conversion * value * share / 10000.0;
  }

  public void trackEvent(@Nullable GuideTrackedFragmentActivity activity) {
    // Uses the constant's fixed value, so types whose value defaults to 0 report a margin of 0
    // here.
    double margin = getEstimatedMargin(value);
    LocationSnippet loc = activity == null ? null : activity.getLocation();
    // The content id is empty, and the location id comes from the activity's current location when
    // there is one.
    trackEvent("", margin, loc != null ? loc.getId() : null);
  }

  public void trackEvent(@Nonnull Place place) {
    // A positive fixed value wins; otherwise the place's own price is used as the base.
    double priceValue = value > 0 ? value : place.getPriceValue();
    double margin = getEstimatedMargin(priceValue);
    trackEvent(place.getId(), margin, place.getParentId());
  }

  public void trackEvent(String contentId, double estimatedMarginEuro, String locationId) {
    Map<String, Object> eventValues = Maps.newHashMap();
    eventValues.put("af_content_id", contentId);
    eventValues.put("af_content_type", contentType);
    eventValues.put("af_revenue", estimatedMarginEuro);
    eventValues.put("af_currency", "EUR");
    // This event is sent for every type, including Unknown, whose zero conversion gives 0 revenue.
    AppsFlyerLib.trackEvent(App.get(), "af_purchase",
        eventValues);

    // Of the constants shown, only Pro sets purchase to true.
    if (purchase) {
      Bundle params = new Bundle();
      params.putString("fb_content_id", contentId);
      params.putString("fb_content_type", contentType);
      AppEventsLogger logger = AppEventsLogger.newLogger(App.get());
      logger.logPurchase(BigDecimal.valueOf(estimatedMarginEuro),
          Currency.getInstance("EUR"), params);

      // The Facebook purchase has already been logged when this runs, so a JSONException here only
      // skips the local UserEvent and logs the error.
      JSONObject json = new JSONObject();
      try {
        json.put("id", contentId);
        json.put("type", contentType);
        json.put("margin", estimatedMarginEuro);
        UserEvent.addUserEvent("Transaction", "Completed", locationId, json);
      } catch (JSONException e) {
        Log.e("Valvovio", "Failed to track transaction", e);
      }
    }
  }
}
