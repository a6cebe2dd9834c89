/*
 * Binds a list of Searchable items to reused list-row views and fills each row with a name,
 * byline, distance, thumbnail, badges and an optional price box. getView inflates a row only when
 * none is offered for reuse and hands it to fillListItem, which skips rows whose stored id already
 * matches the item. fillListItem picks a row layout by item type and looks up hotel availability
 * through HotelBookingService. It passes that availability to both setupTagsContainer and
 * setupPriceBox, so a bookable place shows a blue availability badge and a per-night price box.
 * The static fill methods are public, so rows can be filled outside this adapter, and a null
 * TagManager there suppresses Feature and Tour badges.
 */
package com.valvovio.droidguide.world;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.world.BadgesLayout.TagType;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.booking.Availability;
import com.valvovio.droidguide.world.booking.Booking;
import com.valvovio.droidguide.world.booking.HotelBookingService;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.layer.Element;
import com.valvovio.droidguide.world.layer.Layer;
import com.valvovio.droidguide.world.location.CustomFeature;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.PoiFeature;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.tour.Tour;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class PlaceAdapter extends BaseAdapter {
  private final LayoutInflater inflater;
  /**
   * Kept by reference, not copied; sort reorders this same list in place.
   */
  private final List<? extends Searchable> places;
  /**
   * May be null; the badge builders for Feature and Tour items then add nothing, and thumbnails
   * load without a location store.
   */
  private final TagManager tagManager;

  public PlaceAdapter(List<? extends Searchable> places, TagManager tagManager, Context context) {
    this.places = places;
    this.tagManager = tagManager;
    this.inflater = LayoutInflater.from(context);
  }

  /**
   * Adds a fixed orange tour badge, then one orange badge for the tour's type, using the
   * TagManager's display name for that activity id when one exists and the raw type string
   * otherwise. A null or empty type adds only the first badge; a null TagManager adds none.
   */
  private static void addTourTagsToContainer(Tour place, BadgesLayout tagsContainer, Context context, TagManager tagManager) {
    if (tagManager == null) {
      return;
    }

    tagsContainer.addBadge(context.getString(R.string.tour), TagType.ORANGE);

    List<String> tags = Lists.newArrayList();

    // Also add tags for the tour's type
    String type = place.getType();
    if (!Strings.isNullOrEmpty(type)) {
      Tag tag = tagManager.getTagForActivityId(type);
      if (tag != null) {
        tags.add(tag.getName());
      } else {
        tags.add(type);
      }
    }

    if (!tags.isEmpty()) {
      tagsContainer.addBadge(tags, TagType.ORANGE);
    }
  }

  /** Remove the name from the byline string. Return null instead of empty string. */
  private static String bylineize(String byline, String name) {
    if (Strings.isNullOrEmpty(byline)) {
      return null;
    } else if (byline.startsWith(name)) {
      // Example: byline "Louvre Museum, Paris" with name "Louvre" gives "Museum, Paris" after
      // trimming.
      return byline.substring(name.length()).trim();
    } else {
      return byline;
    }
  }

  /**
   * Badges are added in a fixed order: price, blue character/feature/badge tags, gold best-for,
   * silver good-for, the remaining gray cuisine and speciality tags, then POI type or tour tags,
   * the cheap badge, and finally person and architectural tags.
   */
  private static void createBadgesForFeature(Feature place, Availability availability, BadgesLayout tagsContainer, Context context, TagManager tagManager) {
    if (tagManager == null) {
      return;
    }

    maybeCreatePriceBadge(availability, tagsContainer);
    List<String> bestForTags = place.tagsBestFor("cuisine-", "speciality-", "lunch", "dinner", "breakfast", "coffee", "icecream");
    List<String> goodForTags = place.tagsGoodFor("cuisine-", "speciality-", "lunch", "dinner", "breakfast", "coffee", "icecream");

    // Cuisine and speciality tags already shown under a crown are removed so each appears once;
    // e.g. cuisine-italian and cuisine-pizza with cuisine-pizza marked best-for leaves only
    // cuisine-italian for the gray badge.
    List<String> tags = place.tagsFor("cuisine-", "speciality-");
    if (tags != null) {
      if (bestForTags != null) {
        tags.removeAll(bestForTags);
      }
      if (goodForTags != null) {
        tags.removeAll(goodForTags);
      }
    }
    List<String> blueTags = place.tagsFor("character-", "feature-", "badge-");
    List<String> subtypeTags = place.tagsFor("subtype-");
    List<String> personAndArchitecturalTags = place.tagsFor("person", "architectural");
    if (blueTags != null) {
      for (String blueTag : blueTags) {
        tagsContainer.addBadge(tagManager.displayNameForActivity(blueTag), TagType.BLUE);
      }
    }
    tagsContainer.addBadge(getDisplayNamesForActivities(bestForTags, tagManager), TagType.GOLD_CROWN);
    tagsContainer.addBadge(getDisplayNamesForActivities(goodForTags, tagManager), TagType.SILVER_CROWN);
    tagsContainer.addBadge(getDisplayNamesForActivities(tags, tagManager), TagType.GRAY);

    // A POI id makes the row show the linked Poi's type followed by display names of its subtype-
    // tags in one gray badge; otherwise a tour feature borrows the linked Tour's badges. Either
    // lookup adds nothing when the location store returns null or an object of another type.
    if (!Strings.isNullOrEmpty(place.getPoiId())) {
      Place poi = place.getPlace(tagManager.getLocationStore());
      if (poi != null && poi instanceof Poi) {
        List<String> poiType = Lists.newArrayList(((Poi) poi).getPoiType());
        List<String> subtypeStringList = getDisplayNamesForActivities(subtypeTags, tagManager);
        if (subtypeStringList != null) {
          poiType.addAll(subtypeStringList);
        }
        tagsContainer.addBadge(poiType, TagType.GRAY);
      }
    } else if (place.isTour()) {
      Place tour = place.getPlace(tagManager.getLocationStore());
      if (tour != null && tour instanceof Tour) {
        addTourTagsToContainer((Tour) tour, tagsContainer, context, tagManager);
      }
    }
    if (place.isCheap()) {
      tagsContainer.addBadge("cheap", TagType.GRAY);
    }
    tagsContainer.addBadge(getDisplayNamesForActivities(personAndArchitecturalTags, tagManager), TagType.GRAY);
  }

  /**
   * Adds the price badge, then the POI's own badges. setupTagsContainer clears all views and the
   * stored POI id first, so the same-POI check below never skips a fill and every fill adds all
   * badges again.
   */
  private static void createBadgesForPoi(Poi place, Availability availability, BadgesLayout tagsContainer) {
    // The price badge is added before the same-POI check, so it is added on every call even when
    // the check returns early.
    maybeCreatePriceBadge(place, availability, tagsContainer);

    // Optimization here. The getView is called often, even after everything is filled,
    // when the list is being scrolled.
    // To speed things up, only update if different POI from what we've seen before
    // (tag is null on first call as well).
    if (tagsContainer.getTag() != null && tagsContainer.getTag().equals(place.getId())) {
      return;
    }
    tagsContainer.setTag(place.getId());

    List<String> parentTags = Lists.newArrayList();
    List<String> supertags = Lists.newArrayList();
    List<String> badges = Lists.newArrayList();
    List<String> goodForTags = Lists.newArrayList();
    List<String> bestForTags = Lists.newArrayList();
    HashSet<String> dishNames = Sets.newHashSet();
    List<String> cuisines = Lists.newArrayList();

    List<PoiFeature> poiFeatures = place.getPoiFeature();
    if (poiFeatures != null && !poiFeatures.isEmpty()) {
      // Each feature lands only in the first matching group, checked in this order, so for example
      // a good-for dish that is also flagged as a cuisine appears only under the silver crown.
      for (PoiFeature pf : poiFeatures) {
        if (pf.isGoodForDish()) {
          goodForTags.add(pf.getName());
          dishNames.add(pf.getName());
        } else if (pf.isBestForDish()) {
          bestForTags.add(pf.getName());
          dishNames.add(pf.getName());
        } else if (pf.isBadge()) {
          badges.add(pf.getName());
        } else if (pf.isSupertag()) {
          supertags.add(pf.getName());
        } else if (pf.isParentTag()) {
          parentTags.add(pf.getName());
        } else if (pf.isCuisine()) {
          cuisines.add(pf.getName());
        }
      }
    }

    if (!cuisines.isEmpty()) {
      // Remove all cuisines that are already supertags for a particular "dish":
      cuisines.removeAll(dishNames);
    }

    // Add all tags we've collected to the container:
    tagsContainer.addBadge(parentTags, TagType.GRAY);
    tagsContainer.addBadge(bestForTags, TagType.GOLD_CROWN);
    tagsContainer.addBadge(goodForTags, TagType.SILVER_CROWN);
    tagsContainer.addBadge(cuisines, TagType.GRAY);
    tagsContainer.addBadge(supertags, TagType.GRAY);
    tagsContainer.addBadge(badges, TagType.BLUE);
  }

  /**
   * Computes the distance text only for Place items; other Searchable types get a null distance.
   */
  public static void fillListItem(View listItem, Searchable place, String byline, @Nullable TagManager tagManager) {
    fillListItem(listItem, place, byline, place instanceof Place ? toDistanceString((Place) place) : null, tagManager);
  }

  // sets up the name and the icon of a list-item.
  public static void fillListItem(View listItem, Searchable place, String byline, CharSequence displayDistance, @Nullable TagManager tagManager) {
    // The row's tag holds the id it was last filled with; a matching non-empty id skips the whole
    // fill, while a null or empty id always refills.
    String placeId = place.getId();

    Object tag = listItem.getTag();

    // optimization to update only rows that have changed.
    if (tag == null || Strings.isNullOrEmpty(placeId) || !tag.equals(placeId)) {
      listItem.setTag(placeId);

      TextView nameView = ((TextView) listItem.findViewById(R.id.name));

      nameView.setText(Strings.nullToEmpty(place.getName()).trim());

      TextView distanceView = ((TextView) listItem.findViewById(R.id.distance));
      TextView bylineView = ((TextView) listItem.findViewById(R.id.byline));

      // CustomFeature rows show a larger two-line byline and up to two name lines with no
      // distance; tour-like rows hide byline and distance; all other rows use one name line with
      // byline and distance.
      if (place instanceof CustomFeature) {
        // Change the view a bit
        int textSize = 2;

        bylineView.setVisibility(View.VISIBLE);
        
        bylineView.setText(byline);
        // The byline is enlarged by 2 dip relative to its original size, which is kept on the view
        // so that a refilled view does not keep growing.
        Object baseTextSize = bylineView.getTag(R.id.byline);
        if (!(baseTextSize instanceof Float)) {
          baseTextSize = bylineView.getTextSize();
          bylineView.setTag(R.id.byline, baseTextSize);
        }
        // Example: a stored base of 30f with Units.dip(2) returning 4 sets 34 px on every fill,
        // rather than 34, then 38 on the next.
        bylineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) baseTextSize + Units.dip(textSize));
        bylineView.setSingleLine(false); 
        bylineView.setMaxLines(2);

          
        distanceView.setVisibility(View.GONE);
        
        nameView.setSingleLine(false); // Allow multiple lines
        nameView.setMaxLines(2); // Allow multiple lines
      } else if (place instanceof Tour || (place instanceof Feature && ((Feature) place).isTour()) || (place instanceof Layer && ((Layer) place).isCityWalk())) {
        // Tour-like rows get a minimum name height of three quarters of the thumbnail height, e.g.
        // a 96 px thumbnail gives 72 px.
        bylineView.setVisibility(View.GONE);
        distanceView.setVisibility(View.GONE);

        nameView.setSingleLine(false); // Allow multiple lines
        nameView.setMaxLines(3); // Just to be safe
        // between 2 and 3 lines makes a lot of difference
        // how many tours fit on a page.
        nameView.setMinHeight(3 * listItem.getResources().getDimensionPixelSize(R.dimen.thumbnail_height) / 4);
      } else {
        bylineView.setVisibility(View.VISIBLE);
        bylineView.setText(byline);

        distanceView.setVisibility(View.VISIBLE);
        distanceView.setText(displayDistance);

        // Single-line mode and a zero minimum height are restored because a reused row may earlier
        // have been laid out for a tour or custom feature.
        nameView.setSingleLine(true);
        nameView.setMinHeight(0);
      }

      BadgesLayout tagsContainer = (BadgesLayout) listItem.findViewById(R.id.tagsLayoutContainer);
      // Availability is looked up once and shared by the badges and the price box; non-Place items
      // have none.
      Availability availability = null;
      if (place instanceof Place) {
        availability = getAvailability((Place) place);
      }
      if (tagsContainer != null) {
        setupTagsContainer(tagsContainer, place, availability, listItem.getContext(), tagManager);
      }


      setupPriceBox(listItem.findViewById(R.id.price_box), availability, place);

      ImageView thumbnailView = (ImageView) listItem.findViewById(R.id.thumbnail);
      ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
      // Layers load their thumbnail by URL, Elements load their own image, and everything else
      // goes by image id, with the location store passed only when a TagManager exists.
      if (place instanceof Layer) {
        ImageDownloadService.get().loadImage(place.getThumbnailUrl(), thumbnailView, scaleType, ImageLoader.THUMBNAIL_LOADER);
      } else if (place instanceof Element) {
        ((Element) place).loadImage(thumbnailView, ImageLoader.THUMBNAIL_LOADER);
      } else {
        ImageDownloadService.get().loadThumbnailImage(place.getImageId(), tagManager != null ? tagManager.getLocationStore() : null, place.getThumbnailUrl(), thumbnailView, scaleType);
      }
    }
  }

  /**
   * Returns availability only when the place has a non-empty booking code and HotelBookingService
   * holds an availability map for the place's parent id; the entry is then looked up by booking
   * code and may still be absent.
   */
  private static Availability getAvailability(Place place) {
    Availability availability;
    String bookingCode = place.getBookingCode();
    if (Strings.isNullOrEmpty(bookingCode)) {
      availability = null;
    } else {
      Map<String, Availability> availabilities = HotelBookingService.getInstance().getAvailabilities(place.getParentId());
      if (availabilities == null) {
        availability = null;
      } else {
        availability = availabilities.get(bookingCode);
      }
    }
    return availability;
  }

  /**
   * @param place this can be a Place (Hotel, POI) or a Layer (Tour).
   * @return null, if not a tour or POI, or no byline.
   */
  public static String getByline(Object place) {
    // Element is tested first, so an object that is also a Place or Layer gets its text with the
    // leading name stripped rather than its own byline.
    if (place instanceof Element) {
      Element element = (Element) place;
      return bylineize(element.getText(), element.getName());
    } else if (place instanceof Place) {
      return ((Place) place).getByline();
    } else if (place instanceof Layer) {
      return ((Layer) place).getByline();
    }
    return null;
  }

  /**
   * Returns null, not an empty list, for null or empty input, and drops activities whose display
   * name is null or empty, so a non-null result can still be empty.
   */
  private static List<String> getDisplayNamesForActivities(List<String> activities, TagManager tagManager) {
    List<String> list = null;
    if (activities != null && !activities.isEmpty()) {
      list = Lists.newArrayList();
      for (String activity : activities) {
        String tag = tagManager.displayNameForActivity(activity);
        if (!Strings.isNullOrEmpty(tag)) {
          list.add(tag);
        }
      }
    }
    return list;
  }

  /**
   * An availability badge replaces the POI's own price; without one, the price is shown unless it
   * is empty or the placeholder "?".
   */
  private static void maybeCreatePriceBadge(Poi place, Availability availability, BadgesLayout tagsContainer) {
    if (!maybeCreatePriceBadge(availability, tagsContainer)) {
      String price = place.getPrice();
      if (!Strings.isNullOrEmpty(price) && !"?".equals(price)) {
        tagsContainer.addBadge(price, TagType.GRAY);
      }
    }
  }

  /**
   * Returns whether a badge was added, so the Poi overload can fall back to its stored price.
   */
  private static boolean maybeCreatePriceBadge(Availability availability, BadgesLayout tagsContainer) {
    boolean result = false;
    if (availability != null) {
      tagsContainer.addBadge(availability.asBadge(), TagType.BLUE);
      result = true;
    }
    return result;
  }

  /**
   * Three cases fill the box: availability gives a per-night price, a CustomFeature a "from"
   * price, and a tour an "and up" price; any other item, or an empty price, hides the whole box.
   */
  private static void setupPriceBox(View priceBox, Availability availability, Searchable place) {
    if (priceBox != null) {
      TextView price = (TextView) priceBox.findViewById(R.id.price);
      TextView subtitle = (TextView) priceBox.findViewById(R.id.price_subtitle);
      String priceString = null;
      int subtitleResId = 0;
      if (availability != null) {
        priceString = availability.pricePerNightShort();
        subtitleResId = R.string.per_night;
      } else if ((place instanceof CustomFeature)) {
        priceString = ((CustomFeature) place).getListViewPrice();
        subtitleResId = R.string.from;
        // Put the subtitle before the price
        ViewGroup vg = (ViewGroup) priceBox;
        vg.removeView(subtitle);
        vg.addView(subtitle, 0);
      } else if (place instanceof Tour || (place instanceof Feature && ((Feature) place).isTour())) {
        priceString = ((Place) place).getListViewPrice();
        subtitleResId = R.string.and_up;
      }
      if (Strings.isNullOrEmpty(priceString)) {
        priceBox.setVisibility(View.GONE);
      } else {
        priceBox.setVisibility(View.VISIBLE);
        price.setText(priceString);
        subtitle.setText(subtitleResId);
      }
    }
  }

  /**
   * Clearing views and the stored id first means every fill rebuilds the badges from scratch.
   * Feature is tested before Poi and Tour, so an object matching several types gets only the
   * Feature badges.
   */
  private static void setupTagsContainer(BadgesLayout tagsContainer, Searchable place, Availability availability, Context context, TagManager tagManager) {
    tagsContainer.removeAllViews();
    tagsContainer.setTag(null);
    if (place instanceof Feature) {
      createBadgesForFeature((Feature) place, availability, tagsContainer, context, tagManager);
    } else if (place instanceof Poi) {
      createBadgesForPoi((Poi) place, availability, tagsContainer);
    } else if (place instanceof Tour) {
      addTourTagsToContainer((Tour) place, tagsContainer, context, tagManager);
    } else if (place instanceof LocationSnippet) {
      LocationSnippet snippet = (LocationSnippet) place;
      if (!snippet.isCity()) {
        tagsContainer.addBadge(snippet.getDisplayType(), TagType.GRAY);
      }
      // Cities get no type badge; only cities that are neither compact nor thin get the
      // top-destination badge.
      if (snippet.isCity() && !snippet.isCompact() && !snippet.isThin()) {
        tagsContainer.addBadge(context.getString(R.string.top_destination), TagType.BLUE);
      }
    } else if (place instanceof Booking) {
      Booking booking = (Booking) place;
      tagsContainer.addBadge(booking.getWhen(false), TagType.GRAY);
    }
  }

  /**
   * Formats a distance for displaying in a UI.
   *
   * @param location the location to get the distance from.
   * @return the formatted distance or an empty string if the passed in location does not have distance information.
   */
  public static String toDistanceString(NameWithLocation location) {
    int distance = location.getDistance();
    // 0 and Integer.MAX_VALUE both mean no distance is known and give an empty string; other
    // values are formatted in the measurement unit from AccountOptionsData.
    return distance == 0 || distance == Integer.MAX_VALUE ? "" : AccountOptionsData.getInstance().getMeasurementUnit().formatForDisplay(distance);
  }

  @Override
  public int getCount() {
    return places.size();
  }

  @Override
  public Object getItem(int position) {
    return places.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Uses the id's hash, so two items with equal ids get equal item ids.
    return places.get(position).getId().hashCode();
  }

  @Override
  public int getItemViewType(int position) {
    // Every row shares one layout, matching the single type reported by getViewTypeCount.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // When view is not null, we can reuse it directly, there is no need
    // to re-inflate it. We only inflate a new View when the view supplied
    // by ListView is null.
    if (convertView == null) {
      // Inflated with a null parent, so the row root's layout attributes are not applied against
      // the list.
      convertView = inflater.inflate(R.layout.place_list_item, null);
    }

    Searchable place = places.get(position);
    // A reused row keeps its previous id tag, so refilling it with the same item skips most work.
    fillListItem(convertView, place, getByline(place), tagManager);
    return convertView;
  }

  @Override
  public int getViewTypeCount() {
    // At the moment, only one type of item in the list.
    return 1;
  }

  /**
   * Sorts the shared list in place, then tells the list view to rebind its rows; an unmodifiable
   * list makes Collections.sort throw.
   */
  public void sort(Comparator<? super Searchable> comparator) {
    Collections.sort(places, comparator);
    notifyDataSetChanged();
  }
}
