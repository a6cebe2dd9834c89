/*
 * A LinearLayout lists places either flat or grouped into expandable sections, and a sort toolbar
 * chooses both the layout and the order. Callers hand over places through the show methods, which
 * store the reference location and reset the place lists. Choosing a sort runs refresh. On its
 * first run refresh builds a hotel or tour filter header, then switches between the two list
 * widgets, updates distances and resorts. The hotel and tour filters ask booking services for
 * results and replace the shown places with them, while nonFilteredPlaces keeps the full set so
 * Clear can bring it back. Device location updates move the distance reference, so the host must
 * forward onResume and onPause.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.valvovio.barone.EllipsizingTextView;
import com.valvovio.droidguide.sensors.LocationRequester;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.booking.Availability;
import com.valvovio.droidguide.world.booking.HotelBookingService;
import com.valvovio.droidguide.world.booking.HotelSearchCriteria;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.Feature;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sort.SortToolbar;
import com.valvovio.droidguide.world.sort.SortType;
import com.valvovio.droidguide.world.tour.TourBookingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also a LocationRequester listener: it receives significant location changes while registered by
 * maybeRequestLocation.
 */
public class PlaceListView extends LinearLayout
    implements LocationRequester.Listener {

  /** Minimal number of places when we start collapsing categories. */
  private static final int MIN_PLACE_COUNT_FOR_COLLAPSE = 8;

  /** If the GPS location is farther than {@code MAX_DISTANCE_FROM_CITY} from the city, the city location is used instead. */
  private static final int MAX_DISTANCE_FROM_CITY = 50000;

  /**
   * SharedPreferences keys under which the hotel filter remembers its last dates, price bracket
   * and guest count between sessions.
   */
  private static final String LAST_HOTEL_START_DATE_MS_SETTING = "lastHotelStartDateMs";
  private static final String LAST_HOTEL_END_DATE_MS_SETTING = "lastHotelEndDateMs";
  private static final String PRICE_BRACKET_INDEX_SETTING = "priceBracket";
  private static final String PERSONS_COUNT_SETTING = "personsCount";


  /** List for which currencies show price brackets. */
  private final static List<String> STRONG_CURRENCIES = Lists.newArrayList("USD", "EUR", "GBP", "CAD", "AUD", "NZD", "CHF", "SGD");
  /**
   * Price bracket b (1 and up) covers the range from entry b-1 to entry b, and bracket 0 means no
   * price limit. For example, bracket 2 is 20 - 50. With seven entries the picker offers brackets
   * 0 to 6.
   */
  private static final List<Integer> PSYCHOLOGICAL_PRICE_THRESHOLDS = Lists
      .newArrayList(5, 20, 50, 75, 100, 150, 200);

  /**
   * Used for the applied-filter summary text; the shorter format below is used on the date boxes.
   */
  public static final FastDateFormat DATE_FORMAT = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM);
  public static final FastDateFormat DATE_NEAR_FUTURE_FORMAT = FastDateFormat.getInstance("d MMM");


  /**
   * Called after a date box's calendar has been changed in place by the picker, so implementations
   * read the shared calendar rather than copying the argument.
   */
  public interface DateChangeListener {

    void onDateSet(Calendar calendar);

  }


  public interface Listener {

    void onClick(Place place);

    void onCreateContextMenu(ContextMenu menu, Place place);
  }

  /**
   * Currency shown after bracket ranges. It is set from the account options when the hotel header
   * is built.
   */
  private Currency priceBracketCurrency;
  private int priceBracket;
  /**
   * Read-only field showing the guest count; a tap opens the filter dialog instead of the
   * keyboard.
   */
  private EditText personsView;

  /**
   * Places currently shown, after any filtering and sorting. PlaceAdapter and the buckets read
   * from this list, so it is changed in place and never replaced.
   */
  private final List<Feature> places = Lists.newArrayList();
  /** Holds all places, before any filtering. */
  private final List<Feature> nonFilteredPlaces = Lists.newArrayList();
  /**
   * Decides whether hotel or tour filtering applies. setActivity must be called before the first
   * refresh for a filter header to appear.
   */
  private ActivityData activityData;
  /**
   * Handed by reference to the expandable adapters, so refilling these lists and notifying the
   * adapters is enough to update the grouped views.
   */
  private final List<PlacesBucket> typeBuckets = Lists.newArrayList();
  private final List<PlacesBucket> locationBuckets = Lists.newArrayList();
  /**
   * No-op default, so clicks before setListener are simply ignored.
   */
  private Listener listener = new Listener() {
    @Override
    public void onClick(Place feature) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, Place feature) {
    }
  };
  private String descriptionHeader = null;
  /**
   * Reference place for distances and the id used for booking lookups and user events.
   */
  private LocationSnippet loc = null;
  /**
   * Fixed point given by the caller; when set it beats both loc and the device location as the
   * distance reference.
   */
  private Location gpsLocation = null;
  /**
   * True for day trips, where distances are always measured from loc and device location updates
   * are not requested.
   */
  private boolean locIsReference = false;
  /**
   * Set by showPois; chooses the "city center" wording when loc is used as the reference.
   */
  private boolean placesAreInLoc = false;
  /**
   * Null until the toolbar reports a selection. resort dereferences it, so refresh must not run
   * before a sort is chosen.
   */
  private SortType sort = null;
  /**
   * Shared with the date boxes, whose pickers change these calendars in place. The tour filter
   * uses startDate alone.
   */
  private final Calendar startDate = Calendar.getInstance();
  private final Calendar endDate = Calendar.getInstance();
  private int persons = 1;

  /**
   * Field initializer runs before the constructor body, so the inflater is ready for the inflate
   * call below.
   */
  private LayoutInflater inflater =
      (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  private LocationRequester locationRequester;

  private ExpandableListView expandableListView;
  private ListView listView;

  private PlaceAdapter listAdapter;
  private ExpandableAdapter typeListAdapter;
  private ExpandableAdapter locationListAdapter;

  private View startDateBox;
  private View endDateBox;

  /**
   * Filter header, built at most once by refresh. The updateFilterButtons methods need it non-null
   * and use its tag as the "filter applied" flag.
   */
  private View headerView;
  private SortToolbar sortToolbar;
  private TextView messageHeader;
  private TagManager tagManager;


  public PlaceListView(Context context) {
    this(context, null);
  }

  public PlaceListView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    // Inflates the layout into this view, so the findViewById calls below resolve within it.
    inflater.inflate(R.layout.place_list_view, this);

    locationRequester = LocationRequester.get();

    // Adapters are built before any places arrive, over the bucket lists that setupExpandable
    // fills later.
    typeListAdapter = new ExpandableAdapter(typeBuckets);
    locationListAdapter = new ExpandableAdapter(locationBuckets);

    initListViews();

    messageHeader = findViewById(R.id.message);
    messageHeader.setVisibility(GONE);

    sortToolbar = findViewById(R.id.sortToolbar);
    // Each sort choice may change the layout (flat or grouped) and whether device location
    // matters, so it rechecks location registration before refreshing.
    sortToolbar.setOnSortSelectedListener(new SortToolbar.OnSortSelectedListener() {
      @Override
      public void onSortSelected(SortType sort) {
        PlaceListView.this.sort = sort;
        Analytics.getInstance().trackEvent("PlaceList", "sort", sort.toString());
        maybeRequestLocation();
        refresh();
      }
    });
  }

  private boolean displayingHotels() {
    return activityData != null && activityData.isHotels();
  }

  private boolean displayingTours() {
    return activityData != null && activityData.isToursActivity();
  }

  /**
   * Filters hotels with the provided filtering criteria, using HotelBookingService.
   */
  private void filterHotels() {
    // Filtering needs the network, so the method stops early when connectivity is missing. The
    // context must be an Activity for this check.
    if (!Network.checkInternetConnectivity((Activity) getContext())) {
      return;
    }

    // Check-in after check-out is reported and nothing is requested.
    if (startDate.after(endDate)) {
      new AlertDialog.Builder(getContext()).setMessage(R.string.wrong_date_order).show();
      return;
    }

    // Both bounds are -1 when no bracket is chosen; otherwise they come from the neighbouring
    // thresholds, as in the example on the list.
    int minPrice;
    if (priceBracket == 0) {
      minPrice = -1;
    } else {
      minPrice = PSYCHOLOGICAL_PRICE_THRESHOLDS.get(priceBracket - 1);
    }
    int maxPrice;
    if (priceBracket == 0) {
      maxPrice = -1;
    } else {
      maxPrice = PSYCHOLOGICAL_PRICE_THRESHOLDS.get(priceBracket);
    }

    String priceText = "";
    if (priceBracket != 0) {
      priceText = ", " + minPrice + " - " + maxPrice + " " + priceBracketCurrency;
    }

    // Integer division gives whole nights, e.g. check-in on the 3rd and check-out on the 5th at
    // the same time gives 2.
    long days = (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
    String daysText = days == 1 ? "1 night" : String.valueOf(days) + " nights";
    String personsText = persons == 1 ? "1 guest" : String.valueOf(persons) + " guests";
    // Shows the summary of the applied criteria in the header before results arrive, and switches
    // the buttons into the loading state.
    setListingInfo(getContext().getString(R.string.hotels_search_condition,
        DATE_FORMAT.format(startDate), DATE_FORMAT.format(endDate), daysText, personsText,
        priceText));
    updateFilterButtonsLoading();

    // Results arrive through the listener. A null list means the request failed and the buttons go
    // back to their state before loading. Otherwise the filtered list replaces the shown places in
    // place and is resorted.
    HotelSearchCriteria hotelSearchCriteria =
        HotelBookingService.getInstance()
            .filterHotels(nonFilteredPlaces, loc, startDate, endDate, persons, minPrice, maxPrice,
                new HotelBookingService.PlacesFilteredListener() {
                  @Override
                  public void onPlacesFiltered(
                      final List<Feature> filteredPlaces, Map<String, Availability> priceCache) {
                    if (filteredPlaces == null) {
                      updateFilterButtonsLoadingFailed();
                      return;
                    }
                    updateFilterButtonsFiltered();

                    places.clear();
                    places.addAll(filteredPlaces);

                    resort();
                    if (filteredPlaces.isEmpty()) {
                      // TODO: add a suggestion about reducing or loosing filters
                    }
                  }
                });
    // Without a location snippet, the id from the tag manager is used for the event.
    String locId = loc == null ? tagManager.getLocationId() : loc.getId();
    // The event logs the criteria the service actually used, as returned by filterHotels, not the
    // raw fields. A JSON failure is logged and the event is still sent with whatever was filled.
    JSONObject eventVariables = new JSONObject();
    try {
      eventVariables.put(
          "CheckinDate", Network.DATE_FORMAT_ISO8601.format(hotelSearchCriteria.checkinDate));
      eventVariables.put(
          "CheckoutDate", Network.DATE_FORMAT_ISO8601.format(hotelSearchCriteria.checkoutDate));
      eventVariables.put("NumberOfGuests", hotelSearchCriteria.personsCount);
      eventVariables.put("NumberOfRooms", hotelSearchCriteria.roomsCount);
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to prepare user event", e);
    }
    UserEvent.addUserEvent("hotel", "check_availability", locId, eventVariables);
  }

  private void filterTours() {
    if (!Network.checkInternetConnectivity((Activity) getContext())) {
      return;
    }

    // The availability event is recorded before the request starts. The request itself runs in
    // RequestTours and reads nonFilteredPlaces and startDate.
    String locId = loc == null ? tagManager.getLocationId() : loc.getId();
    JSONObject eventVariables = new JSONObject();
    try {
      eventVariables.put("Date", Network.DATE_FORMAT_ISO8601.format(startDate));
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to prepare user event", e);
    }
    UserEvent.addUserEvent("tour", "check_availability", locId, eventVariables);

    updateFilterButtonsLoading();
    new RequestTours().execute();
  }

  /**
   * Label for a bracket in the picker, e.g. bracket 1 gives "5 - 20" and the currency code;
   * bracket 0 gives the "all" string.
   */
  private String formatPriceBracket(int bracket) {
    if (bracket == 0) {
      return getResources().getString(R.string.all);
    }
    return
        PSYCHOLOGICAL_PRICE_THRESHOLDS.get(bracket - 1) + " - "
            + PSYCHOLOGICAL_PRICE_THRESHOLDS.get(bracket) + " "
            + priceBracketCurrency.getCurrencyCode();
  }

  /**
   * The shorter label is used when the smaller display side is 490 dp or less.
   */
  private int getFilterButtonText() {
    // The filter button's text doesn't fit the horizontal space on small device.
    return ImageUtils.getMinDisplaySizeDp() <= 490? R.string.go : R.string.search;
  }

  /**
   * Picks the location feature with the highest score; on a tie the earlier one stays. Returns
   * null when no feature is a location.
   */
  private LocationSnippet getMostPopularLocation(List<Feature> features) {
    Feature maxFeature = null;
    for (Feature feature : features) {
      if (feature.isLocation()) {
        if (maxFeature == null || feature.getScore() > maxFeature.getScore()) {
          maxFeature = feature;
        }
      }
    }
    return maxFeature != null ? maxFeature.getLocationSnippet() : null;
  }

  /**
   * One private preferences file holds all the filter settings stored by this view.
   */
  private static SharedPreferences getSettings(Context context) {
    return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /**
   * Builds the hotel header: restores dates, bracket and guests from preferences, wires the date
   * boxes, the filter dialog and the Search and Clear buttons, then lets the last search for this
   * location override dates and guests.
   */
  private void initHotelsFilterView() {
    headerView = inflater.inflate(R.layout.filter_hotels, null);
    updateFilterButtonsUnfiltered();

    startDateBox = headerView.findViewById(R.id.start_date_container);
    endDateBox = headerView.findViewById(R.id.end_date_container);

    // A missing setting reads as 0, which is always in the past, so today is used; only a saved
    // start date in the future is kept.
    Date now = new Date();
    Date lastStartDate = new Date(getSettings(getContext()).getLong(LAST_HOTEL_START_DATE_MS_SETTING, 0));
    if (!now.after(lastStartDate)) {
      now = lastStartDate;
    }
    startDate.setTime(now);
    // Runs after the start calendar has changed. It pushes the end date to at least one day after
    // the new start and then stores both dates.
    DateChangeListener startDateListener = new DateChangeListener() {
      @Override
      public void onDateSet(Calendar calendar) {
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTime(startDate.getTime());
        nextDay.add(Calendar.DAY_OF_YEAR, 1);
        if (endDate.before(nextDay)) {
          endDate.setTime(nextDay.getTime());
          updateDateBoxButton(endDateBox, endDate);
        }
        saveDates();
      }
    };
    setupDateBox(getContext(), startDateBox, startDate, startDateListener);

    long lastEndDateMs = getSettings(getContext()).getLong(LAST_HOTEL_END_DATE_MS_SETTING, 0);
    // The saved end date is kept only if it is more than a day after the start; otherwise
    // check-out is the day after check-in.
    if (lastEndDateMs > startDate.getTime().getTime() + DateUtils.DAY_IN_MILLIS) { // More than a day later than startDate.
      endDate.setTimeInMillis(lastEndDateMs);
    } else {
      // Set end date a day later(+) than start.
      endDate.setTime(startDate.getTime());
      endDate.add(Calendar.DAY_OF_YEAR, 1);
    }
    DateChangeListener endDateListener = new DateChangeListener() {
      @Override
      public void onDateSet(Calendar calendar) {
        saveDates();
      }
    };
    setupDateBox(getContext(), endDateBox, endDate, endDateListener);

    // Price brackets are offered only for the currencies in STRONG_CURRENCIES; for others the
    // picker stays hidden.
    priceBracket = getSettings(getContext()).getInt(PRICE_BRACKET_INDEX_SETTING, 0);
    priceBracketCurrency = AccountOptionsData.getInstance().getCurrency();
    final boolean havePriceBrackets = STRONG_CURRENCIES.contains(priceBracketCurrency.getCurrencyCode());

    // One listener serves the guest field, its box and the overflow box, and opens a dialog with
    // guest and price bracket pickers.
    final OnClickListener filterClickListener =
        new OnClickListener() {
          @Override
          public void onClick(View view) {
            final Context context = getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View filterEditView = inflater.inflate(R.layout.filter_hotel_edit, null);
            // Guests are limited to 1 to 22, and wrapping is off so the wheel stops at the ends.
            final NumberPicker personsPicker = (NumberPicker) filterEditView.findViewById(R.id.persons);
            personsPicker.setMinValue(1);
            personsPicker.setMaxValue(22);
            personsPicker.setValue(persons);
            personsPicker.setWrapSelectorWheel(false);

            View bracketsBox = filterEditView.findViewById(R.id.price_brackets_box);
            final NumberPicker bracketsPicker = (NumberPicker) filterEditView.findViewById(R.id.price_brackets);
            bracketsBox.setVisibility(havePriceBrackets ? VISIBLE : GONE);
            bracketsPicker.setMinValue(0);
            int maxIndex = PSYCHOLOGICAL_PRICE_THRESHOLDS.size() - 1;
            bracketsPicker.setMaxValue(maxIndex);
            bracketsPicker.setValue(priceBracket);
            bracketsPicker.setWrapSelectorWheel(false);
            List<String> texts = Lists.newArrayList();
            for (int i = 0; i < maxIndex + 1; i++) {
              texts.add(formatPriceBracket(i));
            }
            // The displayed labels replace the raw indices 0 to 6, so the picker shows price
            // ranges while its value stays a bracket index.
            bracketsPicker.setDisplayedValues(texts.toArray(new String[texts.size()]));

            // Both dialog buttons keep the chosen values and store them; only the Search button
            // also runs the hotel filter.
            final Runnable saveValuesAndUpdateUiRunnable =
                new Runnable() {
                  @Override
                  public void run() {
                    persons = personsPicker.getValue();
                    personsView.setText(String.valueOf(persons));
                    priceBracket = bracketsPicker.getValue();
                    getSettings(getContext()).edit()
                        .putInt(PERSONS_COUNT_SETTING, persons)
                        .putInt(PRICE_BRACKET_INDEX_SETTING, priceBracket)
                        .commit();
                  }
                };

            new AlertDialog.Builder(context)
                .setView(filterEditView)
                .setCancelable(true)
                .setPositiveButton(
                    R.string.search,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int i) {
                        saveValuesAndUpdateUiRunnable.run();
                        filterHotels();
                      }
                    })
                .setNegativeButton(
                    R.string.close,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int i) {
                        saveValuesAndUpdateUiRunnable.run();
                      }
                    })
                .create()
                .show();
          }
        };

    // Clicks are blocked from the field's focus handling so that a tap reaches the dialog listener
    // instead of the keyboard.
    ViewGroup personsBox = (ViewGroup) headerView.findViewById(R.id.persons_box);
    personsView = (EditText) personsBox.findViewById(R.id.persons);
    persons = getSettings(getContext()).getInt(PERSONS_COUNT_SETTING, 1);
    personsView.setText(String.valueOf(persons));
    personsView.setClickable(false);
    personsView.setFocusable(false);
    personsView.setFocusableInTouchMode(false);
    personsView.setOnClickListener(filterClickListener);
    personsBox.setOnClickListener(filterClickListener);
    personsBox.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

    View overflowBox = headerView.findViewById(R.id.overflow_box);
    overflowBox.setOnClickListener(filterClickListener);

    // Shows the restored guest count and writes it back to the settings.
    updateCounterViews();

    Button filterButton = (Button) headerView.findViewById(R.id.filter);
    filterButton.setText(getFilterButtonText());
    filterButton.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View view) {
            filterHotels();
          }
        });

    // The clear button is set up only after headerView exists, since it is looked up in the
    // header.
    setupClearButton();

    // Restore last search if present. Update views accordingly.
    HotelSearchCriteria lastCriteria = HotelBookingService.getInstance().getLastUsedSearchCriteria(loc.getId());
    // Needs loc to be set. A previous search for this location overrides the restored guests and
    // both dates, and the date boxes are redrawn to match.
    if (lastCriteria != null) {
      persons = lastCriteria.personsCount;
      updateCounterViews();

      startDate.setTime(lastCriteria.checkinDate.getTime());
      endDate.setTime(lastCriteria.checkoutDate.getTime());
      updateDateBoxButton(startDateBox, startDate);
      updateDateBoxButton(endDateBox, endDate);
    }
  }

  private void initListViews() {
    // Header and footer rows are items of the flat list too, so clicks check the item type before
    // handing a Place to the listener.
    listView = (ListView) findViewById(R.id.simpleList);
    listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            Object slot = listView.getItemAtPosition(position);
            if (slot instanceof Place) {
              listener.onClick((Place) slot);
            }
          }
        });

    listView.setOnCreateContextMenuListener(
        new View.OnCreateContextMenuListener() {
          @Override
          public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Here the item is cast straight to Place with no type check.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Place slot = (Place) listView.getItemAtPosition(info.position);
            listener.onCreateContextMenu(menu, slot);
          }
        });

    expandableListView = (ExpandableListView) findViewById(R.id.expandableList);
    // Returning true marks the child click as handled.
    expandableListView.setOnChildClickListener(
        new ExpandableListView.OnChildClickListener() {
          @Override
          public boolean onChildClick(
              ExpandableListView parent,
              View unusedView,
              int groupPosition,
              int childPosition,
              long unusedId) {
            Place place = (Place) parent.getExpandableListAdapter()
                .getChild(groupPosition, childPosition);
            listener.onClick(place);
            return true;
          }
        });
    expandableListView.setOnCreateContextMenuListener(
        new View.OnCreateContextMenuListener() {
          @Override
          public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            // Only child rows are places; long presses on group headers get no menu items.
            if (ExpandableListView.getPackedPositionType(info.packedPosition)
                == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
              int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
              int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
              Place slot = (Place) expandableListView.getExpandableListAdapter()
                  .getChild(groupPosition, childPosition);
              listener.onCreateContextMenu(menu, slot);
            }
          }
        });
  }

  private void initToursFilterView() {
    // Tour header: one date box defaulting to tomorrow, a filter button and a clear button. Unlike
    // hotels, the date is not saved or restored.
    headerView = inflater.inflate(R.layout.filter_tours, null);
    updateFilterButtonsUnfiltered();

    Date now = new Date();
    startDate.setTime(now);
    // Default the tour date to tomorrow.
    startDate.add(Calendar.DAY_OF_YEAR, 1);
    View dateBox = headerView.findViewById(R.id.start_date_container);
    // No listener is given, so a date change only updates the calendar and its box.
    setupDateBox(getContext(), dateBox, startDate, null);

    ((Button) headerView.findViewById(R.id.filter))
        .setOnClickListener(
            new OnClickListener() {
              @Override
              public void onClick(View view) {
                filterTours();
              }
            });

    setupClearButton();
  }

  /**
   * True when no device location is known, or when it lies more than MAX_DISTANCE_FROM_CITY from
   * loc. With loc null, a known location counts as close.
   */
  private boolean isLocationUnknownOrFarFromCity(Location location) {
    return location == null ||
        (loc != null && (loc.getDistanceTo(location) > MAX_DISTANCE_FROM_CITY));
  }

  private void maybeRequestLocation() {
    // Device updates are only needed when neither a fixed GPS point nor loc acts as the reference;
    // otherwise this view stops listening.
    if (gpsLocation == null && !locIsReference) {
      locationRequester.addListener(this, loc);
    } else {
      locationRequester.removeListener(this);
    }
  }

  /**
   * Fills the buckets used by the grouped views and hides the sort buttons that don't apply.
   */
  private void setupExpandable() {
    // The type buckets are left empty here, so their size is 0 and the type sort button is hidden
    // on each call.
    typeBuckets.clear();
    if (typeBuckets.size() <= 2) {
      sortToolbar.hideButton(SortType.TYPE);
    }
    typeListAdapter.notifyDataSetChanged();

    // Group places by their parent location.
    Map<String, PlacesBucket> bucketsByParent = Maps.newHashMap();
    // Groups the shown places by parent id. A bucket is named after the parent location when it is
    // known, otherwise after the raw id.
    for (Place place : places) {
      String parentId = place.getParentId();
      if (!bucketsByParent.containsKey(parentId)) {
        String name = parentId;
        if (!Strings.isNullOrEmpty(parentId)) {
          LocationSnippet parentLocation = place.getParentLocation();
          if (parentLocation != null) {
            name = parentLocation.getName();
          }
        }
        bucketsByParent.put(parentId, new PlacesBucket(name));
      }
      bucketsByParent.get(parentId).add(place);
    }

    locationBuckets.clear();
    // Grouping by region only makes sense with two or more parents. Places inside each bucket are
    // sorted by name, and buckets by their own name.
    if (bucketsByParent.size() > 1) {
      locationBuckets.addAll(bucketsByParent.values());
      for (PlacesBucket bucket : locationBuckets) {
        Collections.sort(bucket, Place.CASE_INSENSITIVE_ORDER);
      }
      Collections.sort(locationBuckets);
    } else {
      sortToolbar.hideButton(SortType.REGION);
    }
    locationListAdapter.notifyDataSetChanged();
    // Bylines carry the parent name only when there are several region buckets.
    locationListAdapter.setIncludeLocationInByline(locationBuckets.size() > 1);

    // Price sorting is offered only for hotels and tours, and the time sort button is always
    // hidden.
    if (!displayingHotels() && !displayingTours()) {
      sortToolbar.hideButton(SortType.PRICE);
    }
    sortToolbar.hideButton(SortType.TIME);
  }

  /**
   * A list with no header yet gets the hotel or tour filter header. If setDescriptionHeader
   * already added an intro, no filter header is built.
   */
  private void refresh() {
    // Setup views based on current configuration (sorting & activity).
    if (listView.getHeaderViewsCount() == 0) {
      if (displayingHotels()) {
        initHotelsFilterView();
      } else if (displayingTours()) {
        initToursFilterView();
      }
      if (headerView != null) {
        listView.addHeaderView(headerView);
      }
    }

    ExpandableListView expandable = expandableListView;
    ListView simpleList = listView;
    // Type and region sorts use the grouped list, and all other sorts use the flat list; only one
    // of the two is visible.
    if (SortType.TYPE.equals(sort) || SortType.REGION.equals(sort)) {
      BaseExpandableListAdapter adapter;
      if (SortType.TYPE.equals(sort)) {
        adapter = typeListAdapter;
      } else {
        adapter = locationListAdapter;
      }
      expandable.setAdapter(adapter);
      // With fewer than 8 places every group starts expanded; larger lists stay collapsed.
      if (places.size() < MIN_PLACE_COUNT_FOR_COLLAPSE) {
        for (int i = 0; i < adapter.getGroupCount(); ++i) {
          expandable.expandGroup(i);
        }
      }
      simpleList.setVisibility(View.GONE);
      expandable.setVisibility(View.VISIBLE);
    } else {
      simpleList.setAdapter(listAdapter);
      simpleList.setVisibility(View.VISIBLE);
      expandable.setVisibility(View.GONE);
    }

    // Distances are refreshed before sorting so that distance comparators see current values.
    updateMessageAndReferenceLocation();
    resort();
  }

  private void resort() {
    // The sort's own comparator for this location and activity comes first; the search comparator
    // is the fallback. Both may be null, which is only logged.
    Comparator comparator = sort.getPlaceComparator(loc, activityData);
    if (comparator == null) {
      // Default to sort used in search.
      comparator = sort.getSearchableComparator();
    }
    if (comparator != null) {
      // When the list is already in order, the sort and the tour interweaving below are skipped;
      // the adapters are notified either way, since the places may have changed.
      if (Ordering.from(comparator).isOrdered(places)) {
        Log.v("Valvovio", "Places already sorted");
      } else {
        Log.v("Valvovio", "Sorting places");
        Collections.sort(places, comparator);

        // For the score sort, tours fill every fourth slot. For example, with 6 other places N1-N6
        // and tours T1-T2, indices 0-7 become N1 N2 N3 T1 N4 N5 N6 T2. When one kind runs out, the
        // rest of the other kind follows in order.
        if (sort == SortType.SCORE) {
          // Interweave tours with the other places, so that every fourth place is a tour while tours remain.
          ArrayList<Feature> nonTours = new ArrayList<Feature>();
          ArrayList<Feature> tours = new ArrayList<Feature>();
          for (Feature place : places) {
            if (place.isTour()) {
              tours.add(place);
            } else {
              nonTours.add(place);
            }
          }
          // The interleaving is skipped when the list holds only tours or no tours.
          if (nonTours.size() > 0 && tours.size() > 0) {
            ArrayList<Feature> combined = new ArrayList<Feature>();
            for (int i = 0; i < places.size(); ++i) {
              if (i % 4 == 3 && tours.size() > 0) {
                // Need to insert tour every 4th place.
                combined.add(tours.remove(0));
              } else {
                if (nonTours.size() > 0) {
                  combined.add(nonTours.remove(0));
                } else if (tours.size() > 0) {
                  combined.add(tours.remove(0));
                } else {
                  Log.e("Valvovio", "Interweaving sums do not add up!");
                }
              }
            }
            // The combined list replaces the contents of places in place, since the adapters hold
            // this same list.
            places.clear();
            places.addAll(combined);
          }
        }
      }
      listAdapter.notifyDataSetChanged();
      typeListAdapter.notifyDataSetChanged();
      locationListAdapter.notifyDataSetChanged();
    } else {
      Log.e("Valvovio", "Sort missing comparator: " + sort);
    }
  }

  /** Saves start and end date to shared preferences. */
  private void saveDates() {
    // commit writes the settings at once, on the calling thread.
    getSettings(getContext()).edit()
        .putLong(LAST_HOTEL_START_DATE_MS_SETTING, startDate.getTimeInMillis())
        .putLong(LAST_HOTEL_END_DATE_MS_SETTING, endDate.getTimeInMillis())
        .commit();
  }

  /**
   * Needs the header to exist; the text lands in the applied filter box shown by
   * updateFilterButtons.
   */
  private void setListingInfo(String desc) {
    TextView textView = (TextView) headerView.findViewById(R.id.applied_filter);
    textView.setText(desc);
  }

  private void setMessage(@Nullable String msg) {
    if (msg == null) {
      messageHeader.setVisibility(GONE);
    } else {
      messageHeader.setVisibility(VISIBLE);
      messageHeader.setText(msg);
    }
  }

  /**
   * Both the shown list and the unfiltered copy start from the same places; filters later change
   * only the shown list.
   */
  private void setPlaces(Collection<Feature> places, TagManager tagManager) {
    this.tagManager = tagManager;

    this.places.clear();
    this.places.addAll(places);

    nonFilteredPlaces.clear();
    nonFilteredPlaces.addAll(places);

    // The flat adapter is created here, so refresh must not run before places have been set.
    listAdapter = new PlaceAdapter(this.places, tagManager, getContext());

    sortToolbar.setVisibility(places.size() > 1 ? View.VISIBLE : View.GONE);

    // Check how many places we have for which we can calculate distance.
    int placesWithLocation = 0;
    // Counting stops at two, since distance sorting is offered as soon as at least two places have
    // a location.
    for (Feature result : places) {
      if (result.hasLocation()) {
        ++placesWithLocation;
      }
      if (placesWithLocation > 1) {
        break;
      }
    }
    if (placesWithLocation <= 1) {
      sortToolbar.hideButton(SortType.DISTANCE);
    }
  }

  private void setupClearButton() {
    View button = headerView.findViewById(R.id.clear);
    // Clear restores every unfiltered place and resorts, without a new request.
    button.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View view) {
            updateFilterButtonsUnfiltered();
            places.clear();
            places.addAll(nonFilteredPlaces);
            resort();
          }
        });
  }

  /**
   * Static helper shared with other screens. It mutates the given calendar in place, so the
   * caller's Calendar object always holds the chosen date.
   */
  public static void setupDateBox(
      final Context context, final View box, final Calendar calendar, final DateChangeListener listener) {
    updateDateBoxButton(box, calendar);

    final DatePickerDialog.OnDateSetListener onDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only year, month and day change; the time of day stays as it was.
            calendar.set(year, monthOfYear, dayOfMonth);

            // A date before today is moved to today, with the hour, minute and second fields cleared.
            Calendar now = Calendar.getInstance();
            // A chosen date earlier than today, after these fields are cleared, is moved to that
            // moment.
            now.set(Calendar.HOUR, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            if (calendar.before(now)) {
              calendar.setTime(now.getTime());
            }


            updateDateBoxButton(box, calendar);
            if (listener != null) {
              listener.onDateSet(calendar);
            }
          }
        };
    box.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The picker opens at the calendar's current date.
            DatePickerDialog dialog =
                new DatePickerDialog(
                    context,
                    onDateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
          }
        });
  }

  /**
   * Locations also get grouped buckets right away; the POI variants call setupExpandable
   * themselves.
   */
  private void showLocations(LocationSnippet loc, List<Feature> places, TagManager tagManager) {
    this.loc = loc;
    setPlaces(places, tagManager);
    setupExpandable();
  }

  private void showPois(Collection<Feature> pois, LocationSnippet loc, TagManager tagManager) {
    this.loc = loc;
    placesAreInLoc = true;
    setPlaces(pois, tagManager);
  }

  /**
   * Shows the current guest count and stores it at once.
   */
  private void updateCounterViews() {
    SharedPreferences.Editor editor = getSettings(getContext()).edit();
    personsView.setText(String.valueOf(persons));
    editor.putInt(PERSONS_COUNT_SETTING, persons).commit();
  }

  /**
   * Short day-and-month text on the box. The inner text is made non-clickable so that taps reach
   * the box, which opens the picker.
   */
  public static void updateDateBoxButton(View dateBox, Calendar date) {
    TextView btn = (TextView) dateBox.findViewById(R.id.date);
    btn.setText(DATE_NEAR_FUTURE_FORMAT.format(date));
    btn.setClickable(false);
  }

  /**
   * Chooses the distance reference in order: the fixed GPS point, then loc for day trips, then the
   * device location when it is known and close to loc, else loc. It shows a matching message and
   * gives every shown place its distance. Nothing happens while loc is null.
   */
  private void updateMessageAndReferenceLocation() {
    if (loc != null) {
      Location ref;
      String msg;
      if (gpsLocation != null) {
        ref = gpsLocation;
        msg = getResources().getString(R.string.distance_is_from_the_specified_location);
      } else if (locIsReference) {
        ref = loc.getLocation();
        msg = getResources().getString(R.string.distance_is_from, loc.getName());
      } else if (isLocationUnknownOrFarFromCity(locationRequester.getLocation())) {
        ref = loc.getLocation();
        if (placesAreInLoc) {
          msg = getResources().getString(R.string.distance_is_from_the_city_center);
        } else {
          msg = getResources().getString(R.string.distance_is_from, loc.getName());
        }
      } else {
        ref = locationRequester.getLocation();
        msg = getResources().getString(R.string.distance_is_from_your_current_location);
      }

      setMessage(msg);
      Log.v("Valvovio", "Location updated");
      if (ref != null) {
        for (Place p : places) {
          p.setDistanceTo(ref);
        }
      }
    }
  }

  /**
   * The same footer view is added to both the flat and the grouped list.
   */
  public void addFooterView(View view) {
    listView.addFooterView(view);
    expandableListView.addFooterView(view);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    locationRequester.removeListener(this);
  }

  @Override
  public void onLocationUpdatedSignificantly(Location loc) {
    updateMessageAndReferenceLocation();
    if (sort != null && sort.mattersLocation()) {
      resort();
    }
  }

  // Should be called from the parent activity's 'onPause' method.
  public void onPause() {
    locationRequester.removeListener(this);
  }

  // Should be called from the parent activity's 'onResume' method.
  public void onResume() {
    maybeRequestLocation();
  }

  public void setActivity(ActivityData activityData) {
    this.activityData = activityData;
  }

  /**
   * Adds an intro header only while the list has no header and the activity's snippet is
   * non-empty. A tap opens the intro screen with the guide, location and activity ids, which needs
   * tagManager to be set by then.
   */
  public void setDescriptionHeader(final ActivityData activityData, final Activity activity) {
    descriptionHeader = activityData.getSnippet();
    if (listView.getHeaderViewsCount() == 0 && !Strings.isNullOrEmpty(descriptionHeader)) {
      View introView = inflater.inflate(R.layout.intro, null);
      introView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent =
              new Intent(activity, IntroActivity.class)
                  .putExtra("guide", tagManager.getLocationStore().getGuideId())
                  .putExtra("location", activityData.getLocId())
                  .putExtra("activity_id", activityData.getActivityId());
          activity.startActivity(intent);
        }
      });
      ((TextView) introView.findViewById(R.id.caption)).setText(R.string.overview);
      EllipsizingTextView text = (EllipsizingTextView) introView.findViewById(R.id.text);
      text.setText(descriptionHeader);
      listView.addHeaderView(introView);
    }
  }

  public void setListener(Listener aListener) {
    listener = aListener;
  }

  /**
   * loc must not be null. With locIsReference set, distances always come from loc and location
   * updates are not requested.
   */
  public void showDaytrips(List<Feature> places, LocationSnippet loc, TagManager tagManager) {
    Preconditions.checkNotNull(loc);
    locIsReference = true;
    showLocations(loc, places, tagManager);
    sortToolbar.setSelectedButton(SortType.SCORE);
  }

  /**
   * Distances use the given location, the list is sorted by distance and the toolbar is hidden so
   * the order cannot change.
   */
  public void showLocationsNearGpsLocation(
      Location location, List<Feature> places, LocationSnippet loc, TagManager tagManager) {
    gpsLocation = location;
    showLocations(loc, places, tagManager);
    sortToolbar.setSelectedButton(SortType.DISTANCE);
    sortToolbar.setVisibility(GONE);
  }

  /**
   * Both distance and alphabetical buttons are passed as the selection.
   */
  public void showPoisByDistance(Collection<Feature> pois, LocationSnippet loc, TagManager tagManager) {
    showPois(pois, loc, tagManager);
    setupExpandable();
    sortToolbar.setSelectedButton(SortType.DISTANCE, SortType.ALPHA);
  }

  public void showPoisByPopularity(
      Collection<Feature> pois, LocationSnippet loc, TagManager tagManager) {
    showPois(pois, loc, tagManager);
    setupExpandable();
    sortToolbar.setSelectedButton(SortType.SCORE);
  }

  /**
   * A null location leaves no fixed point, so the device location or loc becomes the reference.
   */
  public void showPoisNear(Collection<Feature> pois, LocationSnippet loc,
          TagManager tagManager, @Nullable Location location) {
    gpsLocation = location;
    showPois(pois, loc, tagManager);
    sortToolbar.setSelectedButton(SortType.DISTANCE);
    sortToolbar.setVisibility(GONE);
  }

  /**
   * A region is replaced by the most popular location among the places. Returns false, showing
   * nothing, when no location is found.
   */
  public boolean showSubLocations(LocationSnippet location, List<Feature> places, TagManager tagManager) {
    if (location.isRegion()) {
      // For a region, the most popular location among the given places is used instead.
      location = getMostPopularLocation(places);
    }
    if (location != null) {
      showLocations(location, places, tagManager);
      sortToolbar.setSelectedButton(SortType.SCORE);
      return true;
    }
    return false;
  }

  /**
   * During loading the progress indicator replaces the filter button, kept invisible so the layout
   * does not shift, and clear is disabled; the applied filter box shows only when a filter is
   * applied and no loading is running.
   */
  public void updateFilterButtons(boolean filteringApplied, boolean loadingInProgress) {
    headerView
        .findViewById(R.id.applied_filter_box)
        .setVisibility(filteringApplied && !loadingInProgress ? VISIBLE : GONE);
    ((Button) headerView.findViewById(R.id.filter))
        .setVisibility(!loadingInProgress ? VISIBLE : INVISIBLE);
    headerView.findViewById(R.id.progress).setVisibility(loadingInProgress ? VISIBLE : INVISIBLE);
    headerView.findViewById(R.id.clear).setEnabled(!loadingInProgress);
  }

  public void updateFilterButtonsFiltered() {
    // A non-null tag records that a filter result is on screen, so a later failed request can
    // return to that state.
    headerView.setTag(true);
    updateFilterButtons(true, false);
  }

  public void updateFilterButtonsLoading() {
    updateFilterButtons(true, true);
  }

  /**
   * After a failed request the buttons go back to the state before loading: filtered if a result
   * was already shown, unfiltered otherwise.
   */
  public void updateFilterButtonsLoadingFailed() {
    if (headerView.getTag() == null) {
      updateFilterButtonsUnfiltered();
    } else {
      updateFilterButtonsFiltered();
    }
  }

  public void updateFilterButtonsUnfiltered() {
    headerView.setTag(null);
    updateFilterButtons(false, false);
  }

  /**
   * Named list of places for one group, ordered against other buckets by name without regard to
   * case.
   */
  private static class PlacesBucket extends ArrayList<Place> implements
      Comparable<PlacesBucket> {

    private static final long serialVersionUID = 2181918025378436727L;
    private final String name;

    public PlacesBucket(String name) {
      this.name = name;
    }

    @Override
    public int compareTo(PlacesBucket another) {
      return String.CASE_INSENSITIVE_ORDER.compare(name, another.name);
    }
  }

  private class ExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Same list object as the outer field, read live on each call.
     */
    final List<PlacesBucket> buckets;
    private boolean includeLocationInByline = false;

    public ExpandableAdapter(List<PlacesBucket> buckets) {
      this.buckets = buckets;
    }

    private void setIncludeLocationInByline(boolean includeLocationInByline) {
      this.includeLocationInByline = includeLocationInByline;
    }

    /**
     * The place's own byline, followed by its parent location's name in brackets when enabled;
     * locations themselves never get the suffix.
     */
    public String getByline(Place item) {
      StringBuilder builder = new StringBuilder(item.getByline());
      if (includeLocationInByline && !(item instanceof LocationSnippet)) {
        LocationSnippet parentLocation = item.getParentLocation();
        if (parentLocation != null) {
          builder.append(" (").append(parentLocation.getName()).append(")");
        }
      }
      return builder.toString();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      PlacesBucket bucket = buckets.get(groupPosition);
      return bucket.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      PlacesBucket bucket = buckets.get(groupPosition);
      // Child ids come from the place id's hash, which fits the stable ids reported below.
      return bucket.get(childPosition).getId().hashCode();
    }

    @Override
    public View getChildView(
        int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
      View view = v;
      // Recycled rows are reused, and only new ones are inflated.
      if (view == null) {
        view = inflater.inflate(R.layout.place_list_item, parent, false);
      }

      PlacesBucket bucket = buckets.get(groupPosition);
      Place item = bucket.get(childPosition);

      String byline = getByline(item);

      // Rows are filled by the flat adapter's shared helper, so both list modes look alike.
      PlaceAdapter.fillListItem(view, item, byline, tagManager);
      return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      PlacesBucket bucket = buckets.get(groupPosition);
      return bucket.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return buckets.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
      return buckets.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
      PlacesBucket bucket = buckets.get(groupPosition);
      // ArrayList hashCode depends on contents, so a group's id changes when its places change.
      return bucket.hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
      TextView view;
      if (v == null) {
        view = (TextView) inflater.inflate(R.layout.place_list_group_item, parent, false);
      } else {
        view = (TextView) v;
      }

      PlacesBucket bucket = buckets.get(groupPosition);
      view.setText(bucket.name);
      return view;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }
  }

  /**
   * Checks tour availability off the main thread and applies the result on the main thread.
   */
  private class RequestTours extends AsyncTask<Void, Void, List<Feature>> {

    private Exception error;


    @Override
    protected List<Feature> doInBackground(Void... nothing) {
      TourBookingService tourService = TourBookingService.getInstance();
      List<Feature> filteredPlaces = null;
      try {
        // Both network and parse errors are kept for onPostExecute, and the result stays null.
        filteredPlaces = tourService.checkTourAvailability(nonFilteredPlaces, startDate);
      } catch (IOException e) {
        error = e;
      } catch (JSONException e) {
        error = e;
      }
      return filteredPlaces;
    }

    @Override
    protected void onPostExecute(List<Feature> filteredPlaces) {
      // On error the buttons return to their earlier state and a short message is shown. Nothing
      // is done when the view no longer has a context.
      if (error != null) {
        Context context = getContext();
        if (context != null) {
          updateFilterButtonsLoadingFailed();
          Log.e("Valvovio", "Failed to filter tours", error);
          Toast.makeText(context, R.string.error_while_processing_response, Toast.LENGTH_SHORT).show();
        }
        return;
      }

      // Update UI, once we figured out available tours.
      String cond = headerView.getContext().getString(
          R.string.tours_search_condition, DATE_FORMAT.format(startDate));
      // Shows the chosen date as the applied filter before replacing the shown places with the
      // available tours.
      TextView textView = (TextView) headerView.findViewById(R.id.applied_filter);
      textView.setText(cond);
      updateFilterButtonsFiltered();

      places.clear();
      places.addAll(filteredPlaces);

      resort();
    }
  }
}
