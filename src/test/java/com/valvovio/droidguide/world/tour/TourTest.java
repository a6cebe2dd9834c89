/*
 * Checks Tour objects parsed from JSON text with Tour.valueOf. It covers how the price string
 * follows the currency set on AccountOptionsData. It also covers how the website, quote-request
 * and quote URLs are formed from a tour's id and url.
 */
package com.valvovio.droidguide.world.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvovio.droidguide.world.account.AccountOptionsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
  /**
   * The JSON is built by concatenation, so prices is spliced in as extra fields: it must be empty
   * or start with a comma.
   */
  private static Tour tour(String id, String url, String prices) {
    return Tour.valueOf("{\"id\": \"" + id + "\", \"name\": \"Walk\", \"intro\": \"{}\","
        + " \"score\": 5, \"duration_in_days\": 0.5, \"url\": \"" + url + "\"" + prices + "}");
  }

  @Test
  public void priceIsShownInTheUsersCurrencyWhenTheTourHasIt() {
    Tour tour = tour("TR__1", "http://tours.example/1", ", \"price_usd\": 27, \"price_eur\": 25");

    // The expected text changes with each setCurrency call: USD gives the price_usd value 27, and
    // EUR gives the price_eur value 25.
    AccountOptionsData.getInstance().setCurrency("USD");
    assertEquals("$27.00", tour.getPriceString(false));

    AccountOptionsData.getInstance().setCurrency("EUR");
    // With true the exact format is not pinned down; only the amount and the euro sign are
    // checked.
    assertTrue(tour.getPriceString(true).contains("25"));
    assertTrue(tour.getPriceString(true).contains("€"));
  }

  @Test
  public void partnerLinksCarryThePartnerAndTheRequest() {
    Tour gyg = tour("GYG__7", "https://www.getyourguide.com/t-7/", "");
    // A url without a partner_id gets GYG_PARTNER_ID appended as a query parameter.
    assertEquals("https://www.getyourguide.com/t-7/?partner_id=" + Tour.GYG_PARTNER_ID,
        gyg.getWebsiteUrl());
    // A url that already carries a partner_id comes back unchanged.
    Tour own = tour("GYG__8", "https://www.getyourguide.com/t-8/?partner_id=X", "");
    assertEquals("https://www.getyourguide.com/t-8/?partner_id=X", own.getWebsiteUrl());

    Tour local = tour("WL__9", "https://www.withlocals.example/9", "");
    // The quote-request URL is built from the tour id, not from its url.
    assertEquals("quoterequest://withlocals/WL__9", local.getQuoteRequestUrl());
    Calendar date = new GregorianCalendar(2030, Calendar.MAY, 3);
    // The calendar day becomes a yyyy-MM-dd date parameter and the count becomes guests, both
    // appended to the tour's url.
    assertEquals("https://www.withlocals.example/9?date=2030-05-03&guests=4",
        WithLocalsRequestQuoteActivity.buildQuoteUrl(local, date, 4));
  }
}
