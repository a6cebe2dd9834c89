/*
 * Turns a JSON array of per-day string maps into a date-keyed set of daily forecasts and serves
 * them for display. parse builds one DayForecast per map and hands the list to the constructor,
 * which drops stale days and indexes the rest by their date string. Callers then look days up by
 * Calendar or list them from a start day. Each DayForecast formats its temperatures in the scale
 * read from account options at call time, maps its weather code to an icon and rain/sun flags
 * through static tables, and can travel inside a Parcel.
 */
package com.valvovio.droidguide.world.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.Workarounds;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.account.TemperatureScaleOptions;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Represents the weather in a certain location given by its latitude and
 * longitude.
 * <p>
 * Offers convenience functions to get the weather forecast for a certain day, or
 * other related features.
 * </p>
 */
public class Weather {

  /**
   * Keyed by each forecast's original date string, so iteration follows the string order of those
   * keys; a later forecast with the same string replaces an earlier one.
   */
  private final TreeMap<String, DayForecast> forecasts = new TreeMap<>();

  private static final FastDateFormat DAY_OF_WEEK_FORMAT;

  static {
    // FastDateFormat instances are thread-safe, so this one shared "EEE" format serves every
    // DayForecast, giving the abbreviated weekday name in the default locale and time zone.
    DAY_OF_WEEK_FORMAT = FastDateFormat.getInstance("EEE");
  }

  /**
   * Keeps only forecasts whose parsed day is not earlier than the same clock time one day ago. For
   * example, at 15:00 the cutoff is 15:00 of the previous day: a forecast whose day parses to
   * today at 00:00 is kept, while one at the previous day's 00:00 is dropped. An input where every
   * day fails this yields an empty Weather, which isEmpty reports.
   */
  protected Weather(List<DayForecast> dayForecasts) {
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    for (DayForecast forecast : dayForecasts) {
      if (forecast.day.getTimeInMillis() >= yesterday.getTimeInMillis()) {
        this.forecasts.put(forecast.forDay, forecast);
      }
    }
  }

  /**
   * Returns, in key order, the forecasts whose day lies strictly after firstDay minus one day;
   * firstDay is cloned so the caller's Calendar is not shifted.
   */
  private ArrayList<DayForecast> getForecastsStarting(Calendar firstDay) {
    ArrayList<DayForecast> result = Lists.newArrayList();
    Calendar yesterday = (Calendar) firstDay.clone();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    for (DayForecast forecast : getForecasts()) {
      if (yesterday.before(forecast.day)) {
        result.add(forecast);
      }
    }
    return result;
  }

  /**
   * Expects a JSON array of objects with date, weatherCode, minTemp, maxTemp and precipitation
   * entries, each read as a string and converted here.
   */
  public static Weather parse(String serialized)
      throws JsonParseException, ParseException, NullPointerException {
    Type listAnyMap = new TypeToken<List<Map<String, String>>>() {}.getType();
    Gson gson = new GsonBuilder().create();
    List<Map<String, String>> parsed = gson.fromJson(serialized, listAnyMap);
    // Gson returns null rather than throwing for empty input, so that case is turned into an
    // exception for callers.
    if (parsed == null) {
      throw new NullPointerException();
    }

    List<DayForecast> dayForecasts = Lists.newArrayList();
    // A missing key makes get return null, which fails in Integer.parseInt with
    // NumberFormatException or in Float.parseFloat with NullPointerException, and an unreadable
    // date makes the DayForecast constructor throw ParseException; any one bad entry aborts the
    // whole parse.
    for (Map<String, String> forecast : parsed) {
      dayForecasts.add(new DayForecast(
          forecast.get("date"),
          Integer.parseInt(forecast.get("weatherCode")),
          Integer.parseInt(forecast.get("minTemp")),
          Integer.parseInt(forecast.get("maxTemp")),
          Float.parseFloat(forecast.get("precipitation"))));
    }

    return new Weather(dayForecasts);
  }

  @Nullable
  public DayForecast getForecastForDay(Calendar day) {
    String isoDate = Network.DATE_FORMAT_ISO8601.format(day.getTime());
    return forecasts.get(isoDate);
  }

  /**
   * Returns the map's live values view in key order, not a copy.
   */
  public Collection<DayForecast> getForecasts() {
    return forecasts.values();
  }

  /**
   * Uses the current time as the start, so the cutoff is the present clock time one day back, the
   * same threshold as the constructor's filter except that it is strict.
   */
  public ArrayList<DayForecast> getForecastsStartingToday() {
    return getForecastsStarting(Calendar.getInstance());
  }

  public boolean isEmpty() {
    return this.forecasts.isEmpty();
  }

  /**
   * One day's forecast: the raw date string, its parsed Calendar, a weather code, temperatures
   * treated as Celsius, and precipitation.
   */
  public static class DayForecast implements Parcelable {

    final Calendar day;
    final String forDay;
    final int weatherCode;
    final int minTemp;
    final int maxTemp;
    final float precipitation;

    /**
     * Rebuilds instances through the Parcel constructor so Android can restore them from a Parcel.
     */
    public static final Creator<DayForecast> CREATOR = new Creator<DayForecast>() {
      @Override
      public DayForecast createFromParcel(Parcel in) {
        return new DayForecast(in);
      }

      @Override
      public DayForecast[] newArray(int size) {
        return new DayForecast[size];
      }
    };

    /**
     * Keeps isoDate unchanged as the map key while parsing it into day; a string the format cannot
     * read throws ParseException.
     */
    public DayForecast(String isoDate, int weatherCode, int minTemp, int maxTemp,
        float precipitation) throws ParseException {
      forDay = isoDate;
      day = Calendar.getInstance();
      day.setTime(Workarounds.parseDate(Network.DATE_FORMAT_ISO8601, isoDate));
      this.weatherCode = weatherCode;
      this.minTemp = minTemp;
      this.maxTemp = maxTemp;
      this.precipitation = precipitation;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts every field after the change.
     */
    public DayForecast(Parcel in) {
      day = (Calendar) in.readSerializable();
      forDay = in.readString();
      weatherCode = in.readInt();
      minTemp = in.readInt();
      maxTemp = in.readInt();
      precipitation = in.readFloat();
    }

    /**
     * Integer arithmetic truncates toward zero: 21 gives 32 + 189 / 5 = 32 + 37 = 69, and -3 gives
     * 32 + (-27 / 5) = 32 - 5 = 27.
     */
    private int convertTemperature(int celsius, boolean outputCelsius) {
      if (outputCelsius) {
        return celsius;
      } else {
        return 32 + 9 * celsius / 5;
      }
    }

    /**
     * Reads the scale on every call, so a changed account option takes effect without rebuilding
     * forecasts; the chosen string resource receives the converted number as its format argument.
     */
    private String formatTemperature(int celsius) {
      TemperatureScaleOptions scale =
          AccountOptionsData.getInstance().getTemperatureScale();
      boolean outputCelsius = scale == TemperatureScaleOptions.CELSIUS;
      int format = outputCelsius
          ? R.string.temperature_celsius
          : R.string.temperature_fahrenheit;
      return App.get().getString(format, convertTemperature(celsius, outputCelsius));
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public CharSequence getDayOfWeek() {
      return DAY_OF_WEEK_FORMAT.format(day.getTimeInMillis());
    }

    /**
     * Returns null for a code that ICONS lacks.
     */
    public Integer getIcon() {
      return ICONS.get(weatherCode);
    }

    public String getMaxTemperature() {
      return formatTemperature(this.maxTemp);
    }

    public String getMinTemperature() {
      return formatTemperature(this.minTemp);
    }

    /**
     * True only for codes listed in RAINY_WEATHER_CODES; a code in neither set is neither rainy
     * nor sunny.
     */
    public boolean isRainy() {
      return RAINY_WEATHER_CODES.contains(weatherCode);
    }

    public boolean isSunny() {
      return SUNNY_WEATHER_CODES.contains(weatherCode);
    }

    /**
     * Writes the Calendar as a Serializable, then the remaining fields in the order the Parcel
     * constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeSerializable(day);
      dest.writeString(forDay);
      dest.writeInt(weatherCode);
      dest.writeInt(minTemp);
      dest.writeInt(maxTemp);
      dest.writeFloat(precipitation);
    }
  }

  /**
   * Filled by the initializer of an anonymous HashMap subclass; several codes share one drawable,
   * and codes absent here leave getIcon returning null.
   */
  private static final Map<Integer, Integer> ICONS = new HashMap<Integer, Integer>() {
    {
      put(113, R.drawable.ic_weather_sun);
      put(116, R.drawable.ic_weather_partylycloudy);
      put(119, R.drawable.ic_weather_cloudy);
      put(122, R.drawable.ic_weather_cloudy);
      put(143, R.drawable.ic_weather_fog);
      put(176, R.drawable.ic_weather_rain);
      put(179, R.drawable.ic_weather_snow);
      put(182, R.drawable.ic_weather_snow);
      put(185, R.drawable.ic_weather_rain);
      put(200, R.drawable.ic_weather_thundershower);
      put(227, R.drawable.ic_weather_heavysnow);
      put(230, R.drawable.ic_weather_heavysnow);
      put(248, R.drawable.ic_weather_fog);
      put(260, R.drawable.ic_weather_fog);
      put(263, R.drawable.ic_weather_rain);
      put(266, R.drawable.ic_weather_rain);
      put(281, R.drawable.ic_weather_rain);
      put(284, R.drawable.ic_weather_heavyrain);
      put(293, R.drawable.ic_weather_rain);
      put(296, R.drawable.ic_weather_rain);
      put(299, R.drawable.ic_weather_rain);
      put(302, R.drawable.ic_weather_rain);
      put(305, R.drawable.ic_weather_heavyrain);
      put(308, R.drawable.ic_weather_heavyrain);
      put(311, R.drawable.ic_weather_rain);
      put(314, R.drawable.ic_weather_heavyrain);
      put(317, R.drawable.ic_weather_snow);
      put(320, R.drawable.ic_weather_heavysnow);
      put(323, R.drawable.ic_weather_snow);
      put(326, R.drawable.ic_weather_snow);
      put(329, R.drawable.ic_weather_snow);
      put(332, R.drawable.ic_weather_snow);
      put(335, R.drawable.ic_weather_heavysnow);
      put(338, R.drawable.ic_weather_heavysnow);
      put(350, R.drawable.ic_weather_hail);
      put(353, R.drawable.ic_weather_rain);
      put(356, R.drawable.ic_weather_heavyrain);
      put(359, R.drawable.ic_weather_heavyrain);
      put(362, R.drawable.ic_weather_snow);
      put(365, R.drawable.ic_weather_heavysnow);
      put(368, R.drawable.ic_weather_snow);
      put(371, R.drawable.ic_weather_heavysnow);
      put(374, R.drawable.ic_weather_hail);
      put(377, R.drawable.ic_weather_hail);
      put(386, R.drawable.ic_weather_thundershower);
      put(389, R.drawable.ic_weather_thundershower);
      put(392, R.drawable.ic_weather_thundersnow);
      put(395, R.drawable.ic_weather_thundersnow);
    }
  };

  /**
   * Membership decides isRainy; the set takes in codes whose ICONS entries are snow, hail, fog and
   * thunder icons as well as rain ones, while 113, 116, 119, 122, 143, 200 and 248 stay out.
   */
  private static final Set<Integer> RAINY_WEATHER_CODES = Sets.newHashSet(
      395,
      392,
      389,
      386,
      377,
      374,
      371,
      368,
      365,
      362,
      359,
      356,
      353,
      350,
      338,
      335,
      332,
      329,
      326,
      323,
      320,
      317,
      314,
      311,
      308,
      305,
      302,
      299,
      296,
      293,
      284,
      281,
      266,
      263,
      260,
      230,
      227,
      185,
      182,
      179,
      176);

  /**
   * 113 is the clear-sky code that ICONS maps to the sun icon.
   */
  private static final Set<Integer> SUNNY_WEATHER_CODES = Sets.newHashSet(116, 119, 113);
}
