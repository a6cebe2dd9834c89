/*
 * Static helpers for the remote tour booking API: look up one product, keep the given tours that
 * are among a destination's top sellers between two dates, fetch a month's availability, build a
 * booking request body and submit it. Every call goes through makeGetRequest or makePostRequest,
 * which send JSON and return the raw reply text. Callers usually build the booking body with
 * getBookingRequestJson from a Product and Availability obtained earlier, then pass it to book.
 * Each method reads the server's "success" flag and returns null or an error text instead of
 * throwing when it is false.
 */
package com.valvovio.droidguide.world.tour;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.world.locationstore.DatabaseIsOldException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViatorService {
  /**
   * FastDateFormat is thread-safe, so the static helpers can share it; dates are sent as
   * four-digit year, month, day.
   */
  private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd");

  /**
   * Sent as the "demo" field of every booking body built here.
   */
  private static final boolean DEMO_MODE_ENABLED = false;

  /**
   * Appended to each endpoint as a query parameter.
   */
  private static final String API_KEY = "apiKey=YOUR_VIATOR_API_KEY";
  private static final String SERVER_URL = "https://viatorapi.viator.com/service/";

  private static final String BOOK_SEARCH = SERVER_URL + "search/products" + "?" + API_KEY;
  /**
   * The {code} and {currencyCode} placeholders are filled by getProduct through plain string
   * replacement.
   */
  private static final String PRODUCT_URL = SERVER_URL + "product?code={code}&currencyCode={currencyCode}&" + API_KEY;
  private static final String AVAILABILITY_URL = SERVER_URL + "booking/availability" + "?" + API_KEY;
  private static final String BOOK_URL = SERVER_URL + "booking/book" + "?" + API_KEY;

  /**
   * Returns null when the reply body is empty or its success flag is false; a missing flag makes
   * getBoolean throw JSONException.
   */
  public static Product getProduct(String code, String currencyCode) throws JSONException, IOException {
    Product product = null;
    String json = makeGetRequest(PRODUCT_URL.replace("{code}", code).replace("{currencyCode}", currencyCode));
    if (!Strings.isNullOrEmpty(json)) {
      JSONObject jsonObject = new JSONObject(json);
      Boolean success = jsonObject.getBoolean("success");
      if (success) {
        product = ParseModels.parseProductModel(jsonObject);
      }
    }
    return product;
  }


  @Nonnull
  public static List<Tour> filterTours(List<Tour> tours,
                                       String currency,
                                       Calendar startDate,
                                       Calendar endDate) throws DatabaseIsOldException, JSONException, IOException {
    // A null list throws, and an empty list returns a new empty list without any network call.
    if (tours == null) {
      throw new NullPointerException();
    } else if (tours.isEmpty()) {
      return Lists.newArrayList();
    }
    // All tours are assumed to share the destination of the first one. A missing value throws
    // DatabaseIsOldException, and a value that is not a number makes parseInt throw
    // NumberFormatException.
    String stringLocationId = tours.get(0).getViatorLocation();
    if (stringLocationId == null) {
      throw new DatabaseIsOldException();
    }
    int locationId = Integer.parseInt(stringLocationId);
    JSONObject dataJsonObject = new JSONObject();
    dataJsonObject.put("destId", locationId);
    dataJsonObject.put("currencyCode", currency);
    // The search asks for the first 50 results ranked by top sellers, so a tour ranked lower is
    // filtered out even if it is available.
    dataJsonObject.put("topX", "1-50");
    dataJsonObject.put("sortOrder", "TOP_SELLERS");
    dataJsonObject.put("startDate", DATE_FORMATTER.format(startDate));
    dataJsonObject.put("endDate", DATE_FORMATTER.format(endDate));
    String jsonDataString = makePostRequest(BOOK_SEARCH, dataJsonObject.toString());
    JSONObject serverResponse = new JSONObject(jsonDataString);
    JSONArray jsonResponse = serverResponse.getJSONArray("data");
    return getTopSellerToursCodes(tours, jsonResponse);
  }

  public static String getAvailability(String productCode, Calendar month,
                                       String currency, JSONArray ageBands) throws JSONException, IOException {
    // Calendar.MONTH counts from zero, so the one is added for the server: March gives 2 and is
    // sent as "3".
    int monthDelimiter = month.get(Calendar.MONTH) + 1;
    int yearDelimiter = month.get(Calendar.YEAR);
    JSONObject jsonData = new JSONObject();
    jsonData.put("productCode", productCode);
    jsonData.put("month", String.valueOf(monthDelimiter));
    jsonData.put("year", String.valueOf(yearDelimiter));
    jsonData.put("currencyCode", currency);
    jsonData.put("ageBands", ageBands);

    String jsonResponseString = makePostRequest(AVAILABILITY_URL, jsonData.toString());
    JSONObject jsonResponseObject = new JSONObject(jsonResponseString);
    Boolean success = jsonResponseObject.getBoolean("success");
    // The raw reply text is returned whole on success so the caller can parse it; a false success
    // flag gives null.
    return !success ? null : jsonResponseString;
  }

  public static JSONObject getBookingRequestJson(PersonalDetails personalDetails,
                                                 PaymentDetails paymentDetails,
                                                 Product product,
                                                 TimeSlot packageBookingTimeSlot,
                                                 Availability availability) throws JSONException {

    JSONObject bookingJsonData = new JSONObject();
    // booker block
    JSONObject booker = new JSONObject();
    booker.put("email", personalDetails.getEmail());
    booker.put("firstname", personalDetails.getFirstName());
    booker.put("homePhone", personalDetails.getMobileNumber());
    booker.put("surname", personalDetails.getLastName());
    bookingJsonData.put("booker", booker);
    // ccPayDetail block
    JSONObject ccPayDetail = new JSONObject();
    // The billing address fields below go into this same ccPayDetail object, not a separate block.
    ccPayDetail.put("ccadditionalDigits", paymentDetails.getCvc());
    ccPayDetail.put("ccexpire", paymentDetails.getValidUntil());
    ccPayDetail.put("ccname", paymentDetails.getNameOfCard());
    ccPayDetail.put("ccnumber", paymentDetails.getNumber());
    ccPayDetail.put("cctype", paymentDetails.getCctype());
    // billing address block
    ccPayDetail.put("ccaddress1", paymentDetails.getAddress());
    ccPayDetail.put("ccaddressCity", paymentDetails.getCity());
    ccPayDetail.put("ccaddressState", paymentDetails.getState());
    ccPayDetail.put("ccaddressZip", paymentDetails.getZip());
    ccPayDetail.put("ccaddressCountryId", paymentDetails.getCountry());
    bookingJsonData.put("ccPayDetail", ccPayDetail);

    bookingJsonData.put("currencyCode", product.getServiceCurrency());
    bookingJsonData.put("demo", DEMO_MODE_ENABLED);

    // Tours block
    // Creating array of tours, but meanwhile it consists of only one object.
    JSONArray toursJsonData = new JSONArray();
    JSONObject packetToursJsonData = new JSONObject();
    packetToursJsonData.put("productCode", product.getTourCode());
    packetToursJsonData.put("tourGradeCode", product.getGradeCode());
    packetToursJsonData.put("travelDate", packageBookingTimeSlot.getEventDate());

    // Book answers
    JSONArray bookingQuestionAnswers = new JSONArray();
    for (BookingQuestion que : product.getBookingQuestions()) {
      JSONObject answerJsonObj = new JSONObject();
      answerJsonObj.put("answer", que.getAnswer());
      answerJsonObj.put("questionId", que.getQuestionId());
      bookingQuestionAnswers.put(answerJsonObj);
    }
    packetToursJsonData.put("bookingQuestionAnswers", bookingQuestionAnswers);

    // Travellers
    JSONArray travellers = new JSONArray();
    JSONObject leadTraveller = new JSONObject();
    // The lead traveller comes from the booker's own details and always uses the product's adult
    // band id. The availability's travelers are then added after it, in their list order.
    leadTraveller.put("leadTraveller", true);
    // Get adult group id.
    leadTraveller.put("firstname", personalDetails.getFirstName());
    leadTraveller.put("surname", personalDetails.getLastName());
    leadTraveller.put("bandId", product.getAdultGroupId());
    travellers.put(leadTraveller);
    for (Traveler travler : availability.getTravelers()) {
      JSONObject traveller = new JSONObject();
      traveller.put("firstname", travler.getFirstName());
      traveller.put("surname", travler.getLastName());
      traveller.put("bandId", travler.getBandId());
      travellers.put(traveller);
    }
    packetToursJsonData.put("travellers", travellers);
    toursJsonData.put(packetToursJsonData);
    bookingJsonData.put("items", toursJsonData);
    return bookingJsonData;
  }

  public static String book(JSONObject bookingJsonData) throws JSONException, IOException {
    String bookingResponseString = makePostRequest(BOOK_URL, bookingJsonData.toString());
    JSONObject result = new JSONObject(bookingResponseString);
    Boolean success = result.getBoolean("success");
    // An empty string means success, and any other text is the server's error message, so callers
    // test for emptiness, not null.
    return success ? "" : result.getString("errorMessageText");
  }

  /**
   * No timeout is set here. Without a charset argument, EntityUtils uses the reply's declared
   * charset or falls back to ISO-8859-1.
   */
  public static String makeGetRequest(String url) throws IOException {
    HttpClient client = new DefaultHttpClient();
    HttpGet httpGet = new HttpGet(url);
    HttpResponse response;
    response = client.execute(httpGet);
    return EntityUtils.toString(response.getEntity());
  }

  public static String makePostRequest(String url, String jsonData) throws IOException {
    HttpClient client = new DefaultHttpClient();
    // Only the connect timeout, 10 seconds, is set; reading the reply is not limited.
    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
    HttpPost post = new HttpPost(url);
    // The body is encoded as UTF-8 so that all characters arrive intact.
    StringEntity entity = new StringEntity(jsonData, HTTP.UTF_8);
    entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
    post.setEntity(entity);
    HttpResponse response;
    response = client.execute(post);
    return EntityUtils.toString(response.getEntity(), "UTF-8");
  }

  @Nonnull
  private static List<Tour> getTopSellerToursCodes(List<Tour> tours, JSONArray dataArrayJson) throws JSONException {
    // Collects the codes of the returned top sellers into a set for quick lookup.
    Set<String> toursCodeSet = Sets.newHashSet();
    for (int i = 0; i < dataArrayJson.length(); i++) {
      JSONObject tourJson = dataArrayJson.getJSONObject(i);
      toursCodeSet.add(tourJson.getString("code"));
    }
    List<Tour> topSellerTours = new ArrayList<Tour>();
    for (Tour tour : tours) {
      // Each tour is matched through Tour.codeFor on its id. The input order is kept, and tours
      // missing from the reply are dropped.
      if (toursCodeSet.contains(Tour.codeFor(tour.getId()))) {
        topSellerTours.add(tour);
      }
    }
    return topSellerTours;
  }

}
