/*
 * Checks how MeasurementUnitOption formats distances given in metres and how it maps server names,
 * display names and stored ids to options. The default locale is pinned for each case and restored
 * afterwards.
 */
package com.valvovio.droidguide.world.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvovio.droidguide.world.App;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MeasurementUnitOptionTest {
  /**
   * Captured when the test object is made, so restoreLocale can put back whatever default the JVM
   * had.
   */
  private final Locale locale = Locale.getDefault();

  @After
  public void restoreLocale() {
    Locale.setDefault(locale);
  }

  @Test
  public void distancesInMetresAreShownInTheUnitWithTheirPrecision() {
    // The UK locale fixes the decimal point, so the expected strings do not depend on the
    // machine's locale.
    Locale.setDefault(Locale.UK);
    assertEquals("85 m", MeasurementUnitOption.KILOMETERS.formatForDisplay(85));
    // 2350 m is over a kilometre and shown with one decimal, 2.35 as 2.4; at 12400 m the decimal
    // is dropped.
    assertEquals("2.4 km", MeasurementUnitOption.KILOMETERS.formatForDisplay(2350));
    assertEquals("12 km", MeasurementUnitOption.KILOMETERS.formatForDisplay(12400));
    assertEquals("2.35 km", MeasurementUnitOption.KILOMETERS.formatForDisplay(2350, 2));
    // 30 m is about 98.4 ft, so short distances show whole feet; 1609 m is one mile with one
    // decimal, and 25000 m, about 15.5 mi, rounds to 16.
    assertEquals("98 ft", MeasurementUnitOption.MILES.formatForDisplay(30));
    assertEquals("1.0 mi", MeasurementUnitOption.MILES.formatForDisplay(1609));
    assertEquals("16 mi", MeasurementUnitOption.MILES.formatForDisplay(25000));
  }

  @Test
  public void serverNamesLabelsAndUnknownIdsMapToOptions() {
    assertEquals(MeasurementUnitOption.MILES, MeasurementUnitOption.getByServerName("Miles"));
    assertNull(MeasurementUnitOption.getByServerName("Furlongs"));
    assertEquals(MeasurementUnitOption.KILOMETERS,
        MeasurementUnitOption.getByName(MeasurementUnitOption.getNames().get(0)));
    Locale.setDefault(Locale.US);
    // An id of -1 falls back on the locale: miles for the US, kilometres for Germany.
    assertEquals(MeasurementUnitOption.MILES, MeasurementUnitOption.getById(-1));
    Locale.setDefault(Locale.GERMANY);
    assertEquals(MeasurementUnitOption.KILOMETERS, MeasurementUnitOption.getById(-1));
    // Id 2 maps to miles while the locale is still Germany, so a known id overrides the locale
    // default.
    assertEquals(MeasurementUnitOption.MILES, MeasurementUnitOption.getById(2));
  }
}
