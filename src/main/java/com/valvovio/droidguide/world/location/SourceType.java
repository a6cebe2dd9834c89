/*
 * Lists the content sources a place can credit, each with a display name and a drawable for its
 * logo. getSourceTypeByName turns a source name into a constant. It compares the name, ignoring
 * case, with each constant's display name rather than its enum identifier, in declaration order. A
 * null, empty or unknown name gives null.
 */
package com.valvovio.droidguide.world.location;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.R;

import javax.annotation.Nullable;

public enum SourceType {

  BOOKATABLE("Bookatable", R.drawable.source_bookatable),
  BOOKINGCOM("Booking.com", R.drawable.source_bookingcom),
  CHEFMOZ("ChefMoz Dining Guide", R.drawable.source_chefmoz),
  FACEBOOK_API("Facebook API", R.drawable.source_facebook),
  FODORS("Fodor's Travel", R.drawable.source_fodors),
  GETYOURGUIDE("GetYourGuide", R.drawable.source_getyourguide),
  HOSTELWORLDCOM("HostelWorld.com", R.drawable.source_hostelworld),
  HOTELSCOM("Hotels.com", R.drawable.source_hotelscom),
  INSTAGRAM("Instagram", R.drawable.source_instagram),
  INTREPID("Intrepid", R.drawable.source_intrepid),
  OPENDIRECTORY("Open Directory", R.drawable.source_opendirectory),
  OPENSTREETMAP("OpenStreetMap", R.drawable.source_openstreetmap),
  PANORAMIO("Panoramio", R.drawable.source_panoramio),
  ROME2RIO("Rome2Rio", R.drawable.source_rome2rio),
  SKYSCANNER("Skyscanner", R.drawable.source_skyscanner),
  TOURISTEYE("TouristEye", R.drawable.source_touristeye),
  VALVOVIO("Valvovio", R.drawable.source_valvovio),
  /**
   * Shares the Valvovio drawable, so two sources show the same logo.
   */
  TRIPOSOCOMM("Valvovio Community", R.drawable.source_valvovio),
  UNTAPPD("Untappd", R.drawable.source_untappd),
  VIATOR("Viator", R.drawable.source_viator),
  WIKIPEDIA("Wikipedia", R.drawable.source_wikipedia),
  WIKITRAVEL("Wikitravel", R.drawable.source_wikitravel),
  WIKIVOYAGE("Wikivoyage", R.drawable.source_wikivoyage),
  WORLD66("World66", R.drawable.source_world66),
  WORLDSBESTBARS("World's Best Bars", R.drawable.source_worldsbestbars),
  YELP("Yelp", R.drawable.source_yelp);

  /**
   * Matching uses the display name, so an enum identifier as input matches only when it equals
   * that constant's display name ignoring case.
   */
  @Nullable
  public static SourceType getSourceTypeByName(String sourceName) {
    if (!Strings.isNullOrEmpty(sourceName)) {
      for (SourceType sourceType : values()) {
        if (sourceName.equalsIgnoreCase(sourceType.getName())) {
          return sourceType;
        }
      }
    }

    return null;
  }

  /**
   * Display name used both for showing and for lookup; if two constants shared a name, lookup
   * would always return the earlier one.
   */
  private final String name;
  private final int imageResourceId;

  SourceType(String name, int imageResourceId) {
    this.name = name;
    this.imageResourceId = imageResourceId;
  }

  public int getImageResourceId() {
    return imageResourceId;
  }

  public String getName() {
    return name;
  }
}
