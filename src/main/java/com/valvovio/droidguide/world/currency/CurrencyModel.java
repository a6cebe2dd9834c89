package com.valvovio.droidguide.world.currency;

/**
 * A currency the app can convert to and from: its ISO 4217 code, its English name and how many
 * units of it one euro buys.
 */
public class CurrencyModel {
  private final String code;
  private final String name;
  /**
   * CurrencyService divides by this rate, so it has to be above zero. For example, 1.08 means one
   * euro buys 1.08 units.
   */
  private final double perEuro;

  public CurrencyModel(String code, String name, double perEuro) {
    this.code = code;
    this.name = name;
    this.perEuro = perEuro;
  }

  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  /**
   * Units of this currency worth one euro.
   */
  public double getPerEuro() {
    return perEuro;
  }

  @Override
  public String toString() {
    return code + " " + name;
  }
}
