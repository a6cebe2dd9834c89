/*
 * A mapped row of the offer table, joined with the coupon code of any claim, exposed through the
 * Place accessors. CursorMapper fills the fields from query columns named in their @Column
 * annotations. Claim state is derived only from couponCode: an empty or null code means unclaimed.
 * setClaimed computes the code in memory from the static DEVICE_ID and the offer id, so DEVICE_ID
 * should be set first; OffersService sets it when its single instance is built.
 */
package com.valvovio.droidguide.world.offer;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.Column;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

public class Offer extends Place {
  /**
   * Shared by every offer and read only when a coupon code is generated; String.format writes a
   * null value as the text "null".
   */
  public static String DEVICE_ID;
  @Column("_id")
  private String id;
  @Column("picture_url")
  private String pictureUrl;
  @Column("loc_id")
  private String locId;
  @Column("poi_id")
  private String poiId;
  @Column("title")
  private String title;
  @Column("name")
  private String name;
  @Column("short_description")
  private String intro;
  @Column("long_description")
  private String description;
  @Column("opening_hours")
  private String openingHours;
  @Column("coupon_code")
  private String couponCode;
  @Column("score")
  private double score;
  @Column("lat")
  private double lat;
  @Column("lng")
  private double lng;
  @Column("poitype")
  private String poiType;
  private boolean isClaimed_ = true;

  // Derives a 5-character base-36 code (0-9, A-Z) from the device id and the offer id.
  private String generateCouponCode() {
    // Same device and same offer id always give the same seed, so claiming again reproduces the
    // same code.
    String seed = String.format("%s%s", DEVICE_ID, getId());
    int value = Math.abs(seed.hashCode());
    StringBuilder code = new StringBuilder(5);
    // Writes the least significant base-36 digit first; five digits cover 36^5 = 60,466,176
    // values, so higher digits of a larger hash are dropped.
    for (int i = 0; i < 5; i++) {
      // Example: value 100 gives 100 % 36 = 28, so 'A' + 28 - 10 = 'S'; then 100 / 36 = 2 gives
      // '2', and the last three digits are '0', making "S2000".
      int c = value % 36;
      if (c < 10) {
        c += '0';
      } else {
        c += 'A';
        c -= 10;
      }
      code.append((char) c);
      value = value / 36;
    }
    return code.toString();
  }

  @Override
  public String getByline() {
    // The byline is the short description column, not the intro.
    return getShortDescription();
  }

  public String getCouponCode() {
    return couponCode;
  }

  @Override
  public String getDescriptionHtml(LocationStore locationStore) { return getDescriptionHTML(); }

  public String getDescriptionHTML() { return StringEscapeUtils.escapeHtml4(description); }

  @Override
  public String getIcon() { return "offers"; }

  public int getIcon(LocationStore locationStore) { return getUsableIcon(); }

  @Override
  public int getUsableIcon() { return R.drawable.promotion_list; }

  @Override
  @Nonnull
  public String getId() { return id; }

  @Override
  public String getImageId() { return null; }

  /**
   * Always empty; the short_description column mapped into intro is read through
   * getShortDescription instead.
   */
  @Override
  public String getIntro() { return ""; }

  @Override
  public double getLatitude() { return lat; }

  @Override
  public double getLongitude() { return lng; }

  /**
   * Returns the title column; the name column is mapped but never returned here.
   */
  @Override
  public String getName() { return title; }

  @Override
  @Nullable
  public String getParentId() { return locId; }

  @Override
  public String getPictureUrl() { return pictureUrl; }

  public String getPoiId() { return poiId; }

  @Override
  public String getListViewPrice() { return null; }

  @Override
  public String getPrice() { return null; }

  @Override
  public double getScore() { return score; }

  public String getShortDescription() { return intro; }

  @Override
  public String getSnippet() { return null; }

  public String getSubtype() { return ""; }

  public String getTitle() { return title; }

  @Override
  public String getUrl() { return null; }

  @Override
  public String getWebsiteUrl() { return null; }

  @Override
  public boolean hasImage() { return true; }

  @Override
  public boolean hasLongerDescription() { return true; }

  public boolean isClaimed() {
    // couponCode comes from offer_claim through a LEFT OUTER JOIN, so it stays null until a claim
    // row exists or setClaimed runs.
    return !Strings.isNullOrEmpty(couponCode);
  }

  @Override
  public boolean isContentGenerated() { return false; }

  public void setClaimed() {
    // Only updates this object; OffersService.markOfferClaimed writes the code to offer_claim.
    this.couponCode = generateCouponCode();
  }
}
