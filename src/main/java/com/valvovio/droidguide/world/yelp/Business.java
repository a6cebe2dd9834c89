/*
 * Holds one business record parsed by Gson from a Yelp business response, as done in Yelp's
 * LoadYelpDataTask. Each field is bound to its snake_case JSON key by @SerializedName, and the
 * getters and setters only read and write those fields.
 */
package com.valvovio.droidguide.world.yelp;

import com.google.gson.annotations.SerializedName;

public class Business {
  /**
   * Gson sets fields directly by reflection, so a key absent from the response leaves its String
   * field null. Callers such as Yelp's cache check getId() for null or empty before using it.
   */
  @SerializedName(value = "id") private String id;
  @SerializedName(value = "name") private String name;
  @SerializedName(value = "url") private String url;
  @SerializedName(value = "mobile_url") private String mobileUrl;
  @SerializedName(value = "phone") private String phone;
  @SerializedName(value = "display_phone") private String displayPhone;
  @SerializedName(value = "image_url") private String imageUrl;
  @SerializedName(value = "rating_img_url") private String ratingImgUrl;
  @SerializedName(value = "rating_img_url_small") private String ratingImgUrlSmall;
  @SerializedName(value = "rating_img_url_large") private String ratingImgUrlLarge;
  /**
   * Absent numeric keys keep their Java defaults, so a missing rating, review count or distance
   * reads as 0 and cannot be told apart from a real zero.
   */
  @SerializedName(value = "rating") private double rating;
  @SerializedName(value = "review_count") private int reviewCount;
  @SerializedName(value = "distance") private double distance;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public double getRating() {
    return rating;
  }

  public String getMobileUrl() {
    return mobileUrl;
  }

  public String getPhone() {
    return phone;
  }

  public String getDisplayPhone() {
    return displayPhone;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getRatingImgUrl() {
    return ratingImgUrl;
  }

  public String getRatingImgUrlSmall() {
    return ratingImgUrlSmall;
  }

  public String getRatingImgUrlLarge() {
    return ratingImgUrlLarge;
  }

  public int getReviewCount() {
    return reviewCount;
  }

  public double getDistance() {
    return distance;
  }

  /**
   * Gson parsing does not need these setters; they let other code build or adjust a Business by
   * hand.
   */
  public void setRating(double rating) {
    this.rating = rating;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setMobileUrl(String mobileUrl) {
    this.mobileUrl = mobileUrl;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setDisplayPhone(String displayPhone) {
    this.displayPhone = displayPhone;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setRatingImgUrl(String ratingImgUrl) {
    this.ratingImgUrl = ratingImgUrl;
  }

  public void setRatingImgUrlSmall(String ratingImgUrlSmall) {
    this.ratingImgUrlSmall = ratingImgUrlSmall;
  }

  public void setRatingImgUrlLarge(String ratingImgUrlLarge) {
    this.ratingImgUrlLarge = ratingImgUrlLarge;
  }

  public void setReviewCount(int reviewCount) {
    this.reviewCount = reviewCount;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

}
