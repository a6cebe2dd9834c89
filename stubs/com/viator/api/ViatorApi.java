// Plain stand-in for the Viator booking API (https://viatorapi.viator.com/service/), a payment
// service that can't be had here. It runs inside the app: ViatorService hands it the request
// URL and JSON body instead of sending them over the network, so card details never leave the
// device. It answers a product with two age bands and one booking question, availability for
// every remaining day of the asked month priced by the group, and every booking as not paid.
package com.viator.api;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class ViatorApi {
  public static final String NOT_PAID =
      "Payment not taken: bookings are not available in this version of the app.";

  private static final double ADULT_PRICE = 30;
  private static final double CHILD_PRICE = 15;

  private ViatorApi() {
  }

  /** Answers GET service/product?code=&currencyCode=. */
  public static String get(String url) throws IOException {
    Uri uri = Uri.parse(url);
    if (!uri.getPath().endsWith("/product")) {
      throw new IOException("Not found: " + uri.getPath());
    }
    try {
      return product(uri.getQueryParameter("code")).toString();
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /** Answers POST service/booking/availability and service/booking/book. */
  public static String post(String url, String json) throws IOException {
    String path = Uri.parse(url).getPath();
    try {
      JSONObject request = new JSONObject(json);
      if (path.endsWith("/booking/availability")) {
        return availability(request).toString();
      } else if (path.endsWith("/booking/book")) {
        // The card details in the request are neither kept nor passed on.
        return new JSONObject().put("success", false).put("errorMessageText", NOT_PAID)
            .toString();
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    throw new IOException("Not found: " + path);
  }

  private static JSONObject product(String code) throws JSONException {
    JSONArray ageBands = new JSONArray()
        .put(ageBand(1, "Adult", "Adults", 18, 99, true))
        .put(ageBand(2, "Child", "Children", 4, 17, false));
    JSONArray questions = new JSONArray().put(new JSONObject()
        .put("questionId", 1).put("title", "Hotel pick-up").put("subTitle", "Name of your hotel")
        .put("message", "").put("required", true).put("sortOrder", 1));
    JSONObject data = new JSONObject().put("code", code).put("shortTitle", code)
        .put("ageBands", ageBands)
        .put("tourGrades", new JSONArray().put(new JSONObject().put("gradeDepartureTime", "09:00")))
        .put("bookingQuestions", questions);
    return new JSONObject().put("success", true).put("data", data);
  }

  private static JSONObject ageBand(int id, String description, String plural, int from, int to,
      boolean adult) throws JSONException {
    return new JSONObject().put("bandId", id).put("description", description)
        .put("pluralDescription", plural).put("ageFrom", from).put("ageTo", to)
        .put("treatAsAdult", adult);
  }

  private static JSONObject availability(JSONObject request) throws JSONException {
    String currency = request.optString("currencyCode", "USD");
    if (currency.isEmpty()) {
      currency = "USD";
    }
    double price = 0;
    JSONArray bands = request.optJSONArray("ageBands");
    for (int i = 0; bands != null && i < bands.length(); i++) {
      JSONObject band = bands.getJSONObject(i);
      price += band.getInt("count") * (band.getInt("bandId") == 1 ? ADULT_PRICE : CHILD_PRICE);
    }
    Calendar today = Calendar.getInstance();
    Calendar day = Calendar.getInstance();
    day.clear();
    day.set(Integer.parseInt(request.getString("year")),
        Integer.parseInt(request.getString("month")) - 1, 1);
    int month = day.get(Calendar.MONTH);
    JSONArray dates = new JSONArray();
    String first = null;
    String last = null;
    for (int order = 0; day.get(Calendar.MONTH) == month; day.add(Calendar.DAY_OF_MONTH, 1)) {
      if (day.before(today) && !sameDay(day, today)) {
        continue;
      }
      String date = String.format(Locale.US, "%1$tY-%1$tm-%1$td", day);
      if (first == null) {
        first = date;
      }
      last = date;
      dates.put(new JSONObject().put("available", true).put("bookingDate", date)
          .put("currencyCode", currency).put("gradeCode", "DEFAULT")
          .put("retailPrice", String.format(Locale.US, "%.2f", price))
          .put("retailPriceFormatted", String.format(Locale.US, "%s %.2f", currency, price))
          .put("sortOrder", ++order).put("unavailableReason", ""));
    }
    JSONObject data = new JSONObject().put("productCode", request.getString("productCode"))
        .put("firstAvailableDate", first == null ? "" : first)
        .put("lastAvailableDate", last == null ? "" : last)
        .put("availability", dates);
    return new JSONObject().put("success", true).put("data", data);
  }

  private static boolean sameDay(Calendar a, Calendar b) {
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
        && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
  }
}
