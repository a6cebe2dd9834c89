package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.barone.FlowLayout;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.LinearListView;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.article.ArticleProvider;
import com.valvovio.droidguide.world.belt.BeltService;
import com.valvovio.droidguide.world.booking.Booking;
import com.valvovio.droidguide.world.booking.BookingsAdapter;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.SourceType;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.tip.AddTipFragment;
import com.valvovio.droidguide.world.tip.TipAdapter;
import com.valvovio.droidguide.world.tip.TipsService;
import com.valvovio.droidguide.world.tip.UserReview;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The page of a place: a poi (extra "poi") or a location (extra "location" alone). It shows the
 * place's image, name and intro, a way on to its full description or article, its properties and
 * price, its sources, the book button of bookable pois, a bookmark toggle, sharing, the map and
 * nearby places, and for pois the user's check-ins and others' tips.
 */
public class PlaceActivity extends GuideTrackedFragmentActivity {
  protected Place place;
  private Bookmark bookmark;
  private View bookmarkView;
  @Nullable
  private MenuItem beltItem;

  // //////////////////////////////////////////////////
  // SHARED BY OTHER PAGES
  // //////////////////////////////////////////////////

  /**
   * Adds a row (name over value) for each displayable property. Web pages, phone numbers, email
   * addresses, addresses and properties that point at another page of the guide open on a tap.
   *
   * @param withSources whether the "sources" properties are added too, after the rows, as a row
   *     of source views
   */
  public static void addFieldsToLayout(LinearLayout layout, List<Property> properties,
      final Place place, final Activity activity, boolean withSources) {
    // Null properties add nothing, not even the sources.
    if (properties == null) {
      return;
    }
    List<Property> sources = Lists.newArrayList();
    for (final Property property : properties) {
      // This check runs before the sources check, so a nameless source is dropped as well.
      if (Strings.isNullOrEmpty(property.getName())) {
        continue;
      }
      // Sources never get a row of their own. They appear only after the other rows, and only when
      // withSources is set.
      if (property.isSources()) {
        sources.add(property);
        continue;
      }
      // Every row built below has a non-empty value. The phone and email actions rely on that when
      // they call getValue().
      if (!property.isDisplayable() || Strings.isNullOrEmpty(property.getValue())) {
        continue;
      }
      View row = createFieldView(layout, activity);
      ((TextView) row.findViewById(R.id.place_field_name)).setText(property.getDisplayName());
      TextView valueView = (TextView) row.findViewById(R.id.place_field_value);
      valueView.setText(property.getDisplayValue(valueView));
      // Without an action the row stays non-clickable.
      View.OnClickListener action = getFieldAction(property, place, activity);
      if (action != null) {
        row.setClickable(true);
        row.setOnClickListener(action);
      }
      layout.addView(row);
    }
    if (withSources && !sources.isEmpty()) {
      TextView label = (TextView) activity.getLayoutInflater()
          .inflate(R.layout.place_section_label, layout, false);
      label.setText(R.string.place_sources);
      layout.addView(label);
      FlowLayout flow = new FlowLayout(activity);
      for (Property source : sources) {
        flow.addView(createSourceView(source, activity));
      }
      layout.addView(flow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * What a tap on a property's row does, or null when it does nothing.
   */
  @Nullable
  private static View.OnClickListener getFieldAction(final Property property, final Place place,
      final Activity activity) {
    // The checks run in order and the first match wins. A target beats a URL, a phone number, an
    // email address and a map address.
    final String target = property.getTarget();
    if (!Strings.isNullOrEmpty(target)) {
      return new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UrlDispatcher.dispatch(activity, target);
        }
      };
    }
    if (property.showingUrl()) {
      return new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UrlDispatcher.openUrl(property.getUrl(), activity);
        }
      };
    }
    if (property.isPhone()) {
      return new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only spaces are removed. " +1 555 0100 " dials as "tel:+15550100".
          UrlDispatcher.dispatch(activity, "tel:" + property.getValue().trim().replace(" ", ""));
        }
      };
    }
    if (property.isEmail()) {
      return new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UrlDispatcher.dispatch(activity, "mailto:" + property.getValue().trim());
        }
      };
    }
    // An address or "where" row opens the map only when there is a place to show.
    if ((property.isAddress() || property.isWhere()) && place != null) {
      return new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPoiOnTheMap(place, activity);
        }
      };
    }
    return null;
  }

  /**
   * The row is inflated against its parent for layout params but is not attached yet. Callers add
   * it themselves.
   */
  private static View createFieldView(ViewGroup parent, Activity activity) {
    return activity.getLayoutInflater().inflate(R.layout.place_field, parent, false);
  }

  /**
   * Adds a price row. Nothing is added when there is no price.
   *
   * @param labelResId the row's name, e.g. "Price" or "Price from"
   * @param detail a line shown under the price in the detail colour, such as what the price
   *     covers; null for none
   */
  public static void addPriceToLayout(LinearLayout layout, int labelResId, @Nullable String price,
      @Nullable String detail, Activity activity) {
    if (Strings.isNullOrEmpty(price)) {
      return;
    }
    View row = createFieldView(layout, activity);
    ((TextView) row.findViewById(R.id.place_field_name)).setText(labelResId);
    SpannableStringBuilder value = new SpannableStringBuilder(price);
    if (!Strings.isNullOrEmpty(detail)) {
      // The span starts before the newline, so it covers the line break and the detail but not the
      // price. With "€20" and "per night" it runs from 3 to 13.
      int start = value.length();
      value.append("\n").append(detail);
      value.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.place_price_detail)),
          start, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    ((TextView) row.findViewById(R.id.place_field_value)).setText(value);
    layout.addView(row);
  }

  /**
   * The text shared for a page: its name, the location it is in (when that isn't the page
   * itself), and its web address when it has one.
   */
  public static String getShareMessage(@Nullable LocationSnippet location, String name,
      @Nullable String url) {
    StringBuilder message = new StringBuilder(Strings.nullToEmpty(name));
    // The location is named only when it differs from the page. A location's own page doesn't read
    // "X in X".
    if (location != null && !Strings.isNullOrEmpty(location.getName())
        && !location.getName().equals(name)) {
      message.append(App.get().getString(R.string.place_share_in, location.getName()));
    }
    if (!Strings.isNullOrEmpty(url)) {
      message.append("\n").append(url);
    }
    return message.toString();
  }

  /**
   * Shows on a save button whether its page is bookmarked: the button is selected, and its text
   * (for a text view) or its star (for an image or a text view) shows the state.
   */
  public static void updateBookmarkView(View view, boolean bookmarked) {
    view.setSelected(bookmarked);
    // The content description is set for every view type, so the state is spoken even where
    // neither the star nor the text applies.
    int star = bookmarked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off;
    String text = view.getContext().getString(bookmarked ? R.string.place_saved : R.string.place_save);
    view.setContentDescription(text);
    if (view instanceof ImageView) {
      ((ImageView) view).setImageResource(star);
    } else if (view instanceof TextView) {
      TextView textView = (TextView) view;
      textView.setText(text);
      textView.setCompoundDrawablesWithIntrinsicBounds(star, 0, 0, 0);
    }
  }

  /**
   * A view of one source of a page: the source's logo and name, opening the property's target on
   * a tap when it has one.
   */
  public static View createSourceView(Property property, final Activity activity) {
    TextView view = (TextView) activity.getLayoutInflater()
        .inflate(R.layout.place_source, null);
    // A null value never reaches asSourceType() and shows as empty text.
    SourceType sourceType = property.getValue() == null ? null : property.asSourceType();
    if (sourceType == null) {
      view.setText(Strings.nullToEmpty(property.getValue()).trim());
    } else {
      view.setText(sourceType.getName());
      view.setCompoundDrawablesWithIntrinsicBounds(sourceType.getImageResourceId(), 0, 0, 0);
    }
    final String target = property.getTarget();
    if (!Strings.isNullOrEmpty(target)) {
      // The href exists only for link styling. The tap is handled by the listener below. The text
      // is escaped so that markup in a source name shows literally.
      view.setText(Html.fromHtml("<a href=\"fake\">" + Html.escapeHtml(view.getText()) + "</a>"));
      view.setClickable(true);
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UrlDispatcher.openUrlInternally(target, activity);
        }
      });
    }
    return view;
  }

  /**
   * Shows the book button (id book_button) for a bookable poi, and hides it otherwise. A tap logs
   * the booking and opens the poi's booking page.
   *
   * @param root the view holding the button; the activity's content when null
   */
  public static void setupBookButton(@Nullable final Poi poi, final Activity activity,
      @Nullable View root) {
    View button = root == null ? activity.findViewById(R.id.book_button)
        : root.findViewById(R.id.book_button);
    // A layout without the button is left alone.
    if (button == null) {
      return;
    }
    if (poi == null || !poi.isBookable()) {
      button.setVisibility(View.GONE);
      return;
    }
    button.setVisibility(View.VISIBLE);
    if (button instanceof TextView) {
      ((TextView) button).setText(poi.isHotel() ? R.string.place_book_hotel : R.string.place_book);
    }
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The booking event is logged and tracked before leaving for the booking page.
        poi.createBookUserEvent();
        Analytics.getInstance().trackEvent("Book", Strings.nullToEmpty(poi.getPoiType()), poi.getId());
        UrlDispatcher.openUrl(poi.getBookingUrl(), activity);
      }
    });
  }

  /**
   * Shows the place's picture in the image view (id image), from the guide's images when the
   * activity has a guide and else from its picture URL. A place without a picture, or one that
   * fails to load, hides the view.
   *
   * @param root the view holding the image; the activity's content when null
   */
  public static void showImage(final Place place, @Nullable View root, Activity activity) {
    ImageView image = (ImageView) (root == null ? activity.findViewById(R.id.image)
        : root.findViewById(R.id.image));
    if (image == null) {
      return;
    }
    if (!place.hasImage()) {
      image.setVisibility(View.GONE);
      return;
    }
    image.setVisibility(View.VISIBLE);
    // Only an activity that is a LocationProvider has a store. Without one, the database id and
    // load stay null and only the picture URL is tried.
    final LocationStore store = activity instanceof MenuUtil.LocationProvider
        ? ((MenuUtil.LocationProvider) activity).getLocationStore() : null;
    String databaseImageId = null;
    ImageLoader.BitmapLoadOperation databaseLoad = null;
    if (store != null) {
      databaseImageId = place.getImagePath();
      // The anonymous loader below needs a final copy of the path.
      final String imagePath = databaseImageId;
      databaseLoad = new ImageLoader.BitmapLoadOperation() {
        @Override
        public Bitmap getBitmap() {
          return ImageUtils.loadImageAndLogErrors(store, imagePath, ImageUtils.getMinDisplaySize());
        }
      };
    }
    ImageLoader loader = new ImageLoader().setupForTopImageDisplay().hideImageWhenFail();
    ImageDownloadService.get().loadImage(databaseImageId, databaseLoad, place.getPictureUrl(),
        image, ImageView.ScaleType.CENTER_CROP, loader);
  }

  /**
   * Opens the map on the place: a location's map for a location, else the poi on its location's
   * map.
   */
  public static void showPoiOnTheMap(Place place, Activity activity) {
    Intent intent;
    // A location is both the map's subject and its map. A poi is shown on its parent location's
    // map.
    if (place instanceof LocationSnippet) {
      intent = MapActivity.getMapIntent(activity, MapActivity.LOC_MODE, place.getId(), null, null,
          null, place.getId(), null);
    } else {
      intent = MapActivity.getMapIntent(activity, MapActivity.POI_MODE, place.getId(), null, null,
          null, place.getParentId(), null);
    }
    activity.startActivity(intent);
  }

  // //////////////////////////////////////////////////
  // THE PAGE
  // //////////////////////////////////////////////////

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The base class may already have finished the activity. Nothing should be set up then.
    if (isFinishing()) {
      return;
    }
    setContentView(R.layout.place);

    String poiId = getIntent().getStringExtra("poi");
    String locationId = getIntent().getStringExtra("location");
    // "poi" wins over "location", which then only says where the poi is seen from.
    Poi poi = null;
    if (poiId != null) {
      poi = locationStore.getPoi(poiId);
      place = poi;
    } else if (locationId != null) {
      place = locationStore.getLocation(locationId);
    }
    // Neither extra, or an id the store doesn't know, ends here.
    if (place == null) {
      Log.e("Valvovio", "Missing: " + poiId + " " + locationId);
      Toast.makeText(this, R.string.place_not_found, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    // The page's location is the location itself, or the poi's parent.
    setLocation(place instanceof LocationSnippet ? place.getId() : place.getParentId());
    // Only a poi's name goes in the title. A location is already named by the navigation.
    MenuUtil.prepareListNavigationMode(this, getLocation(),
        place instanceof LocationSnippet ? null : place.getName());
    bookmark = new Bookmark(place);

    ((TextView) findViewById(R.id.placeName)).setText(place.getName());
    ((ImageView) findViewById(R.id.starIcon)).setImageResource(place.getUsableIcon());
    showImage(place, null, this);
    showDescription();

    LinearLayout fields = (LinearLayout) findViewById(R.id.place_fields);
    addFieldsToLayout(fields, locationStore.getPropertiesForPlace(place), place, this, true);
    addPriceToLayout(fields, R.string.place_price, place.getPrice(), null, this);
    // The box is hidden when no property or price produced a row.
    fields.setVisibility(fields.getChildCount() == 0 ? View.GONE : View.VISIBLE);

    // The user's bookings at this place, from the synced account.
    List<Booking> bookings = AccountOptionsData.getInstance().getBookings(place);
    LinearListView bookingsView = (LinearListView) findViewById(R.id.place_bookings);
    // Null and empty both mean no bookings to show.
    if (bookings == null || bookings.isEmpty()) {
      bookingsView.setVisibility(View.GONE);
    } else {
      bookingsView.setAdapter(new BookingsAdapter(bookings, this));
    }

    // For a location, poi is null, so the button is hidden.
    setupBookButton(poi, this, null);
    setupButtons();
    updateTips();
  }

  /**
   * Shows the place's intro, or its snippet when it has none; hides the view without either.
   */
  static void showIntro(TextView view, Place place) {
    String intro = place.getIntro();
    if (Strings.isNullOrEmpty(intro)) {
      intro = place.getSnippet();
    }
    if (Strings.isNullOrEmpty(intro)) {
      view.setVisibility(View.GONE);
    } else {
      view.setText(Html.fromHtml(intro));
    }
  }

  /**
   * Shows the intro, plus a "read more" link when there is a longer description or an article.
   */
  private void showDescription() {
    showIntro((TextView) findViewById(R.id.place_description), place);
    boolean hasMore = place.hasLongerDescription()
        || (place instanceof ArticleProvider && ((ArticleProvider) place).hasArticle());
    View readMore = findViewById(R.id.place_read_more);
    readMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    readMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDescriptionPage();
      }
    });
  }

  /**
   * The full description, or the article, of the place on its own page.
   */
  protected void showDescriptionPage() {
    Intent intent = new Intent(this, PlaceDescriptionActivity.class);
    intent.putExtra("guide", LocationStore.getGuideFromActivity(this));
    if (place instanceof LocationSnippet) {
      intent.putExtra("location", place.getId());
    } else {
      intent.putExtra("poi", place.getId());
      // The poi's location goes along only when it is known.
      if (getLocation() != null) {
        intent.putExtra("location", getLocation().getId());
      }
    }
    startActivity(intent);
  }

  /**
   * Wires bookmark, share, map and nearby. The bookmark view starts in its stored state.
   */
  private void setupButtons() {
    bookmarkView = findViewById(R.id.bookmark);
    bookmarkView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        updateBookmarkView(bookmarkView, MenuUtil.toggleBookmark(bookmark));
      }
    });
    updateBookmarkView(bookmarkView, UserDatabase.get().isFavorite(bookmark));

    findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UrlDispatcher.shareText(place.getName(),
            getShareMessage(getLocation(), place.getName(), place.getWebsiteUrl()),
            R.string.place_share_via, PlaceActivity.this);
      }
    });
    findViewById(R.id.place_map).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPoiOnTheMap(place, PlaceActivity.this);
      }
    });
    findViewById(R.id.place_nearby).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showNearbyPlaces();
      }
    });
  }

  /**
   * Places near a poi, or the locations near a location, around the place itself.
   */
  protected void showNearbyPlaces() {
    Intent intent = new Intent(this, place instanceof LocationSnippet
        ? NearbyLocationsActivity.class : NearbyPoisActivity.class);
    intent.putExtra("guide", LocationStore.getGuideFromActivity(this));
    if (getLocation() != null) {
      intent.putExtra("location", getLocation().getId());
    }
    // The search centres on the place itself, and the flag marks that point as the reference
    // rather than the user's position.
    intent.putExtra("gpslocation", place.getLocation());
    intent.putExtra("gpslocationisreference", true);
    startActivity(intent);
  }

  /**
   * Shows the tips of a poi again: the user's own check-ins at it first, then others' tips. Called
   * after the user adds a tip. A location has no tips, and its tips box stays hidden.
   */
  public void updateTips() {
    View tipsBox = findViewById(R.id.place_tips_box);
    // Tips belong only to pois.
    if (!(place instanceof Poi)) {
      tipsBox.setVisibility(View.GONE);
      return;
    }
    tipsBox.setVisibility(View.VISIBLE);
    List<UserReview> reviews = Lists.newArrayList();
    // The user's check-ins are looked up by location. Without one, only others' tips are shown.
    if (getLocation() != null) {
      reviews.addAll(UserDatabase.get().getPoiCheckinsNotDeleted(getLocation(), place.getId()));
    }
    reviews.addAll(TipsService.get().getTipsForPoi(place.getId()));
    LinearListView tipsView = (LinearListView) findViewById(R.id.place_tips);
    tipsView.setAdapter(new TipAdapter(reviews, R.layout.place_tip_item, this));
    // The empty message shows only when neither list had anything.
    findViewById(R.id.place_no_tips).setVisibility(reviews.isEmpty() ? View.VISIBLE : View.GONE);
    findViewById(R.id.place_add_tip).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // No check-in id is passed, so the dialog adds a new tip.
        AddTipFragment.newInstance(LocationStore.getGuideFromActivity(PlaceActivity.this),
            getLocation() == null ? null : getLocation().getId(), null, place.getId(),
            AddTipFragment.CheckinType.TIP)
            .show(getSupportFragmentManager(), "edit_checkin");
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // No menu for a page that finished because its place was not found.
    if (isFinishing() || place == null) {
      return false;
    }
    MenuUtil.addDefaultMenuItems(this, menu);
    // A toggle: while checked, the belt vibrates towards the place as the user walks.
    beltItem = menu.add(Menu.NONE, R.id.place_belt, Menu.NONE, R.string.place_belt)
        .setCheckable(true)
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // A checkable menu item doesn't flip its own checked state. It is toggled here before
            // acting on the new state.
            item.setChecked(!item.isChecked());
            if (item.isChecked()) {
              BeltService.get().vibrateTo(place, getLocation());
            } else {
              BeltService.get().stop();
            }
            return true;
          }
        });
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Leaving the page ends the belt's guidance.
    if (beltItem != null && beltItem.isChecked()) {
      beltItem.setChecked(false);
      BeltService.get().stop();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The bookmark may have changed on the description page or in the bookmarks list.
    if (bookmarkView != null) {
      updateBookmarkView(bookmarkView, UserDatabase.get().isFavorite(bookmark));
    }
  }
}
