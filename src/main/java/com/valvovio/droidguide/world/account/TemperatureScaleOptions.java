/*
 * Maps each temperature scale choice to three forms: an integer id, a localized label from string
 * resources, and the name exchanged with the server. The name and server-name lookups scan the
 * constants in declaration order. They return null when nothing matches, and also for a null or
 * empty query. The deprecated id lookup never returns null. For an unknown id it picks a scale
 * from the device locale through MeasurementUnitOption, so callers always get a usable value.
 */
package com.valvovio.droidguide.world.account;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used to make user choices between two temperature scales,
 * Celsius and Fahrenheit.
 */
public enum TemperatureScaleOptions {
  CELSIUS(1, R.string.temperature_scale_celsius, "Celsius"),
  FAHRENHEIT(2, R.string.temperature_scale_fahrenheit, "Fahrenheit");

  private final int tempScaleId;
  private final int tempScaleNameInRes;
  private final String tempScaleServerName;

  TemperatureScaleOptions(int id, int resourceIdName, String serverName) {
    tempScaleId = id;
    tempScaleNameInRes = resourceIdName;
    tempScaleServerName = serverName;
  }

  @Deprecated
  @Nonnull
  public static TemperatureScaleOptions getById(int id) {
    // For an unknown id, for example 3, the result is CELSIUS when the default locale is metric
    // and FAHRENHEIT otherwise.
    for (TemperatureScaleOptions option : values()) {
      if (id == option.getId()) {
        return option;
      }
    }

    // else return the default option
    return MeasurementUnitOption.isDefaultLocaleMetric() ? CELSIUS : FAHRENHEIT;
  }

  @Nullable
  public static TemperatureScaleOptions getByName(String nameSearch) {
    for (TemperatureScaleOptions option : values()) {
      String optionName = option.getName();
      // The empty check runs before equals, so an empty query never matches, even if a label
      // resolved to an empty string.
      if (!Strings.isNullOrEmpty(nameSearch) && nameSearch.equals(optionName)) {
        return option;
      }
    }

    return null;
  }

  @Nullable
  public static TemperatureScaleOptions getByServerName(String nameSearch) {
    for (TemperatureScaleOptions option : values()) {
      String optionServerName = option.getServerName();
      if (!Strings.isNullOrEmpty(nameSearch) && nameSearch.equals(optionServerName)) {
        return option;
      }
    }

    return null;
  }

  public int getId() {
    return tempScaleId;
  }

  public String getName() {
    return App.get().getString(tempScaleNameInRes);
  }

  /**
   * Labels come out in declaration order with Celsius first, so each list position matches the
   * ordinal of its constant.
   */
  public static List<String> getNames() {
    List<String> list = Lists.newArrayListWithCapacity(values().length);
    for (TemperatureScaleOptions option : values()) {
      list.add(option.getName());
    }
    return list;
  }

  public String getServerName() {
    return tempScaleServerName;
  }
}
