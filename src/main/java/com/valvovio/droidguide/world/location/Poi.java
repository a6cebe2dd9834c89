/*
 * Models a point of interest that is filled either by the column mapper from stored rows or by
 * valueOf from a JSON string. It answers the questions the rest of the app asks about a place:
 * position, type, opening state, icon and booking link. Several values are derived on first use
 * and cached in fields: the parsed article, the description, the opening-hour segments, the
 * drawable icon and the activity id. Later calls return the cached result even if the backing text
 * changes. Booking support builds a link from bookingUrl, a device-based tracking label and search
 * criteria from HotelBookingService. Opening-hour checks parse the openingHours text into segments
 * and report open when any segment matches.
 */
package com.valvovio.droidguide.world.location;

import android.location.Location;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.util.Device;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.Property;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.article.ArticleProvider;
import com.valvovio.droidguide.world.booking.HotelBookingService;
import com.valvovio.droidguide.world.currency.CurrencyService;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.image.Photo;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.Column;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction for a place of interest.
 */
public class Poi extends Place implements ArticleProvider, Serializable {

  /**
   * isHotel matches these exactly and case-sensitively, so a poitype of "Hotel" or other wording
   * is not treated as a hotel.
   */
  public static final List<String> HOTEL_TYPES = Lists.newArrayList(new String[]{"hotel", "hotel casino", "spa hotel"});

  public static final String HOTEL_TYPE = "hotel";

  public static final String BANK_TYPE = "bank";

  public static final String RESTAURANT_TYPE = "restaurant";

  public static final String BOOKING_COM_BOOKING_PROVIDER = "www.booking.com";

  /**
   * bookingIdToBookingCode strips this prefix, so "bkn__123" gives the code "123"; IDs without the
   * prefix give no code.
   */
  public static final String BOOKING_ID_PREFIX = "bkn__";

  @Column("_id")
  private String id;

  @Column("locid")
  private String locid;

  @Column("lng")
  private double lng;

  @Column("lat")
  private double lat;

  @Column("article")
  private String articleJson;

  @Column("description")
  private String description;

  @Column("is_generated_content")
  private boolean isGeneratedContent;

  /**
   * Some of the intros contain html encoding,
   * like &deg; as degree sign.
   */
  @Column("intro")
  private String intro;

  @Column("snippet")
  private String snippet;

  @Column("price")
  private String price;

  @Column("min_price")
  private double minPrice;

  @Column("min_price_currency")
  private String minPriceCurrency;

  /**
   * Defaults to false, so hasLongerDescription can report a longer description unless a stored row
   * sets it.
   */
  @Column("intro_equals_description")
  private boolean introEqualsDescription = false;

  @Column("score")
  private double score;

  @Column("booking_review_score")
  private double bookingReviewScore;

  @Column("booking_review_count")
  private int bookingReviewCount;

  @Column("opening_hours")
  private String openingHours;

  @Column("address")
  protected String address;

  @Column("name")
  private String name;

  /**
   * Defaults to true, and valueOf never sets it, so a POI decoded from JSON is suggestable unless
   * isSuggestable rejects it as a hotel.
   */
  @Column("is_suggestable")
  private boolean suggestable = true;

  @Column("has_image")
  private boolean hasImage;

  @Column("facebookid")
  private String facebookId;

  @Column("booking_url")
  private String bookingUrl;

  @Column("booking_id")
  private String bookingId;

  @Column("poitype")
  private String poitype;

  @Column("icon")
  private String iconName;

  @Column("activity_id")
  protected String activityId;

  /**
   * Not a mapped column; it is filled only through setPoiFeature and stays null until then.
   */
  private List<PoiFeature> poiFeature;

  /**
   * Raw JSON for a photo; getBestPhoto decodes it again on each call rather than caching it.
   */
  @Column("best_picture")
  private String bestPictureJson;

  /**
   * !!! WARNING - this will be serialized to save state!!!
   */
  private Article article;

  /**
   * !!! WARNING - this will be serialized to save state!!!
   */
  private List<OpeningHourSegment> openingHourSegments;

  private boolean fromBaselineData = true;
  private boolean closed = false;
  /**
   * Set by valueOf or setPictureUrl; while it is null, getPictureUrl falls back to the superclass
   * value.
   */
  String pictureUrl = null;

  /**
   * Drawable id cached by getUsableIcon; ICON_NOT_LOADED marks that no lookup has produced an icon
   * yet.
   */
  private int icon = ICON_NOT_LOADED;
  private static final int ICON_NOT_LOADED = -1;

  @Override
  public void createBookUserEvent() {
    // A booking event needs a booking URL, so calling this on a POI without one is treated as a
    // caller error.
    if (!isBookable()) {
      throw new IllegalStateException();
    }
    super.createBookUserEvent(getPoiType(), getBookingUrl());
  }

  /**
   * Returns the _id column.
   */
  @Override
  public String getId() {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Accesses the parent location Id (Foreign key).
   */
  @Override
  public String getParentId() {
    return locid;
  }

  public void setParentId(String locid) {
    this.locid = locid;
  }

  public Photo getBestPhoto() {
    // Null, empty and malformed JSON all give null; only the malformed case is logged.
    if (!Strings.isNullOrEmpty(bestPictureJson)) {
      try {
        return Photo.fromJson(bestPictureJson);
      } catch (JSONException e) {
        Log.w("Valvovio", "Best picture json failed: " + bestPictureJson);
      }
    }
    return null;
  }

  @Override
  public double getLongitude() {
    return lng;
  }

  protected void setLng(double lng) {
    this.lng = lng;
  }

  @Override
  public double getLatitude() {
    return lat;
  }

  protected void setLat(double lat) {
    this.lat = lat;
  }

  @Override
  public Article getArticle(LocationStore locationStore) {
    // Parses articleJson on first use and keeps the result in article; if parsing yields null, the
    // next call parses again.
    if (article == null) {
      article = Article.valueOf(articleJson);
    }
    return article;
  }

  @Override
  public String getDescriptionHtml(LocationStore locationStore) {
    // An empty description is filled from the article on the first call and stored, so later calls
    // skip the article. If there is no article, the stored null or empty value is returned.
    if (Strings.isNullOrEmpty(description)) {
      if (getArticle(locationStore) != null) {
        // Reads the field directly because the getArticle call just above has cached it.
        description = article.getDescriptionHtml();
      }
    }
    return description;
  }

  public void setDescriptionHTML(String description) {
    this.description = description;
  }

  @Override
  public boolean isContentGenerated() {
    return isGeneratedContent;
  }

  @Override
  public String getIntro() {
    // The intro is stored with HTML entities; unescaping here turns "&deg;" into the degree sign
    // on every call.
    return org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(this.intro);
  }

  protected void setIntro(String intro) {
    this.intro = intro;
  }

  @Override
  public String getPrice() {
    return price;
  }

  @Override
  public double getScore() {
    return score;
  }

  public String getOpeningHours() {
    return Strings.nullToEmpty(openingHours);
  }

  public boolean isComplete() {
    return !isContentGenerated();
  }

  /**
   * @return an address representation of the Location.
   * <p />
   * the address might be null.
   */
  @Nullable
  public String getAddress() {
    // The literal text "None" in the stored address is treated the same as having no address.
    if ("None".equals(this.address)) {
      return null;
    } else {
      return this.address;
    }
  }

  @Override
  public boolean hasLongerDescription() {
    // Generated content, an intro equal to the description, or a hotel type each rule out a longer
    // description.
    return !isContentGenerated() && !introEqualsDescription && !isHotel();
  }

  public String getPoiType() {
    return poitype;
  }

  protected void setPoitype(String poitype) {
    this.poitype = poitype;
  }

  @Override
  public String getPictureUrl() {
    return pictureUrl != null ? pictureUrl : super.getPictureUrl();
  }

  @Override
  @Nonnull
  public String getByline() {
    return Strings.nullToEmpty(getAddress());
  }

  @Override
  public String getWebsiteUrl() {
    return getWebsiteUrl(getId());
  }

  public static String getWebsiteUrl(String poiId) {
    return "http://www.valvovio.com/poi/" + poiId;
  }

  @Override
  public String getUrl() {
    // With a parent location the path has two encoded segments: locid "L1" and id "P9" give
    // "/poi/L1/P9". Without one the path is "/poi/P9".
    if (!Strings.isNullOrEmpty(locid)) {
      return "/poi/" + Network.urlEncode(locid) + "/" + Network.urlEncode(getId());
    } else {
      // there is no location id
      return "/poi/" + Network.urlEncode(getId());
    }
  }

  @Override
  public String getName() {
    return Strings.nullToEmpty(this.name);
  }

  public boolean isSuggestable() {
    // do not suggest hotels
    return !isHotel() && this.suggestable;
  }

  /**
   * Splits the opening-hours text on ";" and builds one segment per part, so "A;B" gives up to two
   * segments. Parts that fail to parse are logged and dropped. Empty text still yields one empty
   * part, which goes to the parser like any other.
   */
  private List<OpeningHourSegment> getOpeningHourSegments() {
    List<OpeningHourSegment> result;
    if (this.openingHourSegments != null) {
      result = this.openingHourSegments;
    } else {
      result = Lists.newArrayList();
      String openingHours[] = this.getOpeningHours().split(";");
      for (String s : openingHours) {
        try {
          result.add(new OpeningHourSegment(s));
        } catch (Exception e) {
          Log.e("Valvovio", "Failed to parse poi opening hours", e);
        }
      }
      // The list is cached even when it is empty, so unparsable hours are not parsed again; it is
      // also part of serialized state.
      this.openingHourSegments = result;
    }
    return result;
  }

  public boolean isOpen(Date time) {
    // The POI is open if any segment says so; with no segments the result is false.
    for (OpeningHourSegment seg : getOpeningHourSegments()) {
      if (seg.isOpen(time)) {
        return true;
      }
    }
    return false;
  }

  public boolean isOpenThatDay(Date date) {
    for (OpeningHourSegment seg : getOpeningHourSegments()) {
      if (seg.isOpenThatDay(date)) {
        return true;
      }
    }
    return false;
  }

  public boolean isRestaurant() {
    // Ignores case, unlike isBank and isHotel, which compare exactly.
    return RESTAURANT_TYPE.equalsIgnoreCase(getPoiType());
  }

  @Override
  public boolean hasImage() {
    return this.hasImage;
  }

  public String getFacebookId() {
    return this.facebookId;
  }

  public boolean isBookable() {
    return !Strings.isNullOrEmpty(this.bookingUrl);
  }

  /**
   * A null URL is returned as is. Only a URL whose host equals BOOKING_COM_BOOKING_PROVIDER is
   * rewritten; other hosts come back unchanged.
   */
  public String getBookingUrl() {
    if (this.bookingUrl == null) {
      return this.bookingUrl;
    }
    if (BOOKING_COM_BOOKING_PROVIDER.equals(getBookingProvider())) {
      String bookingUrl = this.bookingUrl.replace("www.", "m.");
      StringBuilder urlBuilder = new StringBuilder(bookingUrl);
      String label = getTrackingLabel();
      if (label != null) {
        // The label opens the query with "?" when there is none, and is joined with "&" otherwise.
        // So ".../h.html" gains "?label=..." while ".../h.html?a=1" gains "&label=...".
        boolean containsQuestionMark = urlBuilder.indexOf("?") >= 0;
        char firstAppendableChar = containsQuestionMark ? '&' : '?';
        urlBuilder.append(firstAppendableChar).append("label=").append(Network.urlEncode(label));
      }
      HotelBookingService bookingService = HotelBookingService.getInstance();
      // Appends search parameters for the parent location to the same builder, after the label.
      bookingService.addSearchCriteriaToBookingUrl(urlBuilder, this.getParentId());
      bookingUrl = urlBuilder.toString();
      return bookingUrl;
    } else {
      // Booking provider other than Booking.com
      return this.bookingUrl;
    }
  }

  private String getTrackingLabel() {
    // Both the device id and the package short name must be present; if either is null or empty,
    // no label is added to the booking URL.
    String deviceId = Device.get().getId();
    String appId = Analytics.getPackageShortName();
    if (Strings.isNullOrEmpty(deviceId) || Strings.isNullOrEmpty(appId)) {
      return null;
    }
    // syntax: d_<device_id>,<poi_id>,<app_id>
    return "d_" + deviceId + "," + getId() + "," + appId;
  }

  public String getBookingProvider() {
    try {
      // getBookingUrl compares only this host; a URL that cannot be parsed gives "UNKNOWN", which
      // matches no provider.
      return new URL(this.bookingUrl).getHost();
    } catch (MalformedURLException e) {
      return "UNKNOWN";
    }
  }

  @Override
  @Nonnull
  public String getSnippet() {
    return Strings.nullToEmpty(this.snippet);
  }

  @Override
  public String getIcon() {
    return iconName;
  }

  protected void setIconName(String icon) {
    this.iconName = icon;
  }

  @Override
  public String getThumbnailUrl() {
    // When the POI has its own image, the superclass URL wins. Otherwise the best photo's
    // thumbnail is tried before falling back to the superclass.
    if (hasImage()) {
      return super.getThumbnailUrl();
    }
    Photo photo = getBestPhoto();
    if (photo != null) {
      return photo.thumbnailUrl;
    } else {
      return super.getThumbnailUrl();
    }
  }

  public List<PoiFeature> getPoiFeature() {
    return poiFeature;
  }

  /**
   * Maps a fixed set of exact poitype strings to transport drawables. Any other type, including
   * null, returns ICON_NOT_LOADED so that getUsableIcon tries the next source.
   */
  private int getIconByPoiType() {
    final String poiType = getPoiType();

    if ("railway station".equals(poiType)) {
      return R.drawable.poi_railwaystation;
    } else if ("bus station".equals(poiType) || "bus stop".equals(poiType) || "tram stop".equals(poiType)) {
      return R.drawable.poi_busstation;
    } else if ("subway station".equals(poiType)) {
      return R.drawable.poi_subwaystation;
    } else if ("taxi station".equals(poiType)) {
      return R.drawable.poi_taxistation;
    } else if ("airport".equals(poiType)) {
      return R.drawable.poi_airport;
    } else if ("heliport".equals(poiType)) {
      return R.drawable.poi_heliport;
    } else if ("ferry wharf".equals(poiType)) {
      return R.drawable.poi_port;
    } else {
      return ICON_NOT_LOADED;
    }
  }

  @Override
  public int getUsableIcon() {
    // Tries poitype first, then the icon name via Icons, then the generic drawable, so the result
    // is never ICON_NOT_LOADED. It is cached for later calls.
    if (icon == ICON_NOT_LOADED) {
      icon = getIconByPoiType();
    }
    if (icon == ICON_NOT_LOADED && !Strings.isNullOrEmpty(iconName)) {
      icon = Icons.iconForActivity(iconName);
    }
    if (icon == ICON_NOT_LOADED) {
      icon = R.drawable.ic_act_generic;
    }
    return icon;
  }

  @Override
  public boolean hasArticle() {
    return Strings.isNullOrEmpty(description);
  }

  /**
   * Entries for which Property.valueOf returns null are skipped. Any JSON error, including a
   * missing "properties" array, makes the whole result null rather than a partial list.
   */
  public static List<Property> poiPropertiesOf(String json) {
    List<Property> properties = Lists.newArrayList();
    try {
      JSONObject object = new JSONObject(json);
      JSONArray jsonProperties = object.getJSONArray("properties");
      for (int i = 0; i < jsonProperties.length(); i++) {
        JSONObject jsonProperty = jsonProperties.getJSONObject(i);
        Property property = Property.valueOf(jsonProperty);
        if (property != null) {
          properties.add(property);
        }
      }
      return properties;
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to decode properties from poi JSON: " + json, e);
      return null;
    }
  }

  @Nullable
  public String getActivityId(LocationStore locationStore) {
    // The lookup runs only while no id is cached. If the store finds no activity, the field stays
    // null and the next call asks again.
    if (this.activityId == null) {
      // lazy loading for activity id
      ActivityData mostPopularActivityForPoi = locationStore.getMostPopularActivityForPoi(this.getId());
      if (mostPopularActivityForPoi != null) {
        this.activityId = mostPopularActivityForPoi.getActivityId();
      }
    }
    return this.activityId;
  }

  @Nullable
  public static Poi valueOf(String json) {
    Poi poi = new Poi();
    try {
      JSONObject object = new JSONObject(json);
      poi.id = object.getString("id");
      poi.name = object.getString("name");
      poi.locid = object.getString("location_id");
      poi.lng = object.getDouble("lng");
      poi.lat = object.getDouble("lat");
      poi.intro = Network.optString(object, "intro");
      poi.score = object.optDouble("score");
      poi.openingHours = Network.optString(object, "opening_hours");
      poi.pictureUrl = Network.optString(object, "picture_url");
      poi.snippet = Network.optString(object, "snippet");
      poi.facebookId = Network.optString(object, "facebook_id");
      poi.bookingUrl = Network.optString(object, "booking_url");
      poi.poitype = Network.optString(object, "poitype");
      poi.iconName = Network.optString(object, "icon");
      poi.bookingId = Network.optString(object, "booking_id");
      poi.hasImage = object.optBoolean("has_image");
      poi.price = Network.optString(object, "price");
      // An absent min_price becomes 0.0 rather than NaN, unlike score above.
      poi.minPrice = object.optDouble("min_price", 0.0);
      poi.minPriceCurrency = Network.optString(object, "min_price_currency");
      poi.setPriceValue();
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to decode poi JSON: " + json, e);
      return null;
    }
    return poi;
  }

  @Override
  public String getBookingCode() {
    return bookingIdToBookingCode(this.bookingId);
  }

  public static String bookingIdToBookingCode(@Nullable String bookingId) {
    // A null bookingId or one without the prefix gives null.
    if (bookingId != null && bookingId.startsWith(BOOKING_ID_PREFIX)) {
      return bookingId.substring(BOOKING_ID_PREFIX.length());
    }
    return null;
  }

  public boolean isBank() {
    return BANK_TYPE.equals(getPoiType());
  }

  public boolean isHotel() {
    return HOTEL_TYPES.contains(getPoiType());
  }

  public Property getRatingProperty() {
    // Builds a new property on each call from the review score and count, named with a localized
    // string from app resources.
    Property property = new Property();
    property.setName(App.get().getString(R.string.rating));
    property.setDoubleValue(bookingReviewScore);
    property.setIntValue(bookingReviewCount);
    return property;
  }

  @Override
  public String getImageId() {
    return id;
  }

  public void setLocation(Location gpsLocation) {
    // Only latitude and longitude are copied from the Location.
    lat = gpsLocation.getLatitude();
    lng = gpsLocation.getLongitude();
  }

  public void setFromBaselineData(boolean value) {
    this.fromBaselineData = value;
  }

  public boolean isFromBaselineData() {
    return fromBaselineData;
  }

  public TransactionType getTransactionType() {
    return TransactionType.fromUrl(bookingUrl);
  }

  public boolean isClosed() {
    return closed;
  }

  public void setClosed(boolean closed) {
    this.closed = closed;
  }

  @Override
  public String getListViewPrice() {
    return price;
  }

  public void setPoiFeature(List<PoiFeature> poiFeature) {
    this.poiFeature = poiFeature;
  }

  public void setScore(double score) {
    this.score = score;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPictureUrl(String pictureUrl) {
    this.pictureUrl = pictureUrl;
  }

  /**
   * Converts minPrice from its own currency to EUR through CurrencyService and stores it with the
   * one-argument setPriceValue. Without a currency, nothing is set.
   */
  public void setPriceValue() {
    if (!Strings.isNullOrEmpty(minPriceCurrency)) {
      String defaultCurrency = "EUR";
      setPriceValue(CurrencyService.get().convert(minPrice, minPriceCurrency, defaultCurrency));
    }
  }
}
