/*
 * Holds one hotel query (dates, rooms, guests, creation time and origin), built either from user
 * choices or from a server JSON "query" object. It writes itself into booking URL parameters and
 * availability-check request parameters. isFresh uses its age and origin to decide whether the
 * default prices need fetching again.
 */
package com.valvovio.droidguide.world.booking;

import com.valvovio.droidguide.util.Network;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A hotel search query. Includes checkin and checkout dates, number of required rooms and number of persons.
 * Number of rooms is one unless the query comes from the server.
 */
public class HotelSearchCriteria implements Serializable {

  /**
   * Always 1 for user criteria; taken from the server's available_rooms otherwise.
   */
  public final int roomsCount;
  // The number of guests for the whole query disregarding the number of rooms.
  public final int personsCount;
  public final Calendar checkinDate;
  public final Calendar checkoutDate;
  /**
   * Creation time in milliseconds, also for server criteria; isFresh measures age from it.
   */
  public final long queryTimestamp;
  /**
   * Selects the freshness window: 4 hours when from the server, 24 when from the user.
   */
  public final boolean fromServer;

  public HotelSearchCriteria(Calendar checkinDate, Calendar checkoutDate, int personsPerRoom) {
    this.checkinDate = checkinDate;
    this.checkoutDate = checkoutDate;
    this.roomsCount = 1;
    this.personsCount = personsPerRoom;
    this.queryTimestamp = new Date().getTime();
    this.fromServer = false;
  }

  /**
   * Missing keys raise JSONException; the dates must have the fixed YYYY-MM-DD layout that
   * parseDate expects.
   */
  public HotelSearchCriteria(JSONObject query) throws JSONException, ParseException {
    checkinDate = parseDate(query.getString("arrival_date"));
    checkoutDate = parseDate(query.getString("departure_date"));
    roomsCount = query.getInt("available_rooms");
    personsCount = query.getInt("persons");
    this.queryTimestamp = new Date().getTime();
    this.fromServer = true;
  }

  /**
   * Returns a string containing a list of number of persons in each room, separated by commas.
   */
  private String generatePersonsList(int roomsCount, int gustsCount) {
    StringBuilder result = new StringBuilder();
    while (roomsCount > 1) {
      int n = gustsCount / roomsCount;
      result.append(n).append(",");
      gustsCount -= n;
      roomsCount--;
    }
    result.append(gustsCount);
    return result.toString();
  }

  /**
   * Reads digits at fixed offsets 0-4, 5-7 and 8-10; a shorter or non-numeric string throws a
   * runtime exception.
   */
  private static Calendar parseDate(String date) throws ParseException {
    int y, m, d;
    y = Integer.parseInt(date.substring(0, 4));
    m = Integer.parseInt(date.substring(5, 7));
    d = Integer.parseInt(date.substring(8, 10));
    // Calendar months are zero-based.
    return new GregorianCalendar(y, m - 1, d);
  }


  /**
   * Adds '&' if the URL already has a query string and '?' otherwise; both dates are ISO-formatted
   * and URL-encoded.
   */
  public void addHotelBookUrlParameters(StringBuilder urlBuilder) {
    String checkinStr = Network.DATE_FORMAT_ISO8601.format(checkinDate);
    String checkoutStr = Network.DATE_FORMAT_ISO8601.format(checkoutDate);
    boolean hasParameters = urlBuilder.indexOf("?") >= 0;
    urlBuilder.append(hasParameters ? '&' : '?');
    urlBuilder.append("stage=0")
        .append("&checkin=").append(Network.urlEncode(checkinStr))
        .append("&checkout=").append(Network.urlEncode(checkoutStr));
  }

  /**
   * Fills the in, out, rooms and persons keys, replacing any values the map already has for them.
   */
  public void addHotelCheckUrlParameters(Map<String, String> requestParams) {
    requestParams.put("in", Network.DATE_FORMAT_ISO8601.format(checkinDate));
    requestParams.put("out", Network.DATE_FORMAT_ISO8601.format(checkoutDate));
    requestParams.put("rooms", String.valueOf(roomsCount));
    requestParams.put("persons", generatePersonsList(roomsCount, personsCount));
  }

  /**
   * toHours truncates, so server criteria stay fresh up to just under 4 hours: 3h59m becomes 3,
   * which is below 4.
   */
  public boolean isFresh() {
    long millis = Calendar.getInstance().getTime().getTime() - queryTimestamp;
    if (fromServer) {
      return TimeUnit.MILLISECONDS.toHours(millis) < 4.0F;
    }
    else {
      return TimeUnit.MILLISECONDS.toHours(millis) < 24.0F;
    }
  }
}
