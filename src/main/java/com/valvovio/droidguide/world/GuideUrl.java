package com.valvovio.droidguide.world;

import android.app.Activity;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.tour.Tour;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

/**
 * An internal guide URL such as "/poi/&lt;id&gt;", "/poi/&lt;locId&gt;/&lt;id&gt;", "/loc/&lt;id&gt;",
 * "/section/&lt;id&gt;", "/tour/&lt;id&gt;" or "/activity/[&lt;locId&gt;/]&lt;activityId&gt;". The URL is
 * split on "/" into bits, each URL-decoded; bit 0 is the empty text before the leading slash, so
 * bit 1 is the section ("poi", "loc", ...) and "/poi/abc" has 3 bits.
 */
public class GuideUrl {
  private static final String POI = "poi";
  private static final String TOUR = "tour";
  private static final String GYG_TOUR = "gyg_tour";
  private static final String SECTION = "section";
  private static final String ACTIVITY = "activity";

  /**
   * One cached pool shared by every GuideUrl: it makes threads as lookups need them and lets idle
   * ones go, so store lookups never run on the calling thread.
   */
  private static final ListeningExecutorService executor =
      MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

  public final String url;

  @Nullable
  private final String name;

  private final String[] bits;

  /**
   * @throws IllegalArgumentException when a bit holds a malformed %-escape.
   */
  public GuideUrl(String url) {
    this(url, null);
  }

  /**
   * @param name what the URL points to, for display; may be null.
   * @throws IllegalArgumentException when a bit holds a malformed %-escape.
   */
  public GuideUrl(String url, @Nullable String name) {
    this.url = url;
    this.name = name;
    // A null or empty URL has no bits, so every getBit is null and every isX check is false.
    if (Strings.isNullOrEmpty(url)) {
      bits = new String[0];
    } else {
      // split drops trailing empty strings, so "/poi/abc/" has the same 3 bits as "/poi/abc".
      bits = url.split("/");
      for (int i = 0; i < bits.length; i++) {
        // Decoding after the split keeps an encoded "%2F" inside one bit. URLDecoder also turns
        // "+" into a space.
        bits[i] = decode(bits[i]);
      }
    }
  }

  /**
   * The URL of the home screen: the guide list in the world guide, else the guide's own location.
   */
  public static GuideUrl createHomeUrl(Activity activity) {
    if (LocationStoreInstaller.isWorldGuide()) {
      return new GuideUrl("/android_top");
    }
    // The guide id is encoded so that it stays one bit.
    return new GuideUrl("/loc/" + Network.urlEncode(LocationStore.getGuideFromActivity(activity)));
  }

  /**
   * The URL of the list of events.
   */
  public static GuideUrl createEventsUrl() {
    return new GuideUrl("/events");
  }

  /**
   * Internal pictures are image ids in the guide's image database; anything with a web scheme (or
   * "//") is fetched from the network.
   */
  public static boolean isInternal(String url) {
    // Only these three prefixes count as network; any other text, other schemes included, is taken
    // as an image id.
    return !(url.startsWith("http:") || url.startsWith("https:") || url.startsWith("//"));
  }

  /**
   * "/activity/&lt;locId&gt;/&lt;activityId&gt;", or "/activity/&lt;activityId&gt;" when locId is empty;
   * both ids URL-encoded.
   */
  public static String rawUrlForActivity(String activityId, @Nullable String locId) {
    if (Strings.isNullOrEmpty(locId)) {
      // Encoding keeps a "/" in an id from adding bits: "/activity/<activityId>" has 3 bits and
      // the form with locId has 4, as dispatchableAsMap expects.
      return "/" + ACTIVITY + "/" + Network.urlEncode(activityId);
    }
    return "/" + ACTIVITY + "/" + Network.urlEncode(locId) + "/" + Network.urlEncode(activityId);
  }

  public int countBits() {
    return bits.length;
  }

  /**
   * True when UrlDispatcher.dispatchAsMap can show this URL on a map: a location, poi or tour with
   * an id, or an activity URL of 3 or 4 bits with an id at bit 2.
   */
  public boolean dispatchableAsMap() {
    String section = getBit(1);
    if ("loc".equals(section) || POI.equals(section) || TOUR.equals(section)) {
      return !Strings.isNullOrEmpty(getBit(2));
    } else if (ACTIVITY.equals(section)) {
      // With 3 bits, bit 2 is the activityId; with 4, it is the locId.
      return (countBits() == 3 || countBits() == 4) && !Strings.isNullOrEmpty(getBit(2));
    }
    return false;
  }

  /**
   * The decoded bit at index, or null when the URL has fewer bits.
   */
  @Nullable
  public String getBit(int index) {
    // A negative index gives null as well.
    return index >= 0 && index < bits.length ? bits[index] : null;
  }

  /**
   * The id the URL points to: for a section the rest from bit 2 (section ids may hold "/"),
   * otherwise the last bit, e.g. the poi id of "/poi/&lt;locId&gt;/&lt;poiId&gt;".
   */
  @Nullable
  public String getId() {
    if (SECTION.equals(getBit(1))) {
      // Bits are decoded before they are joined, so "/section/a%2Fb" and "/section/a/b" both give
      // "a/b".
      return getRest(2);
    }
    // "/poi" (2 bits) has no id, and "/poi/x" gives "x".
    return countBits() > 2 ? getBit(countBits() - 1) : null;
  }

  @Nullable
  public LocationSnippet getLocation(LocationStore locationStore) {
    String id = getId();
    return id == null ? null : locationStore.getLocation(id);
  }

  /**
   * Looks up the place (poi, location or tour) in the store off the calling thread. The future
   * holds null when the store lacks it, and fails for a URL that names no place.
   */
  public ListenableFuture<Place> getPlaceFuture(final LocationStore locationStore) {
    // An exception thrown in call() fails the future; it does not reach the caller of this method.
    return executor.submit(new Callable<Place>() {
      @Override
      public Place call() {
        if (isPoi()) {
          return getPoi(locationStore);
        } else if (isLocation()) {
          return getLocation(locationStore);
        } else if (isTour()) {
          return getTour(locationStore);
        }
        throw new IllegalArgumentException("Not a place URL: " + url);
      }
    });
  }

  @Nullable
  public Poi getPoi(LocationStore locationStore) {
    String id = getId();
    return id == null ? null : locationStore.getPoi(id);
  }

  /**
   * The decoded bits from index on, joined with "/", or null when the URL has no bit there. For
   * "/phrasebook/Spanish", getRest(1) is "phrasebook/Spanish".
   */
  @Nullable
  public String getRest(int index) {
    if (index < 0 || index >= bits.length) {
      return null;
    }
    // For "/section/a/b", getRest(2) is "a/b"; an index equal to the bit count gives null, not "".
    return Joiner.on('/').join(Arrays.asList(bits).subList(index, bits.length));
  }

  @Nullable
  public HtmlPage getSection(LocationStore locationStore) {
    String id = getId();
    return id == null ? null : locationStore.getHtmlPage(id);
  }

  @Nullable
  public Tour getTour(LocationStore locationStore) {
    String id = getId();
    return id == null ? null : locationStore.getTour(id);
  }

  /**
   * A location's own page: "loc", its intro, or the background/about page of a compact location.
   */
  public boolean isLocation() {
    String section = getBit(1);
    return "loc".equals(section) || "intro".equals(section) || "background".equals(section)
        || "about".equals(section);
  }

  public boolean isPoi() {
    return POI.equals(getBit(1));
  }

  public boolean isSection() {
    return SECTION.equals(getBit(1));
  }

  public boolean isTour() {
    String section = getBit(1);
    return TOUR.equals(section) || GYG_TOUR.equals(section);
  }

  @Override
  public String toString() {
    return name == null ? url : url + " (" + name + ")";
  }

  private static String decode(String bit) {
    try {
      return URLDecoder.decode(bit, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8, so this is never reached.
      throw new AssertionError(e);
    }
  }
}
