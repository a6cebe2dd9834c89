/*
 * Static helpers turn org.json responses into the tour model objects. Each reader uses get*
 * accessors, so a missing key or a wrongly typed value throws JSONException rather than leaving a
 * default. parseProductModel calls parseAgeBandModel for each band, and parseAvailabilityModel
 * calls parseAvailableDateModel for each date. Date strings are read with
 * Network.DATE_FORMAT_ISO8601 through Workarounds.parseDate, which is why a ParseException can
 * also come up.
 */
package com.valvovio.droidguide.world.tour;

import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.Workarounds;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseModels {
  public static AgeBand parseAgeBandModel(JSONObject jsnObAgeBand) throws JSONException{
    // Every band starts with a count of 0 (the fifth argument); only the JSON supplies the age
    // range, band id and adult flag.
    AgeBand ageBand = new AgeBand(
        jsnObAgeBand.getString("description"),
        jsnObAgeBand.getString("pluralDescription"),
        jsnObAgeBand.getInt("ageFrom"),
        jsnObAgeBand.getInt("ageTo"),
        0,
        jsnObAgeBand.getInt("bandId"),
        jsnObAgeBand.getBoolean("treatAsAdult"));
    return ageBand;
  }

  /**
   * The answer must be a JSON object whose "data" member holds the date range, product code and
   * "availability" array. tourTime and travelers are stored as given, not read from the JSON.
   */
  public static Availability parseAvailabilityModel(String serverAnswer, String tourTime, List<Traveler> travelers) throws JSONException, ParseException{
    Availability availability = new Availability();
    JSONObject content = new JSONObject(serverAnswer);
    JSONObject data = content.getJSONObject("data");
    availability.setFirstAvailableDate(data.getString("firstAvailableDate"));
    availability.setLastAvailableDate(data.getString("lastAvailableDate"));
    availability.setProductCode(data.getString("productCode"));
    availability.setTime(tourTime);
    List<AvailableDate> availableDatesList = new ArrayList<AvailableDate>();
    JSONArray availableDateArray = data.getJSONArray("availability");
    // Dates keep the server's array order; a single bad entry aborts the whole parse with an
    // exception.
    for (int aci = 0; aci<availableDateArray.length(); aci++) {
      availableDatesList.add(ParseModels.parseAvailableDateModel(availableDateArray.getJSONObject(aci)));
    }
    availability.setAvailability(availableDatesList);
    availability.setTravelers(travelers);
    return availability;
  }

  public static AvailableDate parseAvailableDateModel(JSONObject availableDateObject) throws JSONException, ParseException{
    AvailableDate availableDate = new AvailableDate();
    availableDate.setAvailable(availableDateObject.getBoolean("available"));
    // bookingDate is the one field converted to a date instead of being kept as a string.
    availableDate.setBookingDate(Workarounds.parseDate(Network.DATE_FORMAT_ISO8601, availableDateObject.getString("bookingDate")));
    availableDate.setCurrencyCode(availableDateObject.getString("currencyCode"));
    availableDate.setGradeCode(availableDateObject.getString("gradeCode"));
    // Prices stay strings, both the raw and the formatted value.
    availableDate.setRetailPrice(availableDateObject.getString("retailPrice"));
    availableDate.setRetailPriceFormatted(availableDateObject.getString("retailPriceFormatted"));
    availableDate.setSortOrder(availableDateObject.getInt("sortOrder"));
    availableDate.setUnavailableReason(availableDateObject.getString("unavailableReason"));
    return availableDate;
  }
  
  public static Product parseProductModel(JSONObject response) throws JSONException {
    Product product = new Product();
    List<AgeBand> ageBandsList = new ArrayList<AgeBand>();
    // The whole response is expected to be wrapped in a "data" object, and each field below is
    // looked up from it again.
    JSONArray agebandArray = response.getJSONObject("data").getJSONArray("ageBands");
    for (int abi = 0; abi<agebandArray.length(); abi++) {
      AgeBand ageBand = ParseModels.parseAgeBandModel(agebandArray.getJSONObject(abi));
      ageBandsList.add(ageBand);
    }
    product.setTourCode(response.getJSONObject("data").getString("code"));
    // Only the first element of tourGrades is read; an empty array makes getJSONObject(0) throw
    // JSONException.
    product.setGradeDepartureTime(response.getJSONObject("data").getJSONArray("tourGrades").getJSONObject(0).getString("gradeDepartureTime"));
    product.setShortTitle(response.getJSONObject("data").getString("shortTitle"));
    product.setAgeBands(ageBandsList);
    List<BookingQuestion> bookingQuestionsList = new ArrayList<BookingQuestion>();
    JSONArray bookingQuestionArray = response.getJSONObject("data").getJSONArray("bookingQuestions");
    for (int bqi = 0; bqi<bookingQuestionArray.length(); bqi++) {
      // Each question needs all six keys; for example, a question without "subTitle" fails the
      // whole product parse.
      BookingQuestion bookingQuestion = new BookingQuestion();
      bookingQuestion.setMessage(bookingQuestionArray.getJSONObject(bqi).getString("message"));
      bookingQuestion.setQuestionId(bookingQuestionArray.getJSONObject(bqi).getInt("questionId"));
      bookingQuestion.setRequired(bookingQuestionArray.getJSONObject(bqi).getBoolean("required"));
      bookingQuestion.setSortOrder(bookingQuestionArray.getJSONObject(bqi).getInt("sortOrder"));
      bookingQuestion.setSubTitle(bookingQuestionArray.getJSONObject(bqi).getString("subTitle"));
      bookingQuestion.setTitle(bookingQuestionArray.getJSONObject(bqi).getString("title"));
      bookingQuestionsList.add(bookingQuestion);
    }
    product.setBookingQuestions(bookingQuestionsList);
    return product;
  }
}
