/*
 * Sets up a map screen from the launching intent and loads what it shows. It finds a context
 * location, an optional layer, city walk, activity and initial focus, then loads places and
 * favorites on a shared background pool. Subclasses complete mapViewFuture and draw markers;
 * markers load only once places, map view and favorites are all ready. A focus box shows the
 * focused place: tapping it edits a user pin or opens the place. Trail mode walks the places in
 * list order with previous/next buttons, and static helpers build the intents that open this map
 * or the nearby screens.
 */
package com.valvovio.droidguide.world.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.SimpleFutureCallback;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.NearbyLocationsActivity;
import com.valvovio.droidguide.world.NearbyPoisActivity;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.PlaceAdapter;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.citywalks.CityWalk;
import com.valvovio.droidguide.world.layer.Element;
import com.valvovio.droidguide.world.layer.Layer;
import com.valvovio.droidguide.world.layer.LayerService;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.NameWithLocation;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.location.Searchable;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.userpoi.UserPoi;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.json.JSONException;

/**
 * Base for different kinds of map views.
 */
public abstract class MapActivity extends GuideTrackedFragmentActivity
    implements LocationRequester.Listener {
  /** Map shows locations. */
  public static final String LOC_MODE = "loc";

  /** Map shows points of interest. */
  public static final String POI_MODE = "poi";

  /**
   * Previous/next trail buttons, looked up inside the trail control box in onCreate; they call
   * showTrailSegment with the index one below or above.
   */
  protected View previous;
  protected View next;
  protected LocationRequester locationRequester;
  protected UserDatabase userDatabase;
  /**
   * Read from the "trail" extra; when true firstPlace returns null and places are stepped through
   * by currentDestinationIndex.
   */
  boolean asTrail;
  protected Layer layer;

  /**
   * The place whose details fill the focus box; showDetails compares it by reference, and the
   * focus box click handler reads it.
   */
  protected Searchable focus;
  /**
   * Created in the constructor so loadPlaces can attach callbacks before the map exists; nothing
   * in this class completes it, so details and markers wait until a subclass sets it.
   */
  protected SettableFuture<View> mapViewFuture;

  /**
   * Static, so it outlives single instances: it holds the latest intent that was not replaced by
   * setIntentToLatestIfWeHaveTo.
   */
  private static Intent lastIntent = null;

  /**
   * Cached pool shared by all map instances; the place, favorite and first-place transforms in
   * loadPlaces run on it, off the main thread.
   */
  private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

  /** Visible boxed that contains information. */
  protected View focusBox;

  /**
   * Set from the "citywalk" extra only when no usable layer was loaded; getPlaces then lists the
   * walk's entries.
   */
  protected CityWalk cityWalk;

  // Initial state
  protected String mode = null; // POI_MODE or LOC_MODE
  protected NameWithLocation initialFocus = null;
  /**
   * -1 means no zoom was restored; onCreate sets it together with rememberedCenter when the saved
   * state has a "zoom" key.
   */
  protected float rememberedZoom = -1;
  protected Location rememberedCenter = null;
  protected ActivityData activity;

  /**
   * Position in places of the current trail stop; restored from and written to the saved instance
   * state so rotation keeps the trail position.
   */
  protected int currentDestinationIndex = 0;

  /**
   * Both lists are replaced, not appended to, by the transforms in loadPlaces on a worker thread,
   * and are handed back through onRetainCustomNonConfigurationInstance.
   */
  protected List<NameWithLocation> favorites = Lists.newArrayList();
  protected List<NameWithLocation> places = Lists.newArrayList();
  /**
   * Set by loadPlaces; firstFuture is chained on placesFuture, so firstPlace always sees the
   * places field already assigned.
   */
  protected ListenableFuture<List<NameWithLocation>> placesFuture;
  protected ListenableFuture<NameWithLocation> firstFuture;

  public MapActivity() {
    // Created here rather than in onCreate so it exists before any callback is attached to it.
    mapViewFuture = SettableFuture.create();
  }

  /**
   * Updates a marker.
   */
  protected abstract void updateMarker(UserPoi pin);

  /**
   * Focus the next segment of the trail.
   */
  protected abstract void focusTrailSegment(Location start, NameWithLocation end);

  /**
   * Adds a pin to the favorites and shows its details.
   */
  private void loadFavorite(UserPoi pin) {
    // Added to the in-memory favorites list only; the database write happens in addPin before this
    // is called.
    favorites.add(pin);
    showDetails(pin, null);
  }

  private void setIntentToLatestIfWeHaveTo() {
    // A caller sets "try_show_last" to reopen the map as last shown instead of with its own
    // extras.
    boolean wantsLastIntent = getIntent().getBooleanExtra("try_show_last", false);
    if (wantsLastIntent && lastIntent != null) {
      // Only reset the intent if it's for the same guide.
      String newGuide = LocationStore.getGuideFromIntent(lastIntent);
      String mapsGuide = LocationStore.getGuideFromActivity(this);
      // A remembered intent from another guide is not reused, and in that case lastIntent also
      // stays as it was.
      if (newGuide.equals(mapsGuide)) {
        setIntent(lastIntent);
      }
    } else {
      // Any other launch, including a "try_show_last" one when nothing is remembered yet, becomes
      // the intent to reuse later.
      lastIntent = getIntent();
    }
  }

  /**
   * Asks for a name and adds a pin.
   *
   * @param gpsLocation location of the pin.
   */
  public void askForPinName(final Location gpsLocation) {
    // The text field is final so the save listener can read it when the button is pressed.
    final EditText input = createPinEditText();
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(R.string.add_pin);
    dialog.setView(createDialogView(this, input, true));
    dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String value = input.getText().toString();
        // The entered text is passed on as is, so an empty name still creates a pin.
        addPin(value, gpsLocation);
      }
    });
    dialog.setNegativeButton(R.string.cancel, null);
    dialog.create().show();
  }

  private EditText createPinEditText() {
    EditText input = new EditText(this);
    input.setHint(R.string.enter_pin_name);
    // Sentence capitalisation makes the keyboard start pin names with a capital letter.
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    return input;
  }

  /**
   * Offers rename, delete and cancel in one dialog; both changing actions persist to the database
   * before asking for a sync.
   */
  private void editPin(final UserPoi pin) {
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    input.setText(pin.getName());

    new AlertDialog.Builder(this).setTitle(R.string.edit_pin).setView(createDialogView(this, input, true))
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            String value = input.getText().toString();
            pin.setName(value);
            // Database first, then the marker, then sync, so the synced data and the drawn marker
            // match the stored pin.
            userDatabase.updatePin(pin);
            updateMarker(pin);
            SynchronizeService.go();
          }
        }).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Deletion is a flag written with updatePin rather than a row removal, and the pin is
            // then removed from the map through removeFavorite.
            pin.setDeleted(true);
            userDatabase.updatePin(pin);
            removeFavorite(pin);
            SynchronizeService.go();
          }
        }).setNegativeButton(R.string.cancel, null).create().show();
  }

  /**
   * Removes a favorite.
   */
  protected abstract void removeFavorite(UserPoi pin);

  /**
   * Creates a new Pin with the given name at the given location and adds it to the database.
   *
   * @param name The name of the pin.
   * @param gpsLocation Location of the pin.
   */
  private void addPin(String name, Location gpsLocation) {
    // The pin is stored under the current context location; the returned id is used to read it
    // back as a UserPoi.
    String pinId = userDatabase.addPin(getLocation(), name, gpsLocation);
    UserPoi pin = userDatabase.getPin(pinId);
    // If the read-back fails nothing is shown and no sync is started; only an error is logged.
    if (pin != null) {
      loadFavorite(pin);
      SynchronizeService.go();
    } else {
      Log.e("Valvovio", "Failed to create pin");
    }
  }

  protected void shareLocation(Location gpsLocation) {
    String locationString;
    // Locale.US forces a dot as the decimal separator whatever the device locale, giving text such
    // as "52.520008, 13.404954".
    locationString = String.format(Locale.US, "%.6f, %.6f", gpsLocation.getLatitude(), gpsLocation.getLongitude());
    UrlDispatcher.shareText(null, locationString, R.string.share_via, this);
  }

  /**
   * Returns the place to focus first: the initial focus, otherwise the nearest place, or the best
   * scored one if there is no GPS location. Null when showing a trail or if there is none.
   *
   * @return The first place in the list of places.
   */
  private NameWithLocation firstPlace() {
    // Worked example with a GPS fix: places A at 300 m and B at 120 m give B. Without a fix,
    // scores 0.4 then 0.9 give the second place. Strict comparisons keep the earlier place on
    // ties.
    NameWithLocation best = null;
    if (!asTrail) {
      if (initialFocus != null) {
        best = initialFocus;
      } else if (places != null) {
        // The fix comes from the shared LocationRequester singleton and may be null, which
        // switches the choice from distance to score.
        Location loc = LocationRequester.get().getLocation();
        for (NameWithLocation place : places) {
          if (best == null) {
            best = place;
          } else {
            if (loc == null) {
              if (place.getScore() > best.getScore()) {
                best = place;
              }
            } else {
              // The distance to the fix is stored on the place object itself before it is compared
              // with the current best.
              place.setDistanceTo(loc);
              if (place.getDistance() < best.getDistance()) {
                best = place;
              }
            }
          }
        }
      }
    }
    return best;
  }

  /**
   * Shows details about the given place in the focus box.
   */
  protected void showDetails(NameWithLocation candidate, CharSequence extra) {
    // only update the details if the focus changes.
    if (focus == candidate) {
      return;
    }

    this.focus = candidate;
    // A null candidate clears the focus field but leaves the box showing its previous content.
    if (focus != null) {
      String byline = PlaceAdapter.getByline(candidate);
      if (extra == null) {
        // Without an explicit extra the line shows the place's distance string.
        extra = PlaceAdapter.toDistanceString(candidate);
      }
      PlaceAdapter.fillListItem(focusBox, candidate, byline, extra, tagManager);
    }
  }

  /**
   * The Activity for which this map was created. If both location and activity are present, then it
   * is assumed that the location is a subregion in which the activity is applicable.
   */
  protected ActivityData getActivity() {
    // A global "activity" id wins over a local "activity_id"; the local id is resolved inside the
    // current location, so that path needs getLocation to be non-null.
    String activityId = getIntent().getStringExtra("activity");
    String activityLocalId = getIntent().getStringExtra("activity_id");
    if (!Strings.isNullOrEmpty(activityId)) {
      return locationStore.getActivity(activityId);
    } else if (!Strings.isNullOrEmpty(activityLocalId)) {
      return locationStore.getActivity(getLocation().getId(), activityLocalId);
    }
    return null;
  }

  /**
   * Looks the id up as a POI first, then as a location, then as an element of the loaded layer;
   * the first hit wins, and no hit logs an error and returns null.
   */
  protected NameWithLocation getFocusedPlace(String focusedEntityId) {
    if (focusedEntityId == null) {
      return null;
    }
    NameWithLocation initialFocus;
    Poi poi = locationStore.getSlimPoi(focusedEntityId);
    if (poi != null) {
      initialFocus = poi;
    } else {
      LocationSnippet loc = locationStore.getSlimLocation(focusedEntityId);
      if (loc != null) {
        initialFocus = loc;
      } else {
        Element ele = null;
        if (layer != null) {
          ele = layer.getItem(focusedEntityId, tagManager);
        }
        if (ele == null) {
          Log.e("Valvovio", "Cannot find place to focus: " + focusedEntityId);
          initialFocus = null;
        } else {
          // Layer elements are returned directly without passing through the local variable.
          return ele;
        }
      }
    }
    return initialFocus;
  }

  /**
   * The result is cached in the mode field, so later calls return it unchanged; a missing location
   * forces LOC_MODE every time.
   */
  protected String getMode() {
    LocationSnippet loc = getLocation();

    if (loc == null) {
      // If there is no location, then we ask for all.
      mode = LOC_MODE;
    }
    if (mode == null) {
      // An explicit "mode" extra is used as given unless the location is a region.
      mode = getIntent().getStringExtra("mode");
      if (mode == null) {
        // Example: a city that is not a region and has no focus, or a focus inside it, gives
        // POI_MODE; a region, or a focus outside the city, gives LOC_MODE.
        if (loc.isRegion() || (initialFocus != null && !loc.contains(initialFocus.getLocation()))) {
          mode = LOC_MODE;
        } else {
          mode = POI_MODE;
        }
      } else {
        // mode == POI_MODE is valid, but doesn't apply to a region.
        if (loc.isRegion()) {
          mode = LOC_MODE;
        }
      }
    }
    return mode;
  }

  protected List<NameWithLocation> getPlaces(TagManager tagManager) {
    List<NameWithLocation> places;
    // Sources are tried in a fixed order: favorites-only gives an empty list, then a single
    // initial focus, layer elements, city walk entries, and finally the mode-based lists.
    if (getIntent().getBooleanExtra("favorites", false)) {
      places = Lists.newArrayList();
    } else if (initialFocus != null) {
      places = Lists.newArrayList(initialFocus);
    } else if (layer != null) {
      places = Lists.newArrayList();
      places.addAll(layer.getElements(tagManager));
    } else if (cityWalk != null) {
      places = Lists.newArrayList();
      try {
        places.addAll(cityWalk.getEntries(locationStore));
      } catch (JSONException e) {
        // A bad walk JSON becomes an unchecked exception carrying the walk id and the raw entries,
        // which fails placesFuture.
        throw new RuntimeException("Failed to decode city walk: " + cityWalk.getId() + " " + cityWalk.getEntriesJson(),
            e);
      }
    } else {
      LocationSnippet loc = getLocation();
      if (loc == null) {
        // With no context location at all, every country and city state is listed.
        places = getCountriesAndCityStates();
      } else {
        places = Lists.newArrayList();
        if (POI_MODE.equals(mode)) {
          if (activity != null) {
            // Features matching the activity are used first; if none match, all POIs of the tag
            // manager are listed instead.
            places.addAll(tagManager.featuresMatchingTags(activity.getActivityId()));
          }
          if (places.size() == 0) {
            Iterators.addAll(places, tagManager.getPoisIterator());
          }
        } else if (LOC_MODE.equals(mode)) {
          if (activity != null) {
            places.addAll(tagManager.featuresMatchingTags(activity.getActivityId()));
            // In location mode the context location itself is added after the features that match
            // the activity.
            places.add(loc);
          } else {
            String locTypeString = getIntent().getStringExtra("loctype");
            LocationSnippet.LocType locType =
                locTypeString == null ? null : LocationSnippet.LocType.valueOf(locTypeString);
            places.addAll(locationStore.getSubLocations(loc, locType));
          }
          // The root location is removed from whatever this branch collected.
          places.remove(locationStore.getRootLocation());
        } else {
          throw new RuntimeException("Unknown mode: " + mode);
        }
      }
      // Only this last branch is sorted by score; layer, walk and focus lists keep their own
      // order, which trail mode relies on.
      Collections.sort(places, NameWithLocation.SCORE_COMPARATOR);
    }

    return places;
  }

  /**
   * Returns true only when a token is given, the layer is found and the user may access it; an
   * inaccessible layer still stays in the layer field.
   */
  protected boolean loadLayer() {
    String layerToken = getIntent().getStringExtra("layer");
    if (!Strings.isNullOrEmpty(layerToken)) {
      layer = LayerService.get().getLayer(layerToken);
      if (layer == null || !layer.accessibleByUser()) {
        return false;
      }
      return true;
    }
    return false;
  }

  protected boolean loadCityWalk() {
    // A missing extra gives null, so the result says whether a walk was passed in.
    cityWalk = (CityWalk) getIntent().getSerializableExtra("citywalk");
    return cityWalk != null;
  }

  protected abstract void loadMarkers();

  protected void loadPlaces() {
    @SuppressWarnings("unchecked")
    final List<List<NameWithLocation>> cachedObjects = (List<List<NameWithLocation>>) getLastCustomNonConfigurationInstance();
    ListenableFuture<TagManager> tagManagerFuture;
    // Without a tag manager an already completed future is used, so the transforms below start at
    // once on the executor.
    if (tagManager == null) {
      tagManagerFuture = Futures.immediateFuture((TagManager) null);
    } else {
      tagManagerFuture = tagManager.getLoadedFuture();
    }

    final ListenableFuture<List<NameWithLocation>> favoritesFuture =
        Futures.transform(tagManagerFuture, new Function<TagManager, List<NameWithLocation>>() {
          @Nullable public List<NameWithLocation> apply(@Nullable TagManager tagManager) {
            if (cachedObjects == null) {
              // Fresh starts read bookmarks from the database; a retained list is reused instead
              // of reloading.
              favorites = getBookmarks();
            } else {
              favorites = cachedObjects.get(1);
            }
            return favorites;
          }
        }, executor);
    placesFuture = Futures.transform(tagManagerFuture, new Function<TagManager, List<NameWithLocation>>() {
      @Nullable public List<NameWithLocation> apply(TagManager tagManager) {
        if (cachedObjects == null) {
          // The places field is assigned on a worker thread before the future completes.
          places = getPlaces(tagManager);
        } else {
          places = cachedObjects.get(0);
        }
        return places;
      }
    }, executor);
    firstFuture = Futures.transform(placesFuture, new Function<List<NameWithLocation>, NameWithLocation>() {
      @Nullable public NameWithLocation apply(@Nullable List<NameWithLocation> places) {
        // Ignores its argument and reads the places field, which the preceding transform has
        // already set.
        return firstPlace();
      }
    }, executor);
    // The direct executor runs this on whichever thread completed firstFuture; the nested
    // callbacks then move to HandlerThreadExecutor before touching views.
    Futures.addCallback(firstFuture, new SimpleFutureCallback<NameWithLocation>() {
          public void onSuccess(@Nullable final NameWithLocation first) {
            Futures.addCallback(mapViewFuture, new SimpleFutureCallback<View>() {
              public void onSuccess(View result) {
                // Details are shown automatically only for a single place, for example when a
                // focus id made getPlaces return just that place.
                if (first != null && places.size() == 1) {
                  showDetails(first, null);
                }
                // Markers wait for favorites as well, so loadMarkers sees both lists filled.
                Futures.addCallback(favoritesFuture, new SimpleFutureCallback<List<NameWithLocation>>() {
                  public void onSuccess(List<NameWithLocation> result) {
                    loadMarkers();
                    if (asTrail) {
                      // Trail mode resumes at the saved index, or at 0 on a fresh start.
                      showTrailSegment(currentDestinationIndex);
                    }
                  }
                }, new HandlerThreadExecutor());
              }
            }, new HandlerThreadExecutor());
          }
        }, MoreExecutors.directExecutor()
    );
  }

  /**
   * Fetches the bookmarks (place bookmarks and Pins) for the current location.
   *
   * @return The set of stored Bookmarks.
   */
  private List<NameWithLocation> getBookmarks() {
    // Empty when there is no context location; otherwise place bookmarks that resolve to a Place
    // come first, followed by the pins for the location.
    List<NameWithLocation> res = Lists.newArrayList();
    if (getLocation() != null) {
      Iterator<Bookmark> bookmarks = userDatabase.getFavorites(tagManager);
      while (bookmarks.hasNext()) {
        Bookmark bookmark = bookmarks.next();
        // Bookmarks that are not places, or whose place cannot be resolved, are skipped here.
        if (bookmark.isPlace()) {
          Place place = bookmark.getPlace(tagManager);
          if (place != null) {
            res.add(place);
          }
        }
      }
      res.addAll(userDatabase.getPins(getLocation(), 0, null, 0F));
    }
    return res;
  }

  /**
   * Initialisation.
   */
  protected void onCreate(Bundle savedInstanceState, int layout) {
    // Must run before super.onCreate and every getIntent read below, so all setup uses the
    // possibly swapped intent.
    setIntentToLatestIfWeHaveTo();
    super.onCreate(savedInstanceState);
    setContentView(layout);

    userDatabase = UserDatabase.get();

    locationRequester = LocationRequester.get();
    asTrail = getIntent().getBooleanExtra("trail", false);
    // A usable layer fixes the location to the layer's parent; otherwise a city walk is read and
    // the location comes from the intent if available.
    if (loadLayer()) {
      // This means, the layer is valid and can be seen by the current user.
      setLocation(layer.getParentId());
    } else {
      loadCityWalk();
      setLocationIfAvailable();
    }

    String initialFocusId = getIntent().getStringExtra("focus");
    // Resolved after the layer is loaded, because getFocusedPlace also searches the layer's
    // elements.
    initialFocus = getFocusedPlace(initialFocusId);
    LocationSnippet loc = getLocation();

    // Only a Place focus with a non-empty parent id can provide a location; other focus types
    // leave it null.
    if (loc == null && initialFocus != null) {
      // If no location was provided, infer the context location from the initial focus.
      if (initialFocus instanceof Place) {
        String locId = ((Place) initialFocus).getParentId();
        if (!Strings.isNullOrEmpty(locId)) {
          setLocation(locId);
          loc = getLocation();
        }
      }
    }

    activity = getActivity();
    // The activity's own location is used only when neither the intent nor the focus provided one.
    if (activity != null && loc == null) {
      // We need to have a location.
      setLocation(activity.getLocId());
      loc = getLocation();
    }

    Analytics.getInstance().trackMapView(initialFocusId, loc);

    // Zoom and centre are restored only when a "zoom" key exists; this class's onSaveInstanceState
    // writes only the trail index.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("zoom")) {
        rememberedZoom = savedInstanceState.getFloat("zoom");
        // The string is only a provider label for the restored centre point.
        rememberedCenter = new Location("remembered-long-term");
        rememberedCenter.setLatitude(savedInstanceState.getDouble("lat"));
        rememberedCenter.setLongitude(savedInstanceState.getDouble("lng"));
      }
      currentDestinationIndex = savedInstanceState.getInt("currentDestinationIndex", currentDestinationIndex);
    }

    MenuUtil.prepareListNavigationMode(this, loc, null);

    // Mode is fixed before loadPlaces because getPlaces branches on it.
    this.mode = getMode();

    // Starts the asynchronous loading; the views below are set up while it runs.
    loadPlaces();

    View detailsView = findViewById(R.id.details);

    View trailControl = detailsView.findViewById(R.id.trail_control_box);
    if (asTrail) {
      trailControl.setVisibility(View.VISIBLE);
    } else {
      trailControl.setVisibility(View.GONE);
    }

    focusBox = detailsView.findViewById(R.id.focus);
    // Show the current location until a place gets focus.
    if (loc != null) {
      String byline = PlaceAdapter.getByline(loc);
      PlaceAdapter.fillListItem(focusBox, loc, byline, PlaceAdapter.toDistanceString(loc), tagManager);
    }
    focusBox.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (focus != null) {
          // User pins open the edit dialog; focus is typed as Searchable, so other places are
          // checked for NameWithLocation before dispatching.
          if (focus instanceof UserPoi) {
            editPin((UserPoi) focus);
          } else if (focus instanceof NameWithLocation) {
            UrlDispatcher.dispatch(MapActivity.this, (NameWithLocation) focus);
          }
        }
      }
    });

    previous = trailControl.findViewById(R.id.previous);
    next = trailControl.findViewById(R.id.next);

    previous.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Going below 0 is clamped to the first stop by showTrailSegment, and going past the last
        // stop is ignored there.
        showTrailSegment(currentDestinationIndex - 1);
      }
    });

    next.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showTrailSegment(currentDestinationIndex + 1);
      }
    });
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addDefaultMenuItems(this, menu);

    // Sharing is offered only for a city walk with a non-empty id, using its name and website URL.
    if (cityWalk != null) {
      if (!Strings.isNullOrEmpty(cityWalk.getId())) {
        MenuItem shareMenuItem = menu.add(R.string.share);
        shareMenuItem.setIcon(R.drawable.ic_menu_share);
        shareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            String msg = PlaceActivity.getShareMessage(getLocation(), cityWalk.getName(), cityWalk.getWebsiteUrl());
            UrlDispatcher.shareText(cityWalk.getName(), msg, R.string.share_via, MapActivity.this);
            return true;
          }
        });
        // Shown in the action bar when there is room, otherwise in the overflow menu.
        MenuItemCompat.setShowAsAction(shareMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
      }
    }

    return true;
  }

  public void onLocationUpdatedSignificantly(Location location) {
    // A significant location change only rebuilds the options menu.
    supportInvalidateOptionsMenu();
  }

  protected void onPause() {
    super.onPause();
    // The listener is held only while the screen is visible: added in onResume, removed here.
    locationRequester.removeListener(this);
  }

  protected void onResume() {
    super.onResume();
    locationRequester.addListener(this, getLocation());
  }

  /**
   * Keeps the loaded places and favorites across configuration changes.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The order must match loadPlaces, which reads places at index 0 and favorites at index 1.
    List<List<NameWithLocation>> state = Lists.newArrayList();
    state.add(places);
    state.add(favorites);
    return state;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets trail mode resume at the same stop after recreation.
    outState.putInt("currentDestinationIndex", currentDestinationIndex);
  }

  protected void showPlacesNearby(Location gpsLocation) {
    // Location mode opens the nearby locations screen, any other mode the nearby POIs screen.
    MapActivity.showPlacesNearby(this, gpsLocation, LOC_MODE.equals(mode), false);
  }

  public static void showPlacesNearby(GuideTrackedFragmentActivity context, Location gpsLocation,
                                      boolean wantedLocsNotPois, boolean referenceLocationAlreadyVeryGood) {
    // Fails fast on a null fix; the context must also have a current location, since its id is put
    // in the intent.
    Preconditions.checkNotNull(gpsLocation);

    Class<? extends Activity> activity = wantedLocsNotPois ?
        NearbyLocationsActivity.class : NearbyPoisActivity.class;

    Intent intent = new Intent(context, activity);
    intent.putExtra("guide", LocationStore.getGuideFromActivity(context));
    intent.putExtra("location", context.getLocation().getId());
    intent.putExtra("gpslocation", gpsLocation);
    intent.putExtra("gpslocationisreference", referenceLocationAlreadyVeryGood);
    context.startActivity(intent);
  }

  protected void showTrailSegment(int newDestinationIndex) {
    // Example: with 3 places, -1 is clamped to 0 while 3 returns without changing anything.
    if (newDestinationIndex < 0) {
      newDestinationIndex = 0;
    }

    if (places == null || newDestinationIndex > (places.size() - 1)) {
      return;
    }

    NameWithLocation place = places.get(newDestinationIndex);

    CharSequence extra = null;
    NameWithLocation previous;
    if (newDestinationIndex > 0) {
      previous = places.get(newDestinationIndex - 1);
    } else {
      previous = null;
    }

    if (previous != null) {
      // The place's distance is set relative to the previous stop, so the extra line reads as the
      // distance from that stop rather than from the user.
      place.setDistanceTo(previous);
      extra = Html.fromHtml(getString(R.string.distance_from_x, PlaceAdapter.toDistanceString(place),
          previous.getName()));
    }
    showDetails(place, extra);
    // The index changes only after a valid stop was shown, so an out-of-range request keeps the
    // old position.
    currentDestinationIndex = newDestinationIndex;

    if (previous != null) {
      Location loc1 = previous.getLocation();
      // Only stops after the first get a map segment; the first stop is just shown in the focus
      // box.
      focusTrailSegment(loc1, place);
      // center of old and new thing.
      Location dest = new Location((String)null);
      dest.setLatitude((previous.getLatitude() + place.getLatitude()) / 2);
      dest.setLongitude((place.getLongitude() + previous.getLongitude()) / 2);
    } else {
      Location loc1 = place.getLocation();
    }
  }

  /**
   * All countries and city states.
   */
  private List<NameWithLocation> getCountriesAndCityStates() {
    List<NameWithLocation> locs = Lists.newArrayList();
    // Country and city state stubs are copied into a new list in iterator order, unsorted here.
    Iterator<LocationSnippet> countrylocs = locationStore.getCountryLocationStubs();
    while (countrylocs.hasNext()) {
      locs.add(countrylocs.next());
    }
    return locs;
  }

  public static Intent getMapIntentForLayer(
      GuideTrackedFragmentActivity context, Layer layer, String initialObject, boolean asTrail) {
    // Layer maps always open in POI mode, with the location replaced by the layer's parent.
    Intent intent = MapActivity.getMapIntent(context, MapActivity.POI_MODE, initialObject, null);
    intent.putExtra("layer", layer.getToken());
    intent.putExtra("location", layer.getParentId());
    intent.putExtra("trail", asTrail);
    return intent;
  }

  public static Intent getMapIntent(Activity context, String mode, String initialObject, String activityId,
                                    String activityLocalId, String locType, String locId, String guideName) {
    // A null or empty guide name falls back to the calling screen's guide; the intent always
    // targets MapboxMapActivity.
    guideName = Strings.isNullOrEmpty(guideName)  ? LocationStore.getGuideFromActivity(context) : guideName;
    Intent intent = new Intent(context, MapboxMapActivity.class);
    intent.putExtra("guide", guideName);
    intent.putExtra("location", locId);
    intent.putExtra("mode", mode);
    intent.putExtra("focus", initialObject);
    intent.putExtra("activity", activityId);
    intent.putExtra("activity_id", activityLocalId);
    intent.putExtra("loctype", locType);
    return intent;
  }

  public static Intent getMapIntent(GuideTrackedFragmentActivity context, String mode, String initialObject, String activityId) {
    // Uses the caller's current location id and leaves the local activity id, location type and
    // guide name unset.
    return getMapIntent(context, mode, initialObject, activityId,
        null, null, context.getLocation().getId(), null);
  }

  public static Intent getMapIntentForCityWalk(GuideTrackedFragmentActivity context, CityWalk cityWalk) {
    // City walks open in POI mode with trail navigation forced on and the walk's parent as the
    // location.
    Intent intent = MapActivity.getMapIntent(context, POI_MODE, null, null);
    intent.putExtra("citywalk", cityWalk);
    intent.putExtra("location", cityWalk.getParentId());
    intent.putExtra("trail", true);
    return intent;
  }
}
