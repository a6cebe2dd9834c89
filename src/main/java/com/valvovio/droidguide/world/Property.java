/*
 * Holds one name/value property of a POI, loaded through the Column-mapped fields or from JSON by
 * valueOf, and interprets the value according to the name. The is* predicates classify a property
 * by case-insensitive name, and isDisplayable filters out the kinds that are not shown as plain
 * rows. getDisplayValue, getUrl and stars format the displayable kinds. getTours and
 * getToursGrouped parse tour values into features through a TagManager, and the picture getters
 * parse photo arrays. Every name-based check calls getName() directly, so a property with a null
 * name fails on these calls.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.world.image.Photo;
import com.valvovio.droidguide.world.location.CustomFeature;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.SourceType;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.mapper.Column;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a property that can be attached to a POI.
 */
public class Property {
  /**
   * getUrl cuts the value at any of these: a space, a comma, or an invisible left-to-right mark.
   */
  private static final String[] URL_SEPARATORS = {" ", ",", "\u200e"};

  @Column(value = "name")
  private String name;

  @Column(value = "value")
  private String value;

  @Column(value = "target")
  private String target;

  @Column(value = "poi_id")
  private String poiId;

  /**
   * Filled in by setDoubleValue, and used by the rating display, which halves it to get stars.
   */
  private double doubleValue;

  /**
   * The review count shown after the rating stars.
   */
  private int intValue;
  
  private Poi targetPoi;

  /**
   * Empty constructor required by {@link Mapper}. Use {@link #Property(String, String)} instead.
   */
  public Property() {

  }

  public Property(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Maps the fixed category keys of the quinoa schema to display texts; an unknown key returns
   * null and the caller drops that category.
   */
  private CustomFeature createToursCategory(String category, List<Feature> toursGrouped, TagManager tagManager) {
    String title, subtitle;
    if ("tickets".equals(category)) {
      title = "Attraction tickets";
      subtitle = "Be smart, get tickets in advance";
    } else if ("citypass".equals(category)) {
      title = "Day passes";
      subtitle = "Save with a city pass. Including entrance to %s.";
    } else if ("hoponhopoff".equals(category)) {
      title = "Hop on hop off";
      subtitle = "Combine your visit with the city's highlights";
    } else if ("walkingtours".equals(category)) {
      title = "Walking tours";
      subtitle = "Visit %s as part of a walking tour";
    } else if ("tours".equals(category)) {
      title = "Handpicked tours";
      subtitle = "Get the most out of your visit";
    } else {
      return null;
    }
    return createToursCategory(category, toursGrouped, title, subtitle, tagManager);
  }

  private CustomFeature createToursCategory(String category, List<Feature> toursGrouped, String title, String subtitle, TagManager tagManager) {
    // Every "%s" is replaced with the name of this property's own POI, for example "Visit %s as
    // part of a walking tour" becomes "Visit <POI name> as part of a walking tour".
    if (subtitle.contains("%s")) {
      subtitle = subtitle.replace("%s", tagManager.getFeature(poiId).getName());
    }
    // The first tour's image stands for the category; the callers sort or order the tours before
    // this point.
    String imageId = toursGrouped.isEmpty() ? null : toursGrouped.get(0).getImageId();
    CustomFeature feature = new CustomFeature(category, title, subtitle, imageId, tagManager.getLocationStore());

    feature.setFeatures(toursGrouped);

    // Use the lowest tour price as the feature price.
    double lowestPrice = Double.MAX_VALUE;
    for (Feature tour : toursGrouped) {
      // Each tour's price value is refreshed before it is read.
      tour.updatePriceValue();
      double price = tour.getPriceValue();
      if (lowestPrice > price) {
        lowestPrice = price;
      }
    }
    // With no tours the minimum stays at MAX_VALUE and no price is set; tours priced 30 and 25
    // give the category a price of 25.
    if (lowestPrice < Double.MAX_VALUE) {
      feature.setPriceValue(lowestPrice);
    }

    return feature;
  }

  /**
   * Reads the older object schema: keys are category names and values are arrays of {"id",
   * "score"} entries, sorted by score within each category.
   */
  private List<CustomFeature> deserializeToursGroupedQuinoa3(TagManager tagManager) throws JSONException {
    final List<CustomFeature> result = Lists.newArrayList();
    JSONObject obj = new JSONObject(value);
    final Iterator<?> it = obj.keys();
    while (it.hasNext()) {
      List<Feature> toursGrouped = Lists.newArrayList();
      String category = (String) it.next();
      JSONArray toursArray = obj.getJSONArray(category);
      for (int i = 0; i < toursArray.length(); ++i) {
        JSONObject json = toursArray.getJSONObject(i);
        // Ids the TagManager does not know are skipped silently.
        Feature tour = tagManager.getFeature(json.getString("id"));
        if (tour != null) {
          Feature tourWrapper = new Feature(tour);
          // optDouble yields NaN when "score" is absent.
          tourWrapper.setScore(json.optDouble("score"));
          toursGrouped.add(tourWrapper);
        }
      }
      Collections.sort(toursGrouped, NameWithLocation.SCORE_COMPARATOR);

      CustomFeature customFeature = createToursCategory(category, toursGrouped, tagManager);
      if (customFeature != null) {
        result.add(customFeature);
      }
    }
    return result;
  }

  /**
   * Reads the array schema shown below; the title is used both as category id and as display
   * title.
   */
  private List<CustomFeature> deserializeToursGroupedRollmops7(TagManager tagManager) throws JSONException {
    final List<CustomFeature> categories = Lists.newArrayList();
    // [{"category": "top_categories_3_of_4", "subtitle": "Best tours", "title": "Top categories", "tour_ids": ["tripadvisor_13022347225680637"]}, ...]
    JSONArray json = new JSONArray(value);
    for (int i = 0; i < json.length(); ++i) {
      JSONObject obj = json.getJSONObject(i);
      JSONArray tourIds = obj.getJSONArray("tour_ids");
      List<Feature> tours = Lists.newArrayList();
      for (int j = 0; j < tourIds.length(); ++j) {
        String id = tourIds.getString(j);
        Feature tour = tagManager.getFeature(id);
        if (tour != null) {
          tours.add(tour);
        }
      }
      String title = obj.getString("title");
      String subtitle = obj.getString("subtitle");
      // A category with no known tours is kept only if it has a subtitle to show.
      if (!tours.isEmpty() || !Strings.isNullOrEmpty(subtitle)) {
        CustomFeature customFeature = createToursCategory(title, tours, title, subtitle, tagManager);
        categories.add(customFeature);
      }
    }
    return categories;
  }

  private String getInclusions() {
    // Turns a JSON array of strings into bullet lines, for example ["Lunch","Guide"] becomes "•
    // Lunch\n• Guide"; on bad JSON whatever lines were built before the error are returned.
    StringBuilder sb = new StringBuilder(value.length());
    try {
      JSONArray array = new JSONArray(value);
      for (int i = 0; i < array.length(); i++) {
        if (i > 0) {
          sb.append("\n");
        }
        String item = array.getString(i);
        sb.append("• ").append(item);
      }
    } catch (JSONException ex) {
      Log.w("Valvovio", "Inclusions property bad json " + value);
    }
    return sb.toString();
  }

  private boolean isRating() {
    return getName().equals(App.get().getString(R.string.rating));
  }

  /**
   * The rating is capped at 5, its integer part gives full stars, and a fraction of at least 0.49
   * adds a half star. For 3.5 with half and empty set this gives three full stars, a half and one
   * empty star. Empty stars are added only when half is also true.
   */
  public static String stars(double rating, boolean half, boolean empty) {
    rating = Math.min(5, rating);
    int fullStars = (int) rating;
    int halfStars = rating % 1 >= 0.49 ? 1 : 0;
    // The rest will be empty.
    int emptyStars = Math.max(0, 5 - fullStars - halfStars);
    StringBuffer s = new StringBuffer(Strings.repeat("".concat("★"), fullStars));
    if (half) {
      s.append(Strings.repeat("".concat("½"), halfStars));
      if (empty) {
        s.append(Strings.repeat("".concat("☆"), emptyStars));
      }
    }
    return s.toString();
  }

  /**
   * Returns null instead of throwing if any of "name", "value" or "target" is missing.
   */
  public static Property valueOf(final JSONObject obj) {
    Property property = new Property();
    try {
      property.setName(obj.getString("name"));
      property.setValue(obj.getString("value"));
      property.setTarget(obj.getString("target"));
    } catch (JSONException ex) {
      Log.e("Valvovio", "Failed to decode property JSON: " + obj, ex);
      return null;
    }
    return property;
  }

  public SourceType asSourceType() {
    // Surrounding whitespace is trimmed before the name lookup.
    return SourceType.getSourceTypeByName(getValue().trim());
  }

  /**
   * Returns a map whose keys are the dish names and whose values are all pictures representing that dish.
   */
  public Map<String, List<Photo>> getDishPictures() {
    Map<String, List<Photo>> result = Maps.newHashMap();
    // An empty or null value gives an empty map, and so does a value that is not valid JSON.
    if (!Strings.isNullOrEmpty(value)) {
      try {
        JSONObject json = new JSONObject(value);
        JSONArray names = json.names();
        if (names != null) {
          for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            JSONArray photos = json.getJSONArray(name);
            result.put(name, Photo.listFromJson(photos));
          }
        }
      } catch (JSONException e) {
        // Text is not empty but not a valid json.
        Log.w("Valvovio", "Failed to decode dish pictures value");
      }
    }
    return result;
  }

  public String getDisplayName() {
    return showingUrl() ? App.get().getString(R.string.webpage) : getName();
  }

  public CharSequence getDisplayValue(TextView textView) {
    if (showingUrl()) {
      // Rendered as a link whose href is a placeholder; the visible text is the cleaned URL from
      // getUrl.
      return Html.fromHtml("<a href=\"fake\">" + getUrl() + "</a>");
    } else {
      Context context = App.get();
      SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
      // Star runs are drawn one dip larger than the view's text size.
      int textSize = (int) textView.getTextSize() + Units.dip(1);
      
      if (isHotelClass()) {
    	// Only the first character of the value is parsed as the number of stars, so "4" gives
    	// four full stars, and half and empty stars are off.
    	String stars = Property.stars(Integer.valueOf(getValue().substring(0, 1)), false, false);
        stringBuilder.append(stars);
        stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.hotel_class_star)), 0, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new AbsoluteSizeSpan(textSize), 0, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else if (isRating()) {
          // The stored double is halved before drawing; 7.0 becomes 3.5 stars, followed by the
          // review count from intValue in the price detail color.
          String stars = Property.stars(doubleValue / 2, true, true);
          stringBuilder.append(stars);
          stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.rating_circle)), 0, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          stringBuilder.setSpan(new AbsoluteSizeSpan(textSize), 0, stars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          stringBuilder.append(" ").append(context.getString(R.string.count_reviews, intValue));
          stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.price_detail)), stars.length(), stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      else if (isInclusions()) {
        return getInclusions();
      } else {
        return getValue();
      }
      return stringBuilder;
    }
  }

  public List<Photo> getGalleryPictures() {
    // Null, empty or invalid JSON all give an empty list.
    if (Strings.isNullOrEmpty(value)) {
      return Lists.newArrayList();
    }
    try {
      return Photo.listFromJson(new JSONArray(value));
    } catch (JSONException e) {
      // Text is not empty but not a valid json.
      Log.w("Valvovio", "Failed to decode gallery pictures value");
      return Lists.newArrayList();
    }
  }

  public String getName() {
    return name;
  }

  public String getTarget() {
    // Whitespace is trimmed on every read; the stored value keeps it.
    return target == null ? null : target.trim();
  }

  /**
   *  POI that this property refers to.
   */
  public Poi getTargetPoi() {
    return targetPoi;
  }
  
  /**
   * If this is a {@link #isTours()} property, get a list of the each tour as a feature.
   */
  public List<Feature> getTours(TagManager tagManager) {
    List<Feature> tours = Lists.newArrayList();

    if (!Strings.isNullOrEmpty(value)) {
      // A value starting with "{" is read as an object of POI id to score, and anything else as a
      // comma-separated id list.
      if (value.startsWith("{")) {
        // This is the Tours property with scores. Json of poi_id=>score
        JSONObject json;
        try {
          json = new JSONObject(value);
        } catch (JSONException e) {
          Log.e("Valvovio", "Failed to deserialize tours property: " + value, e);
          return tours;
        }
        Iterator<?> it = json.keys();
        double score;
        while (it.hasNext()) {
          String poiId = (String) it.next();
          try {
            score = json.getDouble(poiId);
          } catch (JSONException e) {
            // An entry whose score is not a number is skipped, and the other entries are still
            // read.
            continue;
          }
          Feature tour = tagManager.getFeature(poiId);
          if (tour != null) {
            // The score is set on a new Feature built from the looked-up one, and the wrapper goes
            // into the list.
            Feature tourWrapper = new Feature(tour);
            tourWrapper.setScore(score);
            tours.add(tourWrapper);
          }
        }
      } else {
        // Just a list of poi ids separated by comma.
        List<String> poiIds = Lists.newArrayList(Splitter.on(",").split(value));
        for (String poiId : poiIds) {
          // Empty pieces, as from a trailing comma, are skipped.
          if (!Strings.isNullOrEmpty(poiId)) {
            Feature tour = tagManager.getFeature(poiId);
            if (tour != null) {
              tours.add(tour);
            }
          }
        }
      }
    }

    return tours;
  }

  /**
   * If this is a {@link #isToursGrouped()} property, then get the categories (tickets, citypass, etc).
   * Returns {@code null} if the value cannot be parsed.
   */
  public List<CustomFeature> getToursGrouped(TagManager tagManager) {
    List<CustomFeature> toursGrouped = null;

    // Try deserializing as the rollmops schema.
    try {
      // The array schema is tried first; an object value makes the JSONArray constructor throw,
      // which leads to the quinoa attempt. Null is returned only when both parses fail.
      toursGrouped = deserializeToursGroupedRollmops7(tagManager);
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to deserialize tours property: " + value, e);

      // Try deserializing as the quinoa schema.
      try {
        toursGrouped = deserializeToursGroupedQuinoa3(tagManager);
      } catch (JSONException e2) {
        Log.e("Valvovio", "Failed to deserialize tours property: " + value, e2);
      }
    }

    return toursGrouped;
  }

  public String getUrl() {
    String url = getValue().trim();
    for (String delim : URL_SEPARATORS) {
      if (url.contains(delim)) {
        // Each separator cuts the value at its first occurrence, so only the first token survives.
        url = url.split(delim)[0].trim();
      }
    }
    if (!url.toLowerCase(Locale.US).startsWith("http") && !url.startsWith("//")) {
      url = "http://" + url;
    }
    return url;
  }

  public String getValue() {
    return value;
  }

  public boolean isAddress() {
    return this.getName().equalsIgnoreCase("address");
  }

  public boolean isContact() {
    return showingUrl() || isEmail() || isPhone() || isFax();
  }

  public boolean isDirection() {
    return isMetro() || this.getName().equalsIgnoreCase("Aerialway")
        || this.getName().equalsIgnoreCase("Address") || this.getName().equalsIgnoreCase("Bus")
        || this.getName().equalsIgnoreCase("Cable car") || this.getName().equalsIgnoreCase("Directions")
        || this.getName().equalsIgnoreCase("Ferry") || this.getName().equalsIgnoreCase("Funicular")
        || this.getName().equalsIgnoreCase("Light rail") || this.getName().equalsIgnoreCase("Train")
        || this.getName().equalsIgnoreCase("Tram") || this.getName().equalsIgnoreCase("Trolleybus");
  }

  public boolean isDishPictures() {
    return getName().trim().equalsIgnoreCase("dish pictures");
  }

  public boolean isDisplayable() {
    // Properties named here are excluded from the plain property rows.
    return !isDishPictures() && !isGalleryPictures() && !isPrice() && 
           !isTours() && !isToursGrouped() && !isSources() && !isLinks() && !isTourDestinations() && !isTourStartingLocations();
  }

  public boolean isEmail() {
    return this.getName().equalsIgnoreCase("email");
  }

  public boolean isFax() {
    return this.getName().equalsIgnoreCase("fax");
  }

  public boolean isGalleryPictures() {
    return getName().trim().equalsIgnoreCase("gallery pictures");
  }

  public boolean isHotelClass() {
    return getName().trim().equalsIgnoreCase("Hotel class");
  }

  public boolean isInclusions() {
    return getName().equalsIgnoreCase("Inclusions");
  }

  public boolean isLinks() {
    return getName().equalsIgnoreCase("Links");
  }

  public boolean isMetro() {
    return this.getName().equalsIgnoreCase("Subway");
  }

  public boolean isPhone() {
    return this.getName().equalsIgnoreCase("phone");
  }

  public boolean isPrice() {
    return getName().trim().equalsIgnoreCase("price");
  }

  public boolean isPriceFrom() {
    return this.getName().equalsIgnoreCase("Price from");
  }

  public boolean isSources() {
    return this.getName().equalsIgnoreCase("sources");
  }

  public boolean isTourDestinations() {
    return this.getName().equalsIgnoreCase("Tour destinations");
  }

  public boolean isTourStartingLocations() {
    return this.getName().equalsIgnoreCase("Tour starting locations");
  }

  public boolean isTours() {
    return this.getName().equalsIgnoreCase("Tours");
  }

  public boolean isToursGrouped() {
    return this.getName().equalsIgnoreCase("Tours grouped");
  }

  public boolean isWhere() {
    return this.getName().equalsIgnoreCase("where");
  }

  public boolean isYelp() {
    return getName().trim().equalsIgnoreCase("yelp id");
  }
  
  public boolean showingUrl() {
    // Any of three names, ignoring case, marks the value as a web address; getDisplayName then
    // shows the webpage string instead of the raw name.
    return this.getName().equalsIgnoreCase("url") || this.getName().equalsIgnoreCase("webpage") || this.getName().equalsIgnoreCase("website");
  }

  public void setDoubleValue(double doubleValue) {
    this.doubleValue = doubleValue;
  }

  public void setIntValue(int intValue) {
    this.intValue = intValue;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public void setTargetPoi(Poi targetPoi) {
    this.targetPoi = targetPoi;
  }
  
  public void setValue(String value) {
    this.value = value;
  }

}
