package com.valvovio.droidguide.util;

import org.apache.commons.lang3.time.FastDateFormat;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Works around library behaviour the app cannot rely on.
 */
public final class Workarounds {
  private Workarounds() {
  }

  /**
   * Parses the whole text with the format, strictly. {@link FastDateFormat#parse(String)} is
   * lenient: it ignores text after the last pattern field ("2015-03-02junk") and rolls invalid
   * fields over ("2015-02-31" becomes March 3rd). Here both are errors.
   *
   * @throws ParseException if the text is null, does not match the whole pattern, or names a
   *     date that does not exist
   */
  public static Date parseDate(FastDateFormat format, String text) throws ParseException {
    if (text == null) {
      throw new ParseException("Unparseable date: null", 0);
    }
    Calendar calendar = Calendar.getInstance(format.getTimeZone(), format.getLocale());
    // Unset fields start from the epoch rather than the current time, so a pattern without a time
    // gives midnight, not the time of parsing.
    calendar.clear();
    // A non-lenient calendar throws IllegalArgumentException from getTime for fields out of range,
    // which is how "2015-02-31" is rejected below.
    calendar.setLenient(false);
    ParsePosition position = new ParsePosition(0);
    if (!format.parse(text, position, calendar)) {
      // The error index can stay -1 when parsing fails. Using 0 then keeps the exception's offset
      // a real position in the text.
      int errorIndex = position.getErrorIndex() >= 0 ? position.getErrorIndex() : 0;
      throw new ParseException("Unparseable date: \"" + text + "\"", errorIndex);
    }
    // A successful parse may have read only a prefix, e.g. 10 of 14 characters of
    // "2015-03-02junk".
    if (position.getIndex() != text.length()) {
      throw new ParseException("Unparseable date: \"" + text + "\"", position.getIndex());
    }
    try {
      return calendar.getTime();
    } catch (IllegalArgumentException e) {
      // The non-lenient calendar rejects out-of-range fields when it computes the time.
      throw new ParseException("Invalid date: \"" + text + "\"", 0);
    }
  }
}
