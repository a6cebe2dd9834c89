/*
 * Represents a bookable tour as a Place. It is filled either from database columns through the
 * @Column fields or from a JSON string by valueOf. The id prefix or the vendor number identifies
 * the vendor, and that choice drives the website and quote URLs and the booking flow. Prices are
 * stored per currency: getPriceString picks one to display, and calculatePriceEur feeds
 * setPriceValue with a single EUR figure. The article is parsed lazily from articleJson and
 * cached, and the description is derived from it on first use.
 */
package com.valvovio.droidguide.world.tour;

import android.net.Uri;
import android.util.Log;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.article.ArticleProvider;
import com.valvovio.droidguide.world.currency.CurrencyService;
import com.valvovio.droidguide.world.location.Article;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.TransactionType;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.Column;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tour extends Place implements ArticleProvider, Serializable {
  private static final String VIATOR_TOUR_PREFIX = "TR__";
  public static final String GYG_PARTNER_ID = "GYG_PARTNER_ID_PLACEHOLDER";
  public static final String GYG_PARTNER_ID_QUERY_PARAMETER = "partner_id";
  public static final String GYG_TOUR_PREFIX = "GYG__";
  public static final String WITHLOCALS_TOUR_PREFIX = "WL__";
  public static final String TICKETBAR_TOUR_PREFIX = "TB__";
  public static final String BEMYGUEST_TOUR_PREFIX = "BMG__";

  /**
   * Vendor numbers stored in the vendor column; each isX method accepts either the matching number
   * or the matching id prefix.
   */
  private static final int VIATOR_VENDOR = 1;
  private static final int GYG_VENDOR = 2;
  private static final int WITHLOCALS_VENDOR = 3;
  private static final int TICKETBAR_VENDOR = 4;
  private static final int BEMYGUEST_VENDOR = 5;

  @Column("article")
  private String articleJson;

  @Column("description")
  private String description;

  @Column("_id")
  private String id;

  @Column("locid")
  private String locId;

  @Column("name")
  private String name;

  @Column("price_retail")
  private double price;

  @Column("price_retail_currency")
  private String priceCurrency;

  @Column("price_text")
  private String priceText;

  @Column("price_eur")
  private double price_eur;

  @Column("price_gbp")
  private double price_gbp;

  @Column("price_usd")
  private double price_usd;

  @Column("score")
  private double score;

  @Column("duration_in_days")
  private double durationDays;

  @Column("type")
  private String type;

  @Column("url")
  private String url;

  @Column("vendor")
  private int vendor;

  @Column("vendor_location")
  private String vendorLocation;

  /**
   * Cache for the parsed articleJson; it stays null until getArticle runs.
   */
  private Article article;

  /**
   * Returns the first positive price in the order EUR, USD, GBP, then the retail price in its own
   * currency, converting to EUR where needed. For example, with only price 30 and priceCurrency
   * "CHF", the result is the converted value of 30 CHF. Returns 0 if no price is positive or the
   * retail currency is empty.
   */
  private double calculatePriceEur() {
    double priceEur = 0;
    if (price_eur > 0) {
      priceEur = price_eur;
    } else if (price_usd > 0) {
      priceEur = CurrencyService.get().convert(price_usd, "USD", "EUR");
    } else if (price_gbp > 0) {
      priceEur = CurrencyService.get().convert(price_gbp, "GBP", "EUR");
    } else if (price > 0 && !Strings.isNullOrEmpty(priceCurrency)) {
      priceEur = CurrencyService.get().convert(price, priceCurrency, "EUR");
    }
    return priceEur;
  }

  /**
   * Strips the first matching vendor prefix, so "GYG__123" becomes "123". An id with no known
   * prefix is returned unchanged. No prefix is a prefix of another, so the order of the checks
   * does not affect the result.
   */
  public static String codeFor(@Nonnull String id) {
    if (id.startsWith(VIATOR_TOUR_PREFIX)) {
      return id.substring(VIATOR_TOUR_PREFIX.length());
    } else if (id.startsWith(GYG_TOUR_PREFIX)) {
      return id.substring(GYG_TOUR_PREFIX.length());
    } else if (id.startsWith(WITHLOCALS_TOUR_PREFIX)) {
      return id.substring(WITHLOCALS_TOUR_PREFIX.length());
    } else if (id.startsWith(TICKETBAR_TOUR_PREFIX)) {
      return id.substring(TICKETBAR_TOUR_PREFIX.length());
    } else if (id.startsWith(BEMYGUEST_TOUR_PREFIX)) {
      return id.substring(BEMYGUEST_TOUR_PREFIX.length());
    }
    return id;
  }

  public static boolean isTourId(String id) {
    return id.startsWith(VIATOR_TOUR_PREFIX) ||
        id.startsWith(GYG_TOUR_PREFIX) ||
        id.startsWith(WITHLOCALS_TOUR_PREFIX) ||
        id.startsWith(TICKETBAR_TOUR_PREFIX) ||
        id.startsWith(BEMYGUEST_TOUR_PREFIX);
  }

  /**
   * Returns null when the id has none of the five prefixes.
   */
  public static String providerFor(@Nonnull String id) {
    if (id.startsWith(VIATOR_TOUR_PREFIX)) {
      return "viator";
    } else if (id.startsWith(GYG_TOUR_PREFIX)) {
      return "gyg";
    } else if (id.startsWith(WITHLOCALS_TOUR_PREFIX)) {
      return "withlocals";
    } else if (id.startsWith(TICKETBAR_TOUR_PREFIX)) {
      return "ticketbar";
    } else if (id.startsWith(BEMYGUEST_TOUR_PREFIX)) {
      return "bemyguest";
    }
    return null;
  }

  /**
   * Returns null if any required key (id, name, intro, score, duration_in_days, url) is missing or
   * has the wrong type. The error is logged together with the whole input.
   */
  @Nullable
  public static Tour valueOf(String json) {
    Tour tour = new Tour();
    try {
      JSONObject jsonObject = new JSONObject(json);
      tour.id = jsonObject.getString("id");
      tour.locId = Network.optString(jsonObject, "location_id");
      tour.name = jsonObject.getString("name");
      tour.articleJson = jsonObject.getString("intro");
      tour.score = jsonObject.getDouble("score");
      tour.durationDays = jsonObject.getDouble("duration_in_days");
      // optDouble yields NaN for a missing key, and NaN fails every "> 0" test, so a missing price
      // is skipped just like a zero one.
      tour.price_usd = jsonObject.optDouble("price_usd");
      tour.price_eur = jsonObject.optDouble("price_eur");
      tour.price_gbp = jsonObject.optDouble("price_gbp");
      tour.url = jsonObject.getString("url");
      tour.type = Network.optString(jsonObject, "type");
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to decode tour JSON: " + json, e);
      tour = null;
    }
    return tour;
  }

  @Override
  public void createBookUserEvent() {
    super.createBookUserEvent("tour", getWebsiteUrl());
  }

  /**
   * Equality and hashCode both rest only on getId, so two tours with the same id are equal
   * whatever their other fields hold.
   */
  @Override
  public boolean equals(Object obj) {
    return this == obj || obj != null && obj instanceof Tour && ((Tour)obj).getId().equals(getId());
  }

  /**
   * Parses articleJson at most once per instance while the result is non-null. A null parse result
   * is retried on the next call. The locationStore argument is not used.
   */
  @Override
  public Article getArticle(LocationStore locationStore) {
    if (article == null) {
      article = Article.valueOf(articleJson);
    }
    return article;
  }

  @Override
  public String getByline() {
    return "";
  }

  /**
   * getArticle fills the article field before it is read here, which is why the field can be used
   * directly. A description that is already set is never replaced.
   */
  @Override
  public String getDescriptionHtml(LocationStore locationStore) {
    if (Strings.isNullOrEmpty(description) && getArticle(locationStore) != null) {
      description = article.getDescriptionHtml();
    }
    return description;
  }

  @Override
  public String getIcon() {
    return "tours";
  }

  @Override
  @Nonnull
  public String getId() {
    return id;
  }

  @Override
  public String getImageId() {
    return id;
  }

  @Override
  public String getIntro() {
    return description;
  }

  @Override
  public double getLatitude() {
    return 0;
  }

  @Override
  public String getListViewPrice() {
    return getPriceString(true);
  }

  @Override
  public double getLongitude() {
    return 0;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getParentId() {
    return locId;
  }

  @Override
  public String getPrice() {
    return getPriceString(false);
  }

  /**
   * First looks for a positive price in the user's currency, then falls back to EUR, USD, GBP and
   * finally the retail price. For example, a GBP user with price_gbp 0 and price_eur 12 gets 12
   * EUR passed to formatToUsersCurrency. Returns null when no price is positive.
   */
  public String getPriceString(boolean rounded) {
    String currency = null;
    double value = 0;
    String usersCurrency = AccountOptionsData.getInstance().getCurrency().getCurrencyCode();
    // Try to find an offer in the user's currency.
    if ("USD".compareToIgnoreCase(usersCurrency) == 0 && price_usd > 0) {
      value = price_usd;
      currency = "USD";
    } else if ("EUR".compareToIgnoreCase(usersCurrency) == 0 && price_eur > 0) {
      value = price_eur;
      currency = "EUR";
    } else if ("GBP".compareToIgnoreCase(usersCurrency) == 0 && price_gbp > 0) {
      value = price_gbp;
      currency = "GBP";
    } else if (priceCurrency != null && priceCurrency.compareToIgnoreCase(usersCurrency) == 0
        && price > 0) {
      value = price;
      currency = priceCurrency;
    }
    // If the user's currency is not available, take a strong one.
    else if (price_eur > 0) {
      value = price_eur;
      currency = "EUR";
    } else if (price_usd > 0) {
      value = price_usd;
      currency = "USD";
    } else if (price_gbp > 0) {
      value = price_gbp;
      currency = "GBP";
    } else if (price > 0) {
      value = price;
      currency = priceCurrency;
    }
    return currency != null ? CurrencyService.get()
        .formatToUsersCurrency(value, currency, rounded) : null;
  }

  public String getQuoteRequestUrl() {
    StringBuilder sb = new StringBuilder();
    sb.append("quoterequest://");
    if (isWithLocals()) {
      sb.append("withlocals");
    }
    sb.append("/").append(Network.urlEncode(getId()));
    return sb.toString();
  }

  public TransactionType getTransactionType() {
    return TransactionType.fromUrl(url);
  }

  /**
   * Maps the generic type "tours" to null, so callers only ever see a more specific type.
   */
  public String getType() {
    return "tours".equals(type) ? null : type;
  }

  @Override
  public double getScore() {
    return score;
  }

  @Override
  public String getSnippet() {
    return null;
  }

  @Override
  public String getUrl() {
    return "/tour/" + Network.urlEncode(this.getId());
  }

  @Override
  public int getUsableIcon() {
    return R.drawable.ic_act_tours;
  }

  /**
   * A null or empty url is returned as it is. For the GYG vendor, the partner_id parameter is
   * appended only when absent, so calling this repeatedly, or with a url that already carries it,
   * does not add it twice.
   */
  @Override
  public String getWebsiteUrl() {
    if (Strings.isNullOrEmpty(url)) {
      return url;
    }
    if (isGetYourGuide()) {
      // Add the GYG partner ID if not yet present.
      Uri uri = Uri.parse(url);
      String gygPartnerIdValue = uri.getQueryParameter(GYG_PARTNER_ID_QUERY_PARAMETER);
      if (gygPartnerIdValue == null) {
        return uri.buildUpon().appendQueryParameter(GYG_PARTNER_ID_QUERY_PARAMETER, GYG_PARTNER_ID)
            .build().toString();
      }
    }
    return url;
  }

  @Override
  public boolean hasArticle() {
    return Strings.isNullOrEmpty(description);
  }

  @Override
  public boolean hasImage() {
    // All tours have images.
    return true;
  }

  @Override
  public boolean hasLongerDescription() {
    return false;
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  public boolean isBeMyGuest() {
    return vendor == BEMYGUEST_VENDOR || id.startsWith(BEMYGUEST_TOUR_PREFIX);
  }

  @Override
  public boolean isContentGenerated() {
    return false;
  }

  public boolean isGetYourGuide() {
    return vendor == GYG_VENDOR || id.startsWith(GYG_TOUR_PREFIX);
  }

  public boolean isTicketbar() {
    return vendor == TICKETBAR_VENDOR || id.startsWith(TICKETBAR_TOUR_PREFIX);
  }

  public boolean isViator() {
    return vendor == VIATOR_VENDOR || id.startsWith(VIATOR_TOUR_PREFIX);
  }

  public boolean isWithLocals() {
    return vendor == WITHLOCALS_VENDOR || id.startsWith(WITHLOCALS_TOUR_PREFIX);
  }

  /**
   * The vendor's id for the tour's destination (Viator's destination id for Viator tours).
   */
  public String getViatorLocation() {
    return vendorLocation;
  }

  public int rawVendor() {
    return vendor;
  }

  /**
   * Stores the EUR figure from calculatePriceEur through the inherited setPriceValue(double); it
   * stores 0 when no price is known.
   */
  public void setPriceValue() {
    setPriceValue(calculatePriceEur());
  }
}
