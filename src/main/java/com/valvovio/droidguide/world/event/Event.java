/*
 * Represents a single event as a Place, filled from the event table through the column annotations
 * on its fields. Most Place getters return stored columns as they are. A few compute display
 * values: getDateAndTime formats the start and end times, getSortedGroups parses and orders the
 * groups column on first use, and getTargetPoi looks up and keeps the venue's POI from a
 * LocationStore. The static URL helpers convert between ids and external website URLs that share
 * one prefix.
 */
package com.valvovio.droidguide.world.event;

import android.util.Pair;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.mapper.Column;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class Event extends Place {
  /**
   * Prefix shared by getWebsiteUrl, which appends the encoded id, and extractIdFromWebsiteUrl,
   * which strips the prefix off again.
   */
  public static final String WEBSITE_URL_PREFIX = "http://www.facebook.com/";

  @Column("_id")
  private String id;
  @Column("name")
  private String name;
  @Column("description")
  private String description;
  @Column("start_time")
  private Date startTime;
  @Column("end_time")
  private Date endTime;
  /**
   * When true, getDateAndTime prints the date followed by "all day" instead of any times.
   */
  @Column("is_date_only")
  private boolean isDateOnly;

  @Column("location_id")
  private String locationId;
  @Column("location_name")
  private String locationName;
  @Column("venue_id")
  private String venueId;
  @Column("lat")
  private double lat;
  @Column("lng")
  private double lng;
  @Column("image_url")
  private String imageUrl;
  @Column("booking_url")
  private String bookingUrl;
  @Column("score")
  private double score;
  /**
   * Comma-separated entries of the form name:score, for example "music:0.9,art:0.4". The field is
   * read only through getSortedGroups.
   */
  @Column("groups")
  private String groups;

  /**
   * Cached result of getTargetPoi. It stays null until a lookup returns a POI.
   */
  private Poi targetPoi;
  /**
   * Filled lazily by getSortedGroups, and null means it has not been computed yet.
   */
  private List<String> sortedGroups;

  /**
   * Splits groups on commas and each entry on ':' into a name and a score, sorts by score and
   * returns only the names. Every entry needs a colon and a numeric score, otherwise the index or
   * Double.parseDouble throws. A null or empty column gives an empty list.
   */
  private List<String> computeSortedGroups() {
    final List<Pair<String, String>> groupPairs = Lists.newArrayList();
    List<String> sortedGroups;
    if (Strings.isNullOrEmpty(groups)) {
      sortedGroups = Lists.newArrayList();
    } else {
      for (String group : Splitter.on(',').split(groups)) {
        String[] parts = group.split(":");
        groupPairs.add(Pair.create(parts[0], parts[1]));
      }
      // Highest score first.
      Collections.sort(groupPairs, new Comparator<Pair<String, String>>() {
        @Override
        public int compare(Pair<String, String> left, Pair<String, String> right) {
          double rightScore = Double.parseDouble(right.second);
          double leftScore = Double.parseDouble(left.second);
          // The arguments are swapped so that larger scores come first: "art:0.4,music:0.9" yields
          // [music, art]. Equal scores keep their input order because Collections.sort is stable.
          return Double.compare(rightScore, leftScore);
        }
      });
      sortedGroups = Lists.newArrayList();
      for (Pair<String, String> p : groupPairs) {
        sortedGroups.add(p.first);
      }
    }
    return sortedGroups;
  }

  @Nullable
  public static String extractIdFromWebsiteUrl(String url) {
    // Any URL without the prefix gives null. Otherwise the remainder is returned, so the prefix
    // followed by "123" gives "123".
    if (!isEventExternalUrl(url)) {
      return null;
    }
    return url.substring(WEBSITE_URL_PREFIX.length());
  }

  public static boolean isEventExternalUrl(String url) {
    // A null url throws NullPointerException here.
    return url.startsWith(WEBSITE_URL_PREFIX);
  }

  public String getBookingUrl() {
    return bookingUrl;
  }

  @Override
  public String getByline() {
    return getDateAndTime();
  }

  public String getDateAndTime() {
    // Uses the medium date style of the default locale, and times below use the short time style.
    FastDateFormat f = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM);
    String result = f.format(startTime) + " ";
    if (isDateOnly()) {
      return result + "all day";
    } else {
      f = FastDateFormat.getTimeInstance(FastDateFormat.SHORT);
      // A missing end, or one earlier than the start, shows the date and start time alone.
      // Otherwise the result is the date followed by start - end.
      if (endTime == null || endTime.before(startTime)) {
        return result + f.format(startTime);
      } else {
        return result + f.format(startTime) + " - " + f.format(endTime);
      }
    }
  }

  @Override
  public String getDescriptionHtml(LocationStore locationStore) {
    // The location store is not needed, and the text is the same escaped description as
    // getDescriptionHTML.
    return getDescriptionHTML();
  }

  public String getDescriptionHTML() {
    // Escapes the plain description for embedding in HTML, so any markup in the source text is
    // shown literally.
    return StringEscapeUtils.escapeHtml4(description);
  }

  public Date getEndTime() {
    return endTime;
  }

  @Override
  public String getIcon() {
    return "events";
  }

  @Override
  @Nonnull
  public String getId() {
    return id;
  }

  @Override
  public String getImageId() {
    return null;
  }

  @Override
  public String getIntro() {
    return "";
  }

  @Override
  public double getLatitude() {
    return lat;
  }

  public String getLocationName() {
    return locationName;
  }

  @Override
  public double getLongitude() {
    return lng;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  @Nullable
  public String getParentId() {
    return locationId;
  }

  @Override
  public String getPictureUrl() {
    return imageUrl;
  }

  @Override
  public String getPrice() {
    return null;
  }

  @Override
  public String getListViewPrice() {
    return null;
  }

  @Override
  public double getScore() {
    return score;
  }

  @Override
  public String getSnippet() {
    return "";
  }

  public List<String> getSortedGroups() {
    // Computed once per instance and reused on later calls.
    if (sortedGroups == null) {
      sortedGroups = computeSortedGroups();
    }
    return sortedGroups;
  }

  public Date getStartTime() {
    return startTime;
  }

  public Poi getTargetPoi(LocationStore locationStore) {
    // Events without a venue id have no POI, and the store is not queried.
    if (Strings.isNullOrEmpty(getVenueId())) {
      return null;
    } else {
      // Only a non-null result is cached, so a venue the store cannot find is looked up again on
      // the next call.
      if (targetPoi == null) {
        targetPoi = locationStore.getPoiByFacebookVenueId(getVenueId());
      }
      return targetPoi;
    }
  }

  @Override
  public String getUrl() {
    // Internal route for this event, with the id URL-encoded.
    return String.format("/event/%s", Network.urlEncode(id));
  }

  @Override
  public int getUsableIcon() {
    return R.drawable.ic_event_generic;
  }

  public String getVenueId() {
    return venueId;
  }

  @Override
  public String getWebsiteUrl() {
    return WEBSITE_URL_PREFIX + Network.urlEncode(id);
  }

  @Override
  public boolean hasImage() {
    return true;
  }

  @Override
  public boolean hasLongerDescription() {
    return false;
  }

  public boolean isBookable() {
    // Bookable only when a non-empty booking URL is stored. EventActivity hides the Book button
    // otherwise.
    return !Strings.isNullOrEmpty(bookingUrl);
  }

  @Override
  public boolean isContentGenerated() {
    return false;
  }

  public boolean isDateOnly() {
    return isDateOnly;
  }
}
