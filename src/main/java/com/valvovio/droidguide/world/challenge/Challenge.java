/*
 * Holds one challenge that Gson builds from JSON using the annotated key names. It answers whether
 * the challenge is published and inside its date window, how many whole days remain, and where its
 * image is cached on disk. Equality and hashing use only category, title and location, so two
 * copies of one challenge match even when their other fields differ.
 */
package com.valvovio.droidguide.world.challenge;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;
import android.util.Base64;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class Challenge {

  /**
   * Ad as a challenge.
   */
  public static final String WORLD_GUIDE_AD_TYPE = "world_guide_ad";
  private static final long MILLISECS_PER_DAY = 1000L * 60 * 60 * 24;

  @SerializedName(value = "Published")
  private String published;
  @SerializedName(value = "Title")
  private String title;
  @SerializedName(value = "Category")
  private String category;
  @SerializedName(value = "Image")
  private String imageUrl;
  /**
   * Has no annotation, so Gson maps it from a key named "index"; setIndex also assigns it.
   */
  private int index;
  @SerializedName(value = "Description")
  private String description;
  @SerializedName(value = "Location")
  private String locationId;
  @SerializedName(value = "Type")
  private String type;
  @SerializedName(value = "Start_Date")
  private Date startTime;
  @SerializedName(value = "End_Date")
  private Date endTime;
  /**
   * Being transient keeps it out of Gson reads and writes; it is filled on the first call to
   * getCachedImageFile.
   */
  private transient File cachedImageFile;

  /**
   * The file is named "challenge-" plus the MD5 of imageUrl in URL-safe Base64 without padding (22
   * characters for 16 bytes) plus ".jpg", inside the store's home directory. imageUrl must be
   * non-null because md5 dereferences it.
   */
  public File getCachedImageFile(Context context) {
    if (cachedImageFile == null) {
      cachedImageFile = new File(LocationStoreInstaller.getHomeDirectory(), "challenge-" + md5(imageUrl) + ".jpg");
    }
    return cachedImageFile;
  }

  public String getCategory() {
    return category;
  }

  /**
   * Integer division truncates toward zero: 36 hours left gives 1, and 12 hours past the end gives
   * 0; a missing end date gives -1.
   */
  public long getDaysLeft() {
    if (endTime == null) {
      return -1;
    } else {
      return (endTime.getTime() - System.currentTimeMillis()) / MILLISECS_PER_DAY;
    }
  }

  public String getDescriptionHTML() {
    return description;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public int getIndex() {
    return index;
  }

  public String getLocationId() {
    return locationId;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }

  public boolean hasImage() {
    return !Strings.isNullOrEmpty(imageUrl);
  }
  
  /**
   * published must equal "true" in any letter case, and a missing start counts as already started.
   * For example, published "TRUE", no start and an end yesterday give startsInThePast true,
   * endsInTheFuture false, and a result of false.
   */
  public boolean isValid() {
    if ("true".equalsIgnoreCase(published)) {
      long now = System.currentTimeMillis();
      boolean startsInThePast = startTime == null ? true : now > startTime.getTime();
      // When an end time is set, it must also lie in the future.
      boolean endsInTheFuture = endTime == null ? startsInThePast : System.currentTimeMillis() < endTime.getTime();
      return startsInThePast && endsInTheFuture;
    }
    return false;
  }

  /**
   * Hashes s in the platform default encoding; a missing MD5 algorithm is rethrown unchecked.
   */
  public String md5(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());

      return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Compares only category, locationId and title, with null-safe checks; index, dates, image and
   * description are ignored, and hashCode uses the same three fields.
   * ChallengeActivity.imageLoaded relies on this to recognize its challenge.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    Challenge challenge = (Challenge) o;

    if (category != null ? !category.equals(challenge.category) : challenge.category != null)
      return false;
    if (locationId != null ? !locationId.equals(challenge.locationId) : challenge.locationId != null)
      return false;
    if (title != null ? !title.equals(challenge.title) : challenge.title != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = category != null ? category.hashCode() : 0;
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (locationId != null ? locationId.hashCode() : 0);
    return result;
  }
}
