/*
 * Robolectric tests of currency conversion and formatting through the shared CurrencyService.
 */
package com.valvovio.droidguide.world.currency;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CurrencyServiceTest {
  @Test
  public void convertsThroughTheEuroRates() {
    CurrencyService service = CurrencyService.get();
    assertEquals(108.0, service.convert(100, "EUR", "USD"), 1e-9);
    // Conversion goes through euros: 108 USD is 108 / 1.08 = 100 EUR, and 100 EUR becomes 85 GBP
    // at the 0.85 rate these checks imply.
    assertEquals(85.0, service.convert(108, "USD", "GBP"), 1e-9);
    assertEquals(42.0, service.convert(42, "GBP", "GBP"), 1e-9);
    // No rate: the amount stays as it is.
    assertEquals(5.0, service.convert(5, "XXX", "EUR"), 1e-9);
  }

  @Test
  public void formatsExactOrRoundedToWholeUnits() {
    Locale old = Locale.getDefault();
    // Formatting depends on the default locale. The test pins it to US and restores it in the
    // finally block for the tests that run afterwards.
    Locale.setDefault(Locale.US);
    try {
      CurrencyService service = CurrencyService.get();
      assertEquals("$1,234.50", service.format(1234.5, "USD", false));
      // Rounding to whole units turns 12.6 into 13 and shows no decimals.
      assertEquals("$13", service.format(12.6, "USD", true));
      // For a code with no known symbol, the amount keeps two decimals and the code follows it.
      assertEquals("12.60 ABCD", service.format(12.6, "ABCD", false));
    } finally {
      Locale.setDefault(old);
    }
  }
}
