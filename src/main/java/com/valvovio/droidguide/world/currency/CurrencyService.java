package com.valvovio.droidguide.world.currency;

import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.world.account.AccountOptionsData;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Map;

/**
 * Converts prices between currencies and formats them in the user's currency (an account option).
 * Conversion uses the fixed euro rates of the table below.
 */
public class CurrencyService {
  private static final String TAG = "CurrencyService";

  /**
   * The currencies offered to the user, in the order shown, each with the units one euro buys.
   */
  private static final List<CurrencyModel> CURRENCIES = ImmutableList.of(
      new CurrencyModel("EUR", "Euro", 1.0),
      new CurrencyModel("USD", "US Dollar", 1.08),
      new CurrencyModel("GBP", "British Pound", 0.85),
      new CurrencyModel("CHF", "Swiss Franc", 0.96),
      new CurrencyModel("JPY", "Japanese Yen", 162.0),
      new CurrencyModel("CNY", "Chinese Yuan", 7.8),
      new CurrencyModel("AUD", "Australian Dollar", 1.65),
      new CurrencyModel("CAD", "Canadian Dollar", 1.47),
      new CurrencyModel("NZD", "New Zealand Dollar", 1.78),
      new CurrencyModel("SEK", "Swedish Krona", 11.4),
      new CurrencyModel("NOK", "Norwegian Krone", 11.6),
      new CurrencyModel("DKK", "Danish Krone", 7.46),
      new CurrencyModel("PLN", "Polish Zloty", 4.3),
      new CurrencyModel("CZK", "Czech Koruna", 25.0),
      new CurrencyModel("HUF", "Hungarian Forint", 390.0),
      new CurrencyModel("RUB", "Russian Ruble", 100.0),
      new CurrencyModel("TRY", "Turkish Lira", 35.0),
      new CurrencyModel("INR", "Indian Rupee", 90.0),
      new CurrencyModel("THB", "Thai Baht", 38.5),
      new CurrencyModel("SGD", "Singapore Dollar", 1.45),
      new CurrencyModel("HKD", "Hong Kong Dollar", 8.4),
      new CurrencyModel("KRW", "South Korean Won", 1450.0),
      new CurrencyModel("BRL", "Brazilian Real", 6.0),
      new CurrencyModel("MXN", "Mexican Peso", 19.5),
      new CurrencyModel("ZAR", "South African Rand", 20.0),
      new CurrencyModel("AED", "UAE Dirham", 3.97),
      new CurrencyModel("ILS", "Israeli New Shekel", 4.0),
      new CurrencyModel("IDR", "Indonesian Rupiah", 17500.0));

  private static CurrencyService instance;

  /**
   * Filled only in the constructor and never changed after, so lookups after get() returns need no
   * lock.
   */
  private final Map<String, CurrencyModel> currencies = Maps.newHashMap();

  private CurrencyService() {
    for (CurrencyModel currency : CURRENCIES) {
      currencies.put(currency.getCode(), currency);
    }
  }

  /**
   * Synchronized so that two threads calling at once can't each build an instance.
   */
  public static synchronized CurrencyService get() {
    if (instance == null) {
      instance = new CurrencyService();
    }
    return instance;
  }

  /**
   * Converts an amount between two currency codes. A code the table lacks leaves the amount as it
   * is (logged), so a price is never lost for want of a rate.
   */
  public double convert(double amount, String from, String to) {
    // Equal codes need no rate, so a code missing from the table still passes through unchanged. A
    // null target with a non-null source goes on and fails the lookup below.
    if (from == null || from.equals(to)) {
      return amount;
    }
    CurrencyModel fromCurrency = currencies.get(from);
    CurrencyModel toCurrency = currencies.get(to);
    if (fromCurrency == null || toCurrency == null) {
      Log.w(TAG, "No rate to convert " + from + " to " + to);
      return amount;
    }
    // Goes through the euro. For example, 100 USD to GBP is 100 / 1.08 * 0.85 ≈ 78.70.
    return amount / fromCurrency.getPerEuro() * toCurrency.getPerEuro();
  }

  /**
   * Formats an amount in the given currency with the default locale's number format; approximate
   * amounts are rounded to whole units.
   */
  String format(double amount, String currencyCode, boolean approx) {
    NumberFormat format = NumberFormat.getCurrencyInstance();
    try {
      // setCurrency also sets the currency's own fraction digits, so JPY shows none. A code that
      // is not ISO 4217 makes getInstance throw IllegalArgumentException.
      format.setCurrency(Currency.getInstance(currencyCode));
    } catch (IllegalArgumentException e) {
      // Not an ISO code: the number with the code after it.
      format = NumberFormat.getNumberInstance();
      format.setMinimumFractionDigits(approx ? 0 : 2);
      format.setMaximumFractionDigits(approx ? 0 : 2);
      return format.format(amount) + " " + currencyCode;
    }
    // This runs after setCurrency, because setCurrency would otherwise put back the currency's
    // default fraction digits.
    if (approx) {
      format.setMinimumFractionDigits(0);
      format.setMaximumFractionDigits(0);
    }
    return format.format(amount);
  }

  /**
   * Converts an amount from the given currency into the user's currency and formats it. When no
   * rate is known for either currency the amount is shown in its own currency.
   */
  public String formatToUsersCurrency(double amount, String currencyCode, boolean approx) {
    String usersCurrency = AccountOptionsData.getInstance().getCurrency().getCurrencyCode();
    // Both codes must be in the table. Otherwise convert would hand back the unconverted amount,
    // and it would then be labelled with the user's currency.
    if (currencies.containsKey(currencyCode) && currencies.containsKey(usersCurrency)) {
      return format(convert(amount, currencyCode, usersCurrency), usersCurrency, approx);
    }
    return format(amount, currencyCode, approx);
  }

  /**
   * The currencies the user can choose from, with their names, in display order.
   */
  public List<CurrencyModel> getCurrenciesWithName() {
    // The list is immutable, so callers can't reorder or change the table.
    return CURRENCIES;
  }
}
