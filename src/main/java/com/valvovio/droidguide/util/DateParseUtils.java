package com.valvovio.droidguide.util;

import org.apache.commons.lang3.time.FastDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads dates from the loosely typed values of sync data and database text.
 */
public final class DateParseUtils {
  /**
   * UTC applies only to forms without a zone; a zone in the text is used where the form reads one.
   */
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  /**
   * The text forms tried in order. Each must match the whole text. Forms without a zone are
   * UTC, as the server and the local databases write them.
   */
  private static final FastDateFormat[] FORMATS = {
      // ISO 8601 with "Z" or "+01:00".
      FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", UTC, Locale.US),
      FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssXXX", UTC, Locale.US),
      // ISO 8601 with "+0100".
      FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ", UTC, Locale.US),
      FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ", UTC, Locale.US),
      // ISO 8601 basic form, as PublishService writes it.
      FastDateFormat.getInstance("yyyyMMdd'T'HHmmssZ", UTC, Locale.US),
      FastDateFormat.getInstance("yyyyMMdd'T'HHmmssXXX", UTC, Locale.US),
      FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", UTC, Locale.US),
      FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", UTC, Locale.US),
      // UserDatabase's stored form.
      FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", UTC, Locale.US),
      FastDateFormat.getInstance("yyyy-MM-dd", UTC, Locale.US),
  };

  private DateParseUtils() {
  }

  /**
   * Returns the date a value stands for: null for null, a Date as it is, a number as seconds
   * since the epoch (the unit of the sync protocol's timestamps; Gson reads them as Double), and
   * text in one of the ISO 8601 forms above.
   *
   * @throws ParseException for text in no known form and for values of any other type
   */
  public static Date parseDate(Object value) throws ParseException {
    if (value == null) {
      return null;
    }
    if (value instanceof Date) {
      return (Date) value;
    }
    if (value instanceof Number) {
      // Seconds to milliseconds, kept to the millisecond: 1.5 gives 1500 ms.
      return new Date(Math.round(((Number) value).doubleValue() * 1000));
    }
    if (!(value instanceof String)) {
      throw new ParseException("Not a date: " + value.getClass().getName() + " " + value, 0);
    }
    // Trimmed because each form must match the whole text.
    String text = ((String) value).trim();
    for (FastDateFormat format : FORMATS) {
      try {
        // The first form that parses wins, so the order of FORMATS matters.
        return Workarounds.parseDate(format, text);
      } catch (ParseException e) {
        // Try the next form.
      }
    }
    throw new ParseException("Unparseable date: \"" + text + "\"", 0);
  }
}
