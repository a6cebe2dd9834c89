/*
 * Maps measurement units between three forms: a numeric id, a localized display name read from
 * string resources, and a fixed server name. Lookup by id falls back to a locale-based default,
 * while lookups by name or server name return null when nothing matches.
 */
package com.valvovio.droidguide.world.account;

import android.content.Context;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.R;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum MeasurementUnitOptions {
  KILOMETERS(1, R.string.measurementUnitKilometers, "Kilometers"),
  MILES(2, R.string.measurementUnitMiles, "Miles"),
  ;

  private final int measurementUnitId;
  private final int measurementUnitNameInRes;
  private final String measurementUnitServerName;

  private MeasurementUnitOptions(int measurementUnitId, int measurementUnitNameInRes, String measurementUnitServerName) {
    this.measurementUnitId = measurementUnitId;
    this.measurementUnitNameInRes = measurementUnitNameInRes;
    this.measurementUnitServerName = measurementUnitServerName;
  }
  
  /**
   * Scans values() in declaration order and never yields null for an unknown id. For example, id 0
   * with default country "US" gives MILES, and with "DE" gives KILOMETERS.
   */
  @Nonnull
  public static MeasurementUnitOptions getMeasureUnitById(int measurementUnitId) {
    for (MeasurementUnitOptions measureOption: values()) {
      if (measurementUnitId == measureOption.getMeasurementUnitId()) {
        return measureOption;
      }
    }
    return isDefaultLocaleMetric() ? KILOMETERS : MILES;
  }
  
  /**
   * Compares against each option's text from the context's resources, so the result depends on the
   * current language; a null or empty name returns null.
   */
  @Nullable
  public static MeasurementUnitOptions getMeasureUnitByName(Context context, String measureUnitName) {
    for (MeasurementUnitOptions measureOption: values()) {
      String measurementUnitNameFromRes = measureOption.getMeasurementUnitNameFromRes(context);
      if (!Strings.isNullOrEmpty(measureUnitName) && measureUnitName.equals(measurementUnitNameFromRes)) {
        return measureOption;
      }
    }
    return null;
  }

  /**
   * Exact, case-sensitive match: "Miles" resolves but "miles" returns null.
   */
  @Nullable
  public static MeasurementUnitOptions getMeasureUnitByServerName(String measureUnitServerName) {
    for (MeasurementUnitOptions measureOption: values()) {
      String optionServerName = measureOption.getMeasurementUnitServerName();
      if (!Strings.isNullOrEmpty(measureUnitServerName) && measureUnitServerName.equals(optionServerName)) {
        return measureOption;
      }
    }
    return null;
  }
  
  /**
   * Index i holds the name of values()[i], so KILOMETERS is at 0 and MILES at 1; a position picked
   * from this array maps back through values().
   */
  public static String[] getMeasureUnitNames(Context context) {
    String[] result = new String[MeasurementUnitOptions.values().length];
    for (int i = 0; i < MeasurementUnitOptions.values().length; i++) {
      result[i] = MeasurementUnitOptions.values()[i].getMeasurementUnitNameFromRes(context);
    }
    return result;
  }

  /**
   * Returns <code>true</code> if metric units should be used
   * by default (i.e. in locales where the government doesn't
   * seem to be against using metric).
   * <p>
   * Note: this method uses a hardcoded blacklist rather than
   * comparing to a list of metric countries. It assume that
   * all other countries not specified should be using metric.
   */
  public static boolean isDefaultLocaleMetric() {
    Locale locale = Locale.getDefault();
    // With no default locale, metric is assumed; any country other than the three listed codes
    // also yields metric.
    if (locale != null) {
      String country = locale.getCountry();
      return !("US".equals(country) || // United States
               "LR".equals(country) || // Liberia
               "MM".equals(country)    // Burma
              );
    } else {
      return true;
    }
  }

  public int getMeasurementUnitId() {
    return measurementUnitId;
  }

  /**
   * Returns the string resource id, not the text; getMeasurementUnitNameFromRes resolves it.
   */
  public int getMeasurementUnitInRes() {
    return measurementUnitNameInRes;
  }

  public String getMeasurementUnitNameFromRes(Context context) {
    return context.getString(getMeasurementUnitInRes());
  }

  public String getMeasurementUnitServerName() {
    return measurementUnitServerName;
  }
}
