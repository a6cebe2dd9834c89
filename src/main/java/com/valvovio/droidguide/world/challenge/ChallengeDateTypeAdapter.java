/*
 * Turns JSON date strings into Date objects for Gson using one fixed SimpleDateFormat pattern
 * chosen by the caller.
 */
package com.valvovio.droidguide.world.challenge;

import com.google.common.base.Strings;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class ChallengeDateTypeAdapter implements JsonDeserializer<Date> {
  private final SimpleDateFormat dateFormat;

  ChallengeDateTypeAdapter(String format) {
    dateFormat = new SimpleDateFormat(format);
  }

  @Override
  public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    String date = json.getAsString();
    // Null or empty strings become a null Date rather than a parse error.
    if (Strings.isNullOrEmpty(date)) {
      return null;
    }
    try {
      return dateFormat.parse(date);
    } catch (ParseException e) {
      // Wrapping the ParseException makes Gson report a bad date as a JSON failure.
      throw new JsonParseException(e);
    }
  }
}
