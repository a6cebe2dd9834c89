/*
 * A Tag is a searchable category that collects Features and ranks them. Each Tag is built from an
 * ActivityData or from loose fields. At construction it derives a sort score that includes a bonus
 * for promoted ids, plus a lowercase name and word list that matchesKey uses for prefix search.
 * Adding features sets sticky flags for the kinds of ids they carry. The scored addFeature passes
 * a per-feature score along with this tag's activityId, and getSortedFeatures reads scores back by
 * that same id.
 */
package com.valvovio.droidguide.world.location;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Tag implements Searchable {
  /**
   * Earlier entries get a larger promotion bonus in comparatorScore, so reordering this array
   * changes how tags sort.
   */
  private static final String[] PROMOTED_TAGS = new String[]{
      "destinations", "bookmarks", "sightseeing", "eatingout",
      "nightlife", "nearby", "hotels", "tours", "event_events"};
  /**
   * Longer prefixes come before "person_", because the first match wins and "person_" would
   * otherwise cut "person_author_" ids short.
   */
  private static final String[] prefixes = {"person_author_", "person_architect_", "person_", "architectural_style_"};
  private ActivityData activityData;
  private Set<Feature> features;
  private double score;
  /**
   * Holds score plus any promotion bonus and is kept separate so getScore still returns the raw
   * value.
   */
  private double comparatorScore;
  private String name;
  // May be nil.
  private String shortName;
  private String type;
  private String parentActivityId;

  private String activityId;
  // May be nil.
  private String icon;
  private String lowercaseName;
  // May be nil.
  private List<String> words;
  /**
   * These flags only ever go from false to true, as features are added; nothing here resets them.
   */
  private boolean hasPois = false;
  private boolean hasLocations = false;
  private boolean hasTours = false;
  private boolean hasSections = false;

  /**
   * Only this constructor keeps the ActivityData, so on tags built with the other constructor
   * getByline, getId, getSnippet and getUrl return null.
   */
  public Tag(ActivityData activityData) {
    this(activityData.getActivityId(), activityData.getScore(), activityData.getName(), activityData.getShortName(),
        activityData.getType(), activityData.getIconName());
    this.activityData = activityData;
  }

  public Tag(String activityId, double score, String name,
             String shortName, String type, String icon) {
    this.activityId = activityId;
    this.score = score;
    this.comparatorScore = score;
    // Determine promoted status.
    for (int i = 0; i < PROMOTED_TAGS.length; ++i) {
      if (PROMOTED_TAGS[i].equals(activityId)) {
        comparatorScore += (PROMOTED_TAGS.length - i) * 100;
        break;
      }
    }
    setName(name);
    this.shortName = shortName;
    this.type = type;
    this.icon = icon;
    features = Sets.newHashSet();
  }

  @Nonnull
  public static String prefixForTagId(String tagId) {
    int delimiterIndex = tagId.indexOf("-");
    if (delimiterIndex == -1) {
      for (String prefix : prefixes) {
        if (tagId.startsWith(prefix)) {
          delimiterIndex = prefix.length();
          break;
        }
      }
      if (delimiterIndex == -1) {
        delimiterIndex = tagId.indexOf("_");
      }
    }
    String prefix;
    // A delimiter at index 0, or none at all, yields an empty prefix.
    if (delimiterIndex > 0) {
      prefix = tagId.substring(0, delimiterIndex);
    } else {
      prefix = "";
    }
    return prefix;
  }

  private void setName(String name) {
    if (name != null) {
      this.name = name;
      lowercaseName = name.toLowerCase(Locale.US);
      // Example: "Old Town Walk" gives ["old", "town", "walk"], which becomes ["town", "walk"]
      // once the first word is dropped.
      words = Lists.newArrayList(lowercaseName.split("\\s+"));
      if (words.size() > 0) {
        // Drop the first word; the full name match already covers it.
        words.remove(0);
      }
    }
  }

  /**
   * Because features is a set, re-adding an equal feature leaves its size unchanged, though that
   * feature's ids still feed the flags.
   */
  public void addFeature(Feature feature) {
    features.add(feature);
    hasPois = hasPois || !Strings.isNullOrEmpty(feature.getPoiId());
    hasLocations = hasLocations || !Strings.isNullOrEmpty(feature.getLocationId());
    hasTours = hasTours || !Strings.isNullOrEmpty(feature.getTourId());
    hasSections = hasSections || !Strings.isNullOrEmpty(feature.getSectionId());
  }

  public void addFeature(Feature feature, double score) {
    addFeature(feature);
    // The feature is added first, and then the score is passed along with this tag's activityId,
    // which is the id getSortedFeatures later asks for.
    feature.addScore(score, activityId);
  }

  /**
   * Scans whichever set is smaller and looks each element up in the larger one, so the cost
   * follows the smaller size; if either set is empty the result is false.
   */
  public boolean containsAtLeastOne(Set<Feature> otherFeatures) {
    Set<Feature> smaller, bigger;
    if (features.size() <= otherFeatures.size()) {
      smaller = features;
      bigger = otherFeatures;
    } else {
      smaller = otherFeatures;
      bigger = features;
    }
    for (Feature feature : smaller) {
      if (bigger.contains(feature)) {
        return true;
      }
    }
    return false;
  }

  public ActivityData getActivityData() {
    return activityData;
  }

  public String getActivityId() {
    return activityId;
  }

  public String getByline() {
    return activityData == null ? null : activityData.getByline();
  }

  public double getComparatorScore() {
    return comparatorScore;
  }

  public Set<Feature> getFeatures() {
    return features;
  }

  /**
   * The features, best scored for this tag first.
   */
  public List<Feature> getSortedFeatures() {
    // Sorts a fresh copy, so the features set itself is never reordered or changed.
    List<Feature> sorted = Lists.newArrayList(features);
    Collections.sort(sorted, new Comparator<Feature>() {
      @Override
      public int compare(Feature lhs, Feature rhs) {
        // The arguments are swapped (rhs before lhs) to give descending order.
        return Double.compare(rhs.scoreForTag(activityId), lhs.scoreForTag(activityId));
      }
    });
    return sorted;
  }

  public String getIcon() {
    // When no icon is set, the activityId serves as the icon name.
    return !Strings.isNullOrEmpty(icon) ? icon : getActivityId();
  }

  public String getId() {
    return activityData == null ? null : activityData.getId();
  }

  public String getImageId() {
    return null;
  }

  public String getLowercaseName() {
    return lowercaseName;
  }

  public String getName() {
    return name;
  }

  @Nullable
  @Override
  public String getPictureUrl() {
    return null;
  }

  public String getPrefix() {
    return prefixForTagId(activityId);
  }

  public double getScore() {
    return score;
  }

  public String getShortName() {
    String result;
    if (Strings.isNullOrEmpty(shortName)) {
      result = name;
    } else if (shortName.endsWith(" available")) {
      // " available" is 10 characters long, so "Tours available" becomes "Tours".
      result = shortName.substring(0, shortName.length() - 10);
    } else {
      result = shortName;
    }
    return result;
  }

  public String getSnippet() {
    return activityData == null ? null : activityData.getSnippet();
  }

  @Nullable
  @Override
  public String getThumbnailUrl() {
    return null;
  }

  public String getUrl() {
    return activityData == null ? null : activityData.getUrl();
  }

  public boolean hasFeatures() {
    return !features.isEmpty();
  }

  public boolean hasLocations() {
    return hasLocations;
  }

  public boolean hasPois() {
    return hasPois;
  }

  public boolean hasSections() {
    return hasSections;
  }

  public boolean hasTours() {
    return hasTours;
  }

  public boolean isNearby() {
    return "nearby".equals(activityId);
  }

  public boolean isSightseeing() {
    return "sightseeing".equals(activityId);
  }

  public boolean isTopLevel() {
    // A "do_and_see" type counts as top level except for the "tours" id.
    return "do_and_see".equals(type) && !"tours".equals(activityId);
  }

  // Does item fit key search?
  public boolean matchesKey(String key) {
    boolean result;
    // An empty key matches every tag, while a tag with no name matches no non-empty key.
    if (Strings.isNullOrEmpty(key)) {
      result = true;
    } else if (Strings.isNullOrEmpty(lowercaseName) || Strings.isNullOrEmpty(key)) {
      result = false;
    } else {
      // Lowercase search key.
      String lowercaseKey = key.toLowerCase(Locale.US);
      // Tests whether the key matches the lowercase name of the tag.
      if (lowercaseKey.startsWith(lowercaseName) || lowercaseName.startsWith(lowercaseKey)) {
        result = true;
      } else {
        result = false;
        // Tests whether the key matches beginning of any later word of the lowercase name.
        for (String word : words) {
          if (word.startsWith(lowercaseKey)) {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }

  public void setParentActivityId(String parentActivityId) {
    this.parentActivityId = parentActivityId;
  }

  public String type() {
    return type;
  }
}
