/*
 * Abstract base for points of interest that adds shared behaviour on top of accessors each
 * subclass supplies. It derives picture URLs from the id and resolves the parent-location chain
 * lazily through the bundled LocationStore. It also turns the price string into list-view text and
 * stores a numeric price converted into euros through CurrencyService. Subclasses that support
 * booking record outbound click events by calling the protected createBookUserEvent overload.
 */
package com.valvovio.droidguide.world.location;

import android.content.res.Resources;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.currency.CurrencyService;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Place extends NameWithLocation implements LocationChild, Searchable, Serializable {
  public static final String PRICE_VALUE_CURRENCY_CODE = "EUR";

  /**
   * Negative means unset: priceValueSet tests >= 0, and getPriceValue reports 0 until a value is
   * stored.
   */
  private double priceValue = -1;

  /**
   * Transient, so after deserialization the flag reads false again and the lookup is repeated.
   */
  private transient LocationSnippet parentLocation = null;
  private transient boolean parentLocationSet = false;

  public static String cleanText(String text, String title) {
    // Only applies when text starts with an h2 whose content begins with title; that heading and
    // everything up to the next "<h2" are dropped while the next heading is kept. DOTALL lets the
    // lazy match cross newlines.
    Pattern pat = Pattern.compile("^<h2.*?>" + title + ".*?<h2", Pattern.DOTALL);
    Matcher matcher = pat.matcher(text);
    return matcher.replaceFirst("<h2");
  }

  public static String getDatabaseImageId(String url) {
    if (Strings.isNullOrEmpty(url)) {
      return null;
    }
    if (!isValvovioPictureUrl(url)) {
      return null;
    }
    // For example, ".../abc123.jpg" yields "abc123"; a URL with no dot after its last slash yields
    // null.
    int slashPos = url.lastIndexOf('/');
    int dotPos = url.lastIndexOf('.');
    if (slashPos != -1 && dotPos != -1 && slashPos <= dotPos) {
      return url.substring(slashPos + 1, dotPos);
    }
    return null;
  }

  public static boolean isValvovioPictureUrl(String url) {
    return url.startsWith("http://pic.imagehost.example/");
  }

  public void createBookUserEvent() {
    // Base version always throws; subclasses override it and pass their tag and booking URL to the
    // protected overload.
    throw new UnsupportedOperationException();
  }

  /**
   * To be called by subclasses within createBookUserEvent.
   */
  protected void createBookUserEvent(String tag, String bookingUrl) {
    // A JSONException is only logged, and the event is still recorded with whatever fields were
    // added before the failure.
    JSONObject data = new JSONObject();
    try {
      data.put("booking_url", Strings.nullToEmpty(bookingUrl));
      data.put("poi_id", getId());
      data.put("price", getPrice());
      data.put("name", getName());
    } catch (JSONException e) {
      Log.e("TravelGuide", "Failed to prepare user event", e);
    }
    UserEvent.addUserEvent(tag, "out_click", getParentId(), data);
  }

  protected String createFullPictureUrl() {
    return ImageDownloadService.createPictureUrl(getId(), true);
  }

  protected String createThumbnailPictureUrl() {
    return ImageDownloadService.createPictureUrl(getId(), false);
  }

  @Nullable
  public String getBookingCode() {
    return null;
  }

  @Override
  public abstract String getByline();

  /**
   * Returns the description based on the data in the passed location store.
   */
  public abstract String getDescriptionHtml(LocationStore archive);

  public GuideUrl getGuideUrl() {
    return new GuideUrl(getUrl(), getName());
  }

  @Override
  public abstract String getIcon();

  @Override
  public abstract String getImageId();

  public abstract String getIntro();

  @Override
  public abstract double getLatitude();

  /**
   * Generally called for list views
   */
  public abstract String getListViewPrice();

  @Override
  public abstract double getLongitude();

  @Nullable
  @Override
  public abstract String getParentId();

  /**
   * Get the parent location (e.g. city level) of the current location.
   */
  @Nullable
  public LocationSnippet getParentLocation() {
    // The separate flag memoizes the lookup even when it finds nothing, so a missing parent is not
    // looked up again.
    if (!parentLocationSet) {
      String parentId = getParentId();
      if (!Strings.isNullOrEmpty(parentId)) {
        parentLocation = LocationStore.getBundledStore().getSlimLocation(parentId);
      }
      parentLocationSet = true;
    }
    return parentLocation;
  }

  /**
   * @return Returns a list of parent locations starting from the topmost parent.
   */
  protected List<LocationSnippet> getParentLocations() {
    // Walks upward, each parent asking for its own parent, until one has none; then reverses so
    // the topmost ancestor comes first.
    Place place = this;
    List<LocationSnippet> locs = Lists.newArrayList();
    while (true) {
      LocationSnippet tmp = place.getParentLocation();
      if (tmp == null) {
        break;
      }
      locs.add(tmp);
      place = tmp;
    }
    Collections.reverse(locs);
    return locs;
  }

  @Override
  public String getPictureUrl() {
    return createFullPictureUrl();
  }

  public abstract String getPrice();

  /**
   * Returns a price indicator that should be displayed in the list view for a POI.
   */
  public String getPriceForListView(Resources res) {
    String price = getPrice();
    // Price estimate not available.
    if (Strings.isNullOrEmpty(price) || !price.startsWith("$")) {
      return res.getString(R.string.price_estimate_unavailable);
    }
    // Cheap ($) or expensive ($$$$).
    return price;
  }

  public final double getPriceValue() {
    if (priceValueSet()) {
      return priceValue;
    }
    return 0;
  }

  @Override
  public abstract String getSnippet();

  @Override
  public String getThumbnailUrl() {
    return createThumbnailPictureUrl();
  }

  @Override
  public abstract String getUrl();

  public abstract String getWebsiteUrl();

  public abstract boolean hasImage();

  public abstract boolean hasLongerDescription();

  public boolean isCheap() {
    // True only for the exact single-"$" tier.
    return "$".equals(getPrice());
  }

  public abstract boolean isContentGenerated();

  public final boolean priceValueSet() {
    return priceValue >= 0;
  }

  public final void setPriceValue(double priceValue) {
    this.priceValue = priceValue;
  }

  public void setPriceValue(double priceValue, String currencyCode) {
    CurrencyService currencyService = CurrencyService.get();
    // Stored in EUR so prices given in different currencies can be compared.
    this.priceValue = currencyService.convert(priceValue, currencyCode, PRICE_VALUE_CURRENCY_CODE);
  }

  @Override
  public String toString() {
    return new StringBuilder(getId()).append(" ").append(getName()).toString();
  }
}
