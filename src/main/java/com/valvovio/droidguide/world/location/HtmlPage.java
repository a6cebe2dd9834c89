/*
 * Holds one section of a location as a database row, mapping columns onto fields, and derives
 * display data from it. The icon and byline come from the type, picture URLs from the image id,
 * and a fallback intro is chosen by name. The article JSON and the properties JSON are parsed
 * lazily and cached, and contents can be filled in from the article. Festival sections read dates
 * from properties named date_<year> for this year and next, which feed the next-date lookup, the
 * festival score and the suggestion boost.
 */
package com.valvovio.droidguide.world.location;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.Workarounds;
import com.valvovio.droidguide.world.article.ArticleProvider;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.Column;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Corresponds to a section in the feature bar of a location.
 */
public class HtmlPage implements ArticleProvider, LocationChild, Searchable, Serializable {
    public static final String ART_TYPE = "art";
    public static final String CUISINE_TYPE = "cuisine";

    /**
     * Parsed form of the properties column, built on first use; being transient, it is rebuilt
     * after deserialization.
     */
    private transient Map propertiesMap = null;
    private Article article;

    @Column("_id")
    private String id;
    @Column("name")
    private String name;
    @Column("type")
    private String type;
    @Column("locid")
    private String locationId;
    @Column("imageid")
    private String imageId;
    @Column("contents")
    private String contents;
    @Column("article")
    private String articleJson;
    @Column("properties")
    private String properties;
    @Column("score")
    private double score;
    @Column("snippet")
    private String snippet;
    @Column("intro")
    private String intro;

    /**
     * Checks only this year and next. Each date is parsed in ISO 8601 form, and dates that are
     * missing or fail to parse are skipped, so the list may be empty. Past dates are kept.
     */
    private List<Calendar> getFestivalDates(Calendar currentTime) {
        int currentYear = currentTime.get(Calendar.YEAR);
        List<Calendar> festivalDates = Lists.newArrayList();
        for (int i = currentYear; i <= currentYear + 1; i++) {
            String dateProperty = getProperty("date_" + i);
            if (!Strings.isNullOrEmpty(dateProperty)) {
                Calendar festivalDate = Calendar.getInstance();
                try {
                    Date date = Workarounds.parseDate(Network.DATE_FORMAT_ISO8601, dateProperty);
                    festivalDate.setTime(date);
                    festivalDates.add(festivalDate);
                } catch (ParseException e) {
                    // Ignore dates that are unparseable.
                }
            }
        }
        return festivalDates;
    }

    @Nonnull
    private Map getPropertiesMap() {
        // A parse error is logged and, like an empty properties column, leaves an empty map in
        // place. Callers therefore never get null, and parsing is attempted only once.
        if (propertiesMap == null) {
            if (!Strings.isNullOrEmpty(properties)) {
                try {
                    this.propertiesMap = new Gson().fromJson(properties, Map.class);
                } catch (JsonParseException e) {
                    Log.e("Valvovio", "json=" + properties, e);
                }
            }
            if (propertiesMap == null) {
                propertiesMap = Maps.newHashMap();
            }
        }
        return propertiesMap;
    }

    @Nullable
    private String getProperty(String property) {
        Object value = getPropertiesMap().get(property);
        // Non-string values are turned into strings with toString.
        return value == null ? null : value.toString();
    }

    @Override
    public Article getArticle(LocationStore locationStore) {
        // Parsed once from the article column and then cached; the store argument is not used.
        if (article == null) {
            article = Article.valueOf(articleJson);
        }
        return article;
    }

    @Override
    public String getByline() {
        return getType();
    }

    public String getContents(LocationStore locationStore) {
        // Empty contents are replaced by the article's description HTML and kept, so later calls
        // skip the article.
        if (Strings.isNullOrEmpty(contents) && getArticle(locationStore) != null) {
            contents = article.getDescriptionHtml();
        }
        return contents;
    }

    /**
     * Upcoming festivals rank by how soon they are; otherwise the section score is used.
     */
    public Long getFestivalScore() {
        Calendar nextFestivalDate = getNextFestivalDate();
        // Subtracting the date from Long.MAX_VALUE makes sooner festivals score higher. Without an
        // upcoming date, the score is scaled by ten and rounded; for example, 7.46 gives 75.
        return nextFestivalDate != null ?
                Long.MAX_VALUE - nextFestivalDate.getTimeInMillis() : Math.round(10 * score);
    }

    @Override
    public String getIcon() {
        // The checks run in this order, and a type that matches none of them gets the information
        // icon.
        return isAnimal() ? "wildlife" :
                isFestival() ? "festivals" :
                        isDish() ? "culinaryactivities" :
                                isPhrasebook() ? "language" :
                                        isArt() ? "art" : "information";
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    @Nullable
    public String getImageId() {
        return imageId;
    }

    public String getIntro() {
        // A stored intro wins. Otherwise a fixed sentence is picked by exact section name, with a
        // generic prompt for any other name.
        return !Strings.isNullOrEmpty(intro) ? intro :
                "Architecture".equals(getName()) ? "Find out all about what architectural features you will be able to see." :
                        "Culture".equals(getName()) ? "The culture section tells you all about the cultural features you should not miss." :
                                "Customs and Etiquette".equals(getName()) ? "Know how to compose yourself, so you will not stand out in a crowd." :
                                        "Food".equals(getName()) ? "Nothing more important than what to eat and what not to eat." :
                                                "History".equals(getName()) ? "Knowing what happened in the past is the probably the most important thing to understand the present." :
                                                        "Intro".equals(getName()) ? "A general introduction to get familiar with the place." :
                                                                "Music".equals(getName()) ? "Find out all about local music and venues. Know where the locals go for their musical pass-time." :
                                                                        "Wanna know more? Click the continue reading button!";
    }

    public String getMuseumName() {
        return getProperty("museum");
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the next festival date in the future associated with this Section.
     */
    @Nullable
    public Calendar getNextFestivalDate() {
        // Compares against the current moment, so a date earlier than now is dropped even if it is
        // today. The earliest remaining date is chosen by Calendar's natural ordering.
        final Calendar now = Calendar.getInstance();
        Collection<Calendar> filterdDates =
                Collections2.filter(getFestivalDates(now), new Predicate<Calendar>() {
                    @Override
                    public boolean apply(@Nullable Calendar pastOrFutureDate) {
                        return pastOrFutureDate != null && pastOrFutureDate.getTimeInMillis() > now.getTimeInMillis();
                    }
                });
        return filterdDates.isEmpty() ? null : Collections.min(filterdDates);
    }

    @Override
    public String getParentId() {
        return locationId;
    }

    @Override
    public String getPictureUrl() {
        // Both URLs are null without an image id; getPictureUrl passes true and getThumbnailUrl
        // passes false.
        return !hasImage() ? null : ImageDownloadService.createPictureUrl(imageId, true);
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    /**
     * Boosts the ranking of festivals that start soon.
     * @return 15 minus the days until the first festival date between 1 and 14 days ahead,
     * -1 if a festival has no such date, 0 if this is not a festival
     */
    public long getSuggestionScoreBoost(Calendar today) {
        long daysUntilFestival;
        if (isFestival()) {
            for (Calendar festivalDate : getFestivalDates(today)) {
                // Counts whole days by integer division, so a date 1.9 days ahead counts as 1 and
                // gives a boost of 14. Dates less than a day ahead or in the past give 0 or less
                // and are skipped, as are dates 15 or more days out. Dates are checked this year
                // first.
                daysUntilFestival = (festivalDate.getTimeInMillis() - today.getTimeInMillis()) / (24 * 3600 * 1000);
                if (daysUntilFestival > 0 && daysUntilFestival < 15) {
                    return 15 - daysUntilFestival;
                }
            }
            return -1;
        }
        return 0;
    }

    @Override
    public String getThumbnailUrl() {
        return !hasImage() ? null : ImageDownloadService.createPictureUrl(imageId, false);
    }

    public String getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return String.format("/section/%s", Network.urlEncode(getId()));
    }

    @Override
    public boolean hasArticle() {
        return Strings.isNullOrEmpty(contents);
    }

    public boolean hasImage() {
        return !Strings.isNullOrEmpty(imageId);
    }

    public boolean isAnimal() {
        return "animal".equals(type) || "taxonomy".equals(type);
    }

    public boolean isArt() {
        return ART_TYPE.equals(type);
    }

    public boolean isBackground() {
        return "section".equals(type) || "background".equals(type) || "travelpedia".equals(type);
    }

    public boolean isDish() {
        return "dish".equals(type) || CUISINE_TYPE.equals(type);
    }

    public boolean isFestival() {
        return "festival".equals(type);
    }

    public boolean isPhrasebook() {
        return "phrasebook".equals(type) || "langdescr".equals(type) || "pronunciation".equals(type);
    }

    /**
     * Intro sections are never suggested; in a city, neither are when-to-go sections nor festivals.
     */
    public boolean isSuggestable(boolean inCity) {
        // && binds tighter than ||, so in a city the id must end in neither __intro nor __whentogo
        // and the section must not be a festival; outside a city only the intro check applies.
        return !id.endsWith("__intro")
                && (!inCity || !id.endsWith("__whentogo") && !isFestival());
    }
}
