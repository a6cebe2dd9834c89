package com.valvovio.droidguide.world.account;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user's distance unit, with a numeric id for the older local preference, a string resource
 * for the label and the name exchanged with the server ("MeasurementUnit" user property). It also
 * formats distances, given in metres, in that unit.
 */
public enum MeasurementUnitOption {
  /**
   * The arguments are: the id, the label, the server name, the metres per big unit, its format,
   * and the metres per small unit with its format. For example, a mile is 1609.344 m and a foot
   * 0.3048 m.
   */
  KILOMETERS(1, R.string.measurementUnitKilometers, "Kilometers", 1000, R.string.distance_km,
      1, R.string.distance_m),
  MILES(2, R.string.measurementUnitMiles, "Miles", 1609.344, R.string.distance_miles,
      0.3048, R.string.distance_feet);

  /** Below one tenth of the big unit, distances are shown in the small unit (m or ft). */
  private static final double SMALL_UNIT_BELOW = 0.1;
  /** From ten big units on, distances are shown without decimals. */
  private static final double NO_DECIMALS_FROM = 10;

  private final int id;
  private final int name;
  private final String serverName;
  private final double metresPerUnit;
  private final int unitFormat;
  private final double metresPerSmallUnit;
  private final int smallUnitFormat;

  MeasurementUnitOption(int id, int name, String serverName, double metresPerUnit, int unitFormat,
      double metresPerSmallUnit, int smallUnitFormat) {
    this.id = id;
    this.name = name;
    this.serverName = serverName;
    this.metresPerUnit = metresPerUnit;
    this.unitFormat = unitFormat;
    this.metresPerSmallUnit = metresPerSmallUnit;
    this.smallUnitFormat = smallUnitFormat;
  }

  /**
   * An unknown id (-1 when the preference was never set) gives the locale's default unit.
   */
  @Nonnull
  public static MeasurementUnitOption getById(int id) {
    // The ids 1 and 2 are stored in the local preference, so renumbering them would change every
    // saved choice.
    for (MeasurementUnitOption option : values()) {
      if (option.id == id) {
        return option;
      }
    }
    // Any id that matches no option falls back to the unit of the default locale.
    return isDefaultLocaleMetric() ? KILOMETERS : MILES;
  }

  /**
   * Looks up the localized label as {@link #getNames()} lists it; null when none matches.
   */
  @Nullable
  public static MeasurementUnitOption getByName(String nameSearch) {
    if (Strings.isNullOrEmpty(nameSearch)) {
      return null;
    }
    for (MeasurementUnitOption option : values()) {
      // This compares the localized label, which changes with the app language. Look up by server
      // name to match a stored value.
      if (nameSearch.equals(option.getName())) {
        return option;
      }
    }
    return null;
  }

  /**
   * Looks up the server's name ("Kilometers", "Miles"); null when none matches.
   */
  @Nullable
  public static MeasurementUnitOption getByServerName(String nameSearch) {
    if (Strings.isNullOrEmpty(nameSearch)) {
      return null;
    }
    for (MeasurementUnitOption option : values()) {
      // The match is exact and case-sensitive, so "miles" matches no option.
      if (nameSearch.equals(option.serverName)) {
        return option;
      }
    }
    return null;
  }

  /**
   * The localized labels in declaration order.
   */
  public static List<String> getNames() {
    List<String> names = Lists.newArrayListWithCapacity(values().length);
    for (MeasurementUnitOption option : values()) {
      names.add(option.getName());
    }
    return names;
  }

  /**
   * As {@link MeasurementUnitOptions#isDefaultLocaleMetric()}.
   */
  public static boolean isDefaultLocaleMetric() {
    return MeasurementUnitOptions.isDefaultLocaleMetric();
  }

  public String getName() {
    return App.get().getString(name);
  }

  public String getServerName() {
    return serverName;
  }

  /**
   * A distance for display: under a tenth of the unit in metres or feet ("850 m", "300 ft"), under
   * ten units with one decimal ("2.4 km"), from ten on without decimals ("12 mi").
   */
  public String formatForDisplay(int metres) {
    // Integer metres divided by a double give a fractional value. For example, 80 m is 0.08 km,
    // which is under 0.1, so it is shown as "80" metres. 100 m is 0.062 mi, which gives 100 /
    // 0.3048 = 328 feet.
    double units = metres / metresPerUnit;
    if (units < SMALL_UNIT_BELOW) {
      return App.get().getString(smallUnitFormat,
          String.valueOf(Math.round(metres / metresPerSmallUnit)));
    }
    // The boundary applies before rounding: 9960 m is 9.96 km and keeps one decimal, printing
    // "10.0". 10000 m prints "10".
    return formatForDisplay(metres, units < NO_DECIMALS_FROM ? 1 : 0);
  }

  /**
   * A distance in the big unit (km or mi) with the given number of decimals, e.g. "2.4 km".
   */
  public String formatForDisplay(int metres, int decimals) {
    // A negative decimals value is treated as 0. The default locale picks the decimal separator,
    // e.g. "2,4" where the comma is used.
    String number = String.format(Locale.getDefault(), "%." + Math.max(0, decimals) + "f",
        metres / metresPerUnit);
    return App.get().getString(unitFormat, number);
  }
}
