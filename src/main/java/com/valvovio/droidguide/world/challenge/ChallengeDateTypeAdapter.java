package com.valvovio.droidguide.world.challenge;

import com.google.a.a.au;
import com.google.b.ab;
import com.google.b.v;
import com.google.b.w;
import com.google.b.x;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class ChallengeDateTypeAdapter implements w<Date> {
  private final SimpleDateFormat dateFormat;

  /**
   * SimpleDateFormat is not thread-safe; each adapter instance owns its own.
   */
  ChallengeDateTypeAdapter(String format) {
    dateFormat = new SimpleDateFormat(format);
  }

  @Override
  public Date deserialize(x json, Type typeOfT, v context) {
    String date = json.b();
    // Empty or missing date strings become a null Date rather than a parse error.
    if (au.b(date)) {
      return null;
    }
    try {
      return dateFormat.parse(date);
    } catch (ParseException e) {
      // Wraps the parse failure so the whole challenges parse fails and the cached file is
      // ignored.
      throw new ab(e);
    }
  }
}
