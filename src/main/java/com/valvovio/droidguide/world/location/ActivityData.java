/*
 * Models one activity row of a location guide, either read through the @Column-mapped fields or
 * built in memory by the factory methods for synthetic rows such as layers, city walks, nearby,
 * events, offers and tours. Most classification keys off the activity id: it drives grouping by
 * prefix, the fixed sort order, bylines, the icon fallback, URLs and hashing. Article content is
 * fetched lazily from a LocationStore by articleId and cached. The description and the metro SVG
 * are derived from that article. Three comparators order lists: fixed position then score, score
 * alone, or group then score.
 */
package com.valvovio.droidguide.world.location;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import android.util.Base64;
import com.valvovio.droidguide.world.ActivityItem;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.article.ArticleProvider;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.Column;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

/**
 * Serializable, so a cached Article is written out with the instance; Article itself keeps only
 * its JSON text across serialization.
 */
public class ActivityData implements ActivityItem, ArticleProvider, Searchable, Serializable {
  /**
   * The two group ids are private and are tested through isTravelpediaGroupActivity and
   * isPracticalitiesGroupActivity, which compare against getId rather than getActivityId.
   */
  private static final String ACTIVITY_ID_PRACTICALITIES = "group_practicalities";
  public static final String ACTIVITY_ID_SIGHTSEEING = "sightseeing";
  public static final String ACTIVITY_ID_SHOPPING = "shopping";
  public static final String ACTIVITY_ID_ART = "art";
  public static final String ACTIVITY_ID_DESTINATIONS = "destinations";
  public static final String ACTIVITY_ID_CITYWALKS = "citywalks";
  public static final String ACTIVITY_ID_NEARBY = "nearby";
  public static final String ACTIVITY_ID_HOTELS = "hotels";
  public static final String ACTIVITY_ID_NIGHTLIFE = "nightlife";
  public static final String ACTIVITY_ID_EATINGOUT = "eatingout";
  public static final String ACTIVITY_ID_FOOD = "food";
  public static final String ACTIVITY_ID_TOURS = "tours";
  private static final String ACTIVITY_ID_TRAVELPEDIA = "group_travelpedia";
  public static final String ACTIVITY_ID_WALKINGTOURS = "walkingtours";
  public static final String ACTIVITY_ID_WITHLOCALS = "withlocals";
  public static final String ACTIVITY_ID_CELEBRATIONS = "celebrations";
  public static final String ACTIVITY_ID_WILDLIFE = "wildlife";
  public static final String ACTIVITY_ID_TOPATTRACTIONS = "topattractions";
  public static final String ACTIVITY_ID_INTRO = "intro";
  public static final String ACTIVITY_ID_DO = "do";
  public static final String ACTIVITY_ID_HIPSTER = "hipster";
  public static final String ACTIVITY_ID_METRO = "metro";
  public static final String ACTIVITY_ID_WIFI = "feature-Wifi_available";
  public static final String ACTIVITY_ID_FREE_WIFI = "feature-Free_wifi";
  public static final String ACTIVITY_ID_LAYERS = "layers";
  public static final String ACTIVITY_ID_PREMIUM_LAYERS = "premium_layers";
  public static final String ACTIVITY_ID_OTHER = "other";
  public static final String ACTIVITY_ID_EVENTS = "events";
  public static final String ACTIVITY_ID_OFFERS = "offers";


  public static final String TRAVELPEDIA_TYPE = "background";
  public static final String CUISINE_TYPE = "cuisine";
  public static final String DO_AND_SEE_TYPE = "do_and_see";
  public static final String BADGE_TYPE = "badge";
  public static final String HIDDEN_TYPE = "hidden";
  public static final String SUGGESTION_TYPE = "suggestion";
  public static final String THIN_LOC_EXTRA_TYPE = "thin_loc_extra";
  public static final String SUPERTAG_TYPE = "supertag";
  public static final String PRACTICAL_TYPE = "practical";
  /**
   * The thresholds are strict lower bounds in explanation and getBadgeIcon. A score of exactly 4.0
   * therefore counts as known-for, and exactly 9.9 counts as good-for.
   */
  public static final double KNOWN_FOR_SCORE_THRESHOLD = 3.0;
  public static final double GOOD_FOR_SCORE_THRESHOLD = 4.0;
  public static final double BEST_FOR_SCORE_THRESHOLD = 9.9;

  /**
   * isHotels matches against the raw activityId field by exact equality, not by prefix.
   */
  private static final List<String> HOTEL_ACTIVITY_IDS = Lists.newArrayList("hotels", "theme-Budget", "theme-Business", "theme-Design",
      "theme-Gourmet", "theme-Luxury", "theme-Nature", "theme-Romantic", "feature-A2FC", "feature-Indoor_pool",
      "feature-Outdoor_pool", "feature-Shuttle_service", "feature-Wellness",
      ACTIVITY_ID_WIFI);

  /**
   * A row's position in this list is its sort key in COMPARATOR. Listed ids sort before every
   * unlisted one, so sightseeing (0) precedes hotels (3).
   */
  private static final List<String> FIXED_SORT_ACTIVITIES = Lists.newArrayList(
      ACTIVITY_ID_SIGHTSEEING, ACTIVITY_ID_EATINGOUT, ACTIVITY_ID_NIGHTLIFE, ACTIVITY_ID_HOTELS,
      ACTIVITY_ID_TOURS, ACTIVITY_ID_INTRO, "phrasebooks", "whentogo", "history", "culture"
  );

  /**
   * Membership here is the whole test in forLocationScreen; it is an exact match on the activity
   * id.
   */
  private static final Set<String> LOCATION_SCREEN_ACTIVITIES = Sets.newHashSet(ACTIVITY_ID_SIGHTSEEING,
      ACTIVITY_ID_EATINGOUT, ACTIVITY_ID_HOTELS, ACTIVITY_ID_NIGHTLIFE, "daytrips", "multiday");

  /**
   * This field is not mapped. getArticle fills it lazily, and it stays null when the store has no
   * JSON or parsing fails, so the lookup repeats on the next call.
   */
  private Article article;
  @Column("_id")
  private String id;
  @Column("activity_id")
  private String activityId;
  @Column("name")
  private String name;
  @Column("icon")
  protected String icon;
  @Column("locid")
  private String locId;
  @Column(value = "description")
  private String description;
  @Column(value = "type")
  private String type;
  /**
   * Only the snippet's id is kept; getUrl later combines it with the activity id.
   */
  public void setLocation(LocationSnippet location) {
    this.locId = location.getId();
  }

  /**
   * Each synthetic row goes through the protected constructor, so id equals activityId and the
   * name comes from a string resource. The icon name is assigned directly.
   */
  public static ActivityData createLayersActivity(LocationSnippet location) {
    ActivityData a = new ActivityData(ACTIVITY_ID_LAYERS, R.string.community);
    a.icon = "layers";
    a.setLocation(location);
    return a;
  }

  public static ActivityData createPremiumLayersActivity(LocationSnippet location) {
    ActivityData a = new ActivityData(ACTIVITY_ID_PREMIUM_LAYERS, R.string.premium_title);
    a.icon = "premiumlayers";
    a.setLocation(location);
    return a;
  }

  /**
   * Group rows get no location, so locId stays null and getUrl receives null for it.
   */
  public static ActivityData createTravelpediaGroupActivity() {
    ActivityData a = new ActivityData(ACTIVITY_ID_TRAVELPEDIA, R.string.travelpedia);
    a.icon = "architecture";
    return a;
  }
  
  public static ActivityData createPracticalitiesGroupActivity() {
    ActivityData a = new ActivityData(ACTIVITY_ID_PRACTICALITIES, R.string.practicalities);
    a.icon = "information";
    return a;
  }
  
  public static ActivityData createCityWalksActivity(LocationSnippet location) {
    ActivityData a = new ActivityData(ACTIVITY_ID_CITYWALKS, R.string.city_walks);
    a.icon = "citywalk";
    a.setLocation(location);
    return a;
  }
  
  /**
   * The synthetic row that opens the location's event list.
   */
  public static ActivityData createEventsActivity(Context context) {
    ActivityData a = new ActivityData(ACTIVITY_ID_EVENTS, R.string.events);
    a.icon = "celebrations";
    return a;
  }

  /**
   * The synthetic row that opens the location's offer list.
   */
  public static ActivityData createOffersActivity(Context context) {
    ActivityData a = new ActivityData(ACTIVITY_ID_OFFERS, R.string.offers);
    a.icon = "offers";
    return a;
  }

  /**
   * The synthetic row that opens the location's tour list.
   */
  public static ActivityData createToursActivity(Context context) {
    ActivityData a = new ActivityData(ACTIVITY_ID_TOURS, R.string.tours);
    a.icon = ACTIVITY_ID_TOURS;
    return a;
  }

  /**
   * Declared to return the ActivityItem interface, though the instance built is a full
   * ActivityData.
   */
  public static ActivityItem createNearbyActivity(LocationSnippet location) {
    ActivityData a = new ActivityData(ACTIVITY_ID_NEARBY, R.string.nearby_places);
    a.icon = "nearbylocs";
    a.setLocation(location);
    return a;
  }
  

  /**
   * Rows listed in FIXED_SORT_ACTIVITIES come first in list order, and all others follow with the
   * highest score first. For example, hotels (3) against tours (4) gives -1. hotels against any
   * unlisted row also gives -1. Two unlisted rows scoring 7 and 5 put the 7 first, because right
   * and left are swapped in Double.compare.
   */
  public static final Comparator<ActivityData> COMPARATOR = new Comparator<ActivityData>() {
    @Override
    public int compare(ActivityData left, ActivityData right) {
      int leftFixedPosition = left.getFixedSortActivitiesIndex();
      int rightFixedPosition = right.getFixedSortActivitiesIndex();

      return leftFixedPosition == -1 ? rightFixedPosition == -1 ?
             Double.compare(right.getScore(), left.getScore()) : 1 : rightFixedPosition == -1 ? -1 : leftFixedPosition
             - rightFixedPosition;
    }
  };

  /**
   * Orders by descending score; equal scores compare as 0, so their relative order depends on the
   * sort used.
   */
  public static final Comparator<ActivityData> SCORE_COMPARATOR = new Comparator<ActivityData>() {
    @Override
    public int compare(ActivityData left, ActivityData right) {
      return Double.compare(right.getScore(), left.getScore());
    }
  };

  /**
   * Enum compareTo follows declaration order: BADGE, REVIEWS_MENTION, RECOMMENDED_TO,
   * DESCRIBED_AS, OTHER. Within one group, the higher score comes first.
   */
  public static final Comparator<ActivityData> BADGE_COMPARATOR = new Comparator<ActivityData>() {
    @Override
    public int compare(ActivityData left, ActivityData right) {
      // compare by group before
      return left.getGroup().compareTo(right.getGroup()) == 0 ?
          Double.compare(right.getScore(), left.getScore()) : left.getGroup().compareTo(right.getGroup());
    }
  };

  @Column(value = "snippet")
  private String snippet;
  @Column(value = "score")
  private double score;
  @Column(value = "short_name")
  private String shortName;
  /**
   * One bit per month, with January at bit 0, matching Calendar.MONTH in isInSeason; 0 means no
   * seasonality is recorded.
   */
  @Column(value = "seasons_bitset")
  private int seasonsBitset;
  @Column(value = "parent")
  private String parentActivityId;
  /**
   * -2 marks "not computed yet", because -1 is what indexOf returns for an unlisted id. This field
   * is not mapped.
   */
  private int fixedSortActivityIndex = -2;
  @Column(value = "has_description")
  private boolean hasDescription = false;
  @Column(value = "article_id")
  private String articleId;

  /**
   * Activity groups.<br/> BADGE -- for Michelin-like ratings<br/> REVIEWS_MENTION -- for "Mentioned in reviews as..." (and children)<br/>
   * RECOMMENDED_TO -- for "Recommended as..." (and children)<br/> DESCRIBED_AS -- for "Described by users as..." (and children)<br/>
   */
  public enum Group {
    /**
     * getGroup tests the constants in declaration order and takes the first match.
     * "badge-Book_in_advance" therefore lands in RECOMMENDED_TO, even though DESCRIBED_AS also
     * matches "badge-". OTHER has no prefixes, so contains is always false for it and it serves
     * only as the fallback.
     */
    BADGE("cuisine-", "speciality-", "coffee", "icecream", "breakfast", "lunch", "dinner"),
    REVIEWS_MENTION("feature-"),
    RECOMMENDED_TO("badge-Book_in_advance"),
    DESCRIBED_AS("badge-", "character-"),
    OTHER;

    private final String[] prefixes;

    Group(String... prefixes) {
      this.prefixes = prefixes;
    }

    /**
     * This is a plain prefix test, so the activityId passed in must be non-null.
     */
    public boolean contains(String activityId) {
      boolean found = false;

      for (String prefix : prefixes) {
        if (activityId.startsWith(prefix)) {
          found = true;
          break;
        }
      }

      return found;
    }
  }

  public ActivityData() {
  }

  /**
   * The name is resolved from the resource at construction, so the application instance from
   * App.get() must already exist.
   */
  protected ActivityData(String activityId, int nameResourceId) {
    this.activityId = activityId;
    this.id = activityId;
    this.name = App.get().getString(nameResourceId);
  }

  /**
   * The index is computed once per instance. This relies on the activity id not changing after the
   * first comparison.
   */
  private int getFixedSortActivitiesIndex() {
    if (fixedSortActivityIndex == -2) {
      fixedSortActivityIndex = FIXED_SORT_ACTIVITIES.indexOf(getActivityId());
    }
    return fixedSortActivityIndex;
  }

  private boolean isMetroActivity() {
    return ACTIVITY_ID_METRO.equals(getActivityId());
  }

  /**
   * A row is displayable only with a non-empty name, no "cs__" id prefix, not the hipster id and
   * not hidden type. The getActivityId call here may derive and store the id from the name.
   */
  public boolean canBeDisplayed() {
    return !Strings.isNullOrEmpty(getName()) && !getActivityId().startsWith("cs__") && !ACTIVITY_ID_HIPSTER.equals(getActivityId()) && !isHiddenType();
  }

  /**
   * The result is true only when offline, of practical type, not metro, without an article, and
   * with no POIs that have an intro for this activity. The store query comes last, so && reaches
   * it only when every cheaper check passes.
   */
  public boolean directToMap(LocationStore locationStore) {
    return !locationStore.isOnline() && isPracticalType() && !isMetroActivity() && !hasArticle() &&
        !locationStore.hasPoisWithIntroForActivity(this);
  }

  /**
   * Only BADGE depends on score. A badge scoring 5 gets good_for with the short name, while one
   * scoring 3.0 or less gets null. The other three named groups always get text, and OTHER gets
   * null.
   */
  @Nullable
  public String explanation() {
    Resources resources = App.get().getResources();
    String explanation  = null;

    switch (getGroup()) {
      case BADGE:
        double score = getScore();

        if (score > BEST_FOR_SCORE_THRESHOLD) {
          explanation = resources.getString(R.string.best_for, getShortName());
        } else if (score > GOOD_FOR_SCORE_THRESHOLD) {
          explanation = resources.getString(R.string.good_for, getShortName());
        } else if (score > KNOWN_FOR_SCORE_THRESHOLD) {
          explanation = resources.getString(R.string.known_for, getShortName());
        }
        break;
      case REVIEWS_MENTION:
        explanation = resources.getString(R.string.reviews_mention, getShortName());
        break;
      case RECOMMENDED_TO:
        explanation = resources.getString(R.string.recommended_to, getShortName());
        break;
      case DESCRIBED_AS:
        explanation = resources.getString(R.string.described_as, getShortName());
        break;
      default:
    }

    return explanation;
  }

  public boolean forLocationScreen() {
    return LOCATION_SCREEN_ACTIVITIES.contains(getActivityId());
  }

  /**
   * When no id is stored, it is derived from the name by removing every non-word character and
   * lowercasing, so "Day trips & more" becomes "daytripsmore". The result is written back so later
   * calls return the same id. This path needs a non-null name.
   */
  public String getActivityId() {
    if (Strings.isNullOrEmpty(activityId)) {
      activityId = name.replaceAll("\\W", "").toLowerCase(Locale.US);
    }
    return activityId;
  }

  @Override
  public Article getArticle(LocationStore locationStore) {
    if (article == null) {
      article = Article.valueOf(locationStore.getArticleJson(articleId));
    }
    return article;
  }

  /**
   * Uses the same thresholds as explanation. A badge at 3.0 or below returns 0, meaning no
   * drawable, and every non-badge group gets the info icon.
   */
  public int getBadgeIcon() {
    int drawableId;

    if (Group.BADGE.equals(getGroup())) {
      double score = getScore();
      if (score > BEST_FOR_SCORE_THRESHOLD) {
        drawableId = R.drawable.badge_icon_bestfor;
      } else if (score > GOOD_FOR_SCORE_THRESHOLD) {
        drawableId = R.drawable.badge_icon_goodfor;
      } else if (score > KNOWN_FOR_SCORE_THRESHOLD) {
        drawableId = R.drawable.badge_icon_knownfor;
      } else {
        drawableId = 0;
      }
    } else {
      drawableId = R.drawable.badge_icon_info;
    }

    return drawableId;
  }

  /**
   * The first matching branch wins, and an empty string is returned when none match. The group,
   * layers and city walk checks go through getId, while the rest use the activity id.
   */
  @Override
  public String getByline() {
    Context context = App.get();
    String byline = "";

    if (ACTIVITY_ID_SIGHTSEEING.equals(getActivityId())) {
      byline = context.getString(R.string.sightseeing_detail);
    } else if (ACTIVITY_ID_SHOPPING.equals(getActivityId())) {
      byline = context.getString(R.string.shopping_detail);
    } else if (isWildlifeActivity()) {
      byline = context.getString(R.string.wildlife_detail);
    } else if (ACTIVITY_ID_HOTELS.equals(getActivityId())) {
      byline = context.getString(R.string.hotels_detail);
    } else if (ACTIVITY_ID_NIGHTLIFE.equals(getActivityId())) {
      byline = context.getString(R.string.nightlife_detail);
    } else if (ACTIVITY_ID_EATINGOUT.equals(getActivityId())) {
      byline = context.getString(R.string.eatingout_detail);
    } else if (isToursActivity()) {
      byline = context.getString(R.string.tours_detail);
    } else if (ACTIVITY_ID_DO.equals(getActivityId())) {
      byline = context.getString(R.string.do_detail);
    } else if (ACTIVITY_ID_METRO.equals(getActivityId())) {
      byline = context.getString(R.string.metro_detail);
    } else if (isTravelpediaGroupActivity()) {
      byline = context.getString(R.string.travelpedia_detail);
    } else if (isPracticalitiesGroupActivity()) {
      byline = context.getString(R.string.practicalities_detail);
    } else if (isLayersActivity()) {
      byline = context.getString(R.string.local_s_advice);
    } else if (isPremiumLayersActivity()) {
      byline = context.getString(R.string.professional_advice);
    } else if (isCityWalksActivity()) {
      byline = context.getString(R.string.picked_walks);
    }

    return byline;
  }

  /**
   * The article is consulted only when no description is stored, and its text is stored back.
   * Later getDescription and getSvg calls therefore see it. Reading the article field directly is
   * valid because getArticle has just cached it.
   */
  public String getDescriptionHtml(LocationStore locationStore) {
    if (Strings.isNullOrEmpty(description)) {
      if (getArticle(locationStore) != null) {
        description = article.getDescriptionHtml();
      }
    }
    return description;
  }

  /**
   * The group is recomputed on each call rather than cached; BADGE_COMPARATOR calls this up to
   * four times per comparison.
   */
  public Group getGroup() {
    Group group = Group.OTHER;

    for (Group candidate : Group.values()) {
      if (candidate.contains(getActivityId())) {
        group = candidate;
        break;
      }
    }

    return group;
  }

  /**
   * Falls back to the activity id when no icon name is set, whereas getIconName returns the raw
   * field, which may be null.
   */
  @Override
  public String getIcon() {
    return Strings.isNullOrEmpty(icon) ? getActivityId() : icon;
  }

  public String getIconName() {
    return icon;
  }

  @Override
  public String getId() {
    return id;
  }

  /**
   * The name doubles as the image id; getPictureUrl and getThumbnailUrl both return this same
   * value.
   */
  @Override
  public String getImageId() {
    return name;
  }

  public String getLocId() {
    return locId;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * The activity's article text; empty when the row was read without it.
   */
  public String getDescription() {
    return description == null ? "" : description;
  }

  public String getParentActivityId() {
    return parentActivityId;
  }

  @Override
  public String getPictureUrl() {
    return getImageId();
  }

  @Override
  public double getScore() {
    return score;
  }

  public String getShortName() {
    return shortName;
  }
  
  @Override
  public String getSnippet() {
    return snippet;
  }

  /**
   * The description is treated as Base64 of zlib-deflated UTF-8 text. If Base64 decoding rejects
   * it with IllegalArgumentException, the raw description is returned instead. Inflation errors
   * surface as IOException to the caller.
   */
  public String getSvg(LocationStore locationStore) throws IOException {
    String result;
    try {
      byte[] data = Base64.decode(getDescriptionHtml(locationStore).getBytes("UTF-8"), Base64.DEFAULT);
      InflaterInputStream inflaterIn = new InflaterInputStream(new ByteArrayInputStream(data));
      result = CharStreams.toString(new InputStreamReader(inflaterIn, "UTF-8"));
    } catch (IllegalArgumentException e) {
      result = description;
    }
    return result;
  }

  @Override
  @Nullable
  public String getThumbnailUrl() {
    return getImageId();
  }

  public String getType() {
    return type;
  }

  /**
   * locId is null for group rows, which have no location.
   */
  @Override
  public String getUrl() {
    return GuideUrl.rawUrlForActivity(getActivityId(), getLocId());
  }

  @Override
  public boolean hasArticle() {
    return !Strings.isNullOrEmpty(articleId);
  }

  /**
   * Reads the raw field, so the name-derived id from getActivityId is not applied here.
   */
  public boolean hasSvgContents() {
    return activityId.equals(ACTIVITY_ID_METRO);
  }

  /**
   * Hashes the activity id, which may first be derived from the name.
   */
  @Override
  public int hashCode() {
    return getActivityId().hashCode();
  }

  /**
   * This is a case-insensitive suffix test that includes the leading space: "Gothic Architecture"
   * matches, but "Architecture" alone does not.
   */
  public boolean isArchitecture() {
    return getName().toLowerCase(Locale.US).endsWith(" architecture");
  }

  public boolean isBadgeType() {
    return BADGE_TYPE.equals(getType());
  }

  /**
   * This and the other getId-based checks compare the _id column for mapped rows; for factory
   * rows, the id equals the activity id.
   */
  public boolean isCityWalksActivity() {
    return ACTIVITY_ID_CITYWALKS.equals(getId());
  }

  public boolean isCuisineType() {
    return CUISINE_TYPE.equals(getType());
  }

  public boolean isDestinations() {
    return ACTIVITY_ID_DESTINATIONS.equals(getActivityId());
  }

  public boolean isDoAndSeeType() {
    return DO_AND_SEE_TYPE.equals(getType());
  }

  public boolean isFreeWifi() {
    return ACTIVITY_ID_FREE_WIFI.equals(getActivityId());
  }

  public boolean isHiddenType() {
    return HIDDEN_TYPE.equals(getType());
  }

  public boolean isHotels() {
    return HOTEL_ACTIVITY_IDS.contains(activityId);
  }

  /**
   * For example, seasonsBitset 6 (binary 110) marks February and March. In February, MONTH is 1,
   * so 1 << 1 = 2 and 6 & 2 = 2, which is in season.
   */
  public boolean isInSeason() {
    if (seasonsBitset == 0) {
      // If seasonality is not defined, assume that entity is in season.
      return true;
    }
    return (seasonsBitset & (1 << Calendar.getInstance().get(Calendar.MONTH))) > 0;
  }

  public boolean isLayersActivity() {
    return ACTIVITY_ID_LAYERS.equals(getId());
  }
  
  public boolean isNearbyActivity() {
    return ACTIVITY_ID_NEARBY.equals(getId());
  }

  public boolean isPracticalType() {
    return PRACTICAL_TYPE.equals(getType());
  }

  public boolean isPracticalitiesGroupActivity() {
    return ACTIVITY_ID_PRACTICALITIES.equals(getId());
  }

  public boolean isPremiumLayersActivity() {
    return ACTIVITY_ID_PREMIUM_LAYERS.equals(getId());
  }

  public boolean isSuggestionType() {
    return SUGGESTION_TYPE.equals(getType());
  }

  public boolean isSupertagType() {
    return SUPERTAG_TYPE.equals(getType());
  }

  public boolean isThinLocExtraType() {
    return THIN_LOC_EXTRA_TYPE.equals(getType());
  }

  public boolean isEventsActivity() {
    return ACTIVITY_ID_EVENTS.equals(getActivityId());
  }

  public boolean isOffersActivity() {
    return ACTIVITY_ID_OFFERS.equals(getActivityId());
  }

  /**
   * Whether the guide has a description of the activity, shown by IntroActivity.
   */
  public boolean hasDescription() {
    return hasDescription;
  }

  public boolean isToursActivity() {
    return ACTIVITY_ID_TOURS.equals(getActivityId());
  }

  public boolean isTravelpediaGroupActivity() {
    return ACTIVITY_ID_TRAVELPEDIA.equals(getId());
  }

  /**
   * A background row named exactly "Background" is excluded.
   */
  public boolean isTravelpediaType() {
    return TRAVELPEDIA_TYPE.equals(getType()) && !"Background".equals(getName());
  }

  public boolean isWifi() {
    return ACTIVITY_ID_WIFI.equals(getActivityId());
  }

  public boolean isWildlifeActivity() {
    return ACTIVITY_ID_WILDLIFE.equals(getActivityId());
  }

  public boolean isWithLocalsActivity() {
    return ACTIVITY_ID_WITHLOCALS.equals(getActivityId());
  }

  /**
   * Returns the display name, which is null for a mapped row without one.
   */
  @Override
  public String toString() {
    return getName();
  }
}
