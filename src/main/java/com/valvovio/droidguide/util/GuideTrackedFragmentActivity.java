package com.valvovio.droidguide.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.search.SearchSuggestionProvider;
import com.valvovio.droidguide.world.search.TagManager;

import javax.annotation.Nullable;

/**
 * A screen inside a guide. The guide comes from the intent's extra "guide" (the bundled guide
 * when there is none) and the location from its extra "location". The screen's location decides
 * its tag manager, its search context and the label of its events.
 */
public class GuideTrackedFragmentActivity extends TrackedFragmentActivity
    implements MenuUtil.LocationProvider {
  protected LocationStore locationStore;
  @Nullable
  protected TagManager tagManager;
  @Nullable
  private LocationSnippet location;

  /**
   * The location id the activity was started with: the intent's extra "location", else the
   * "location" of the search context the intent carries (as search screens get it). Null when
   * neither names one.
   */
  @Nullable
  public static String getLocationFromIntent(Activity activity) {
    Intent intent = activity.getIntent();
    String locationId = intent.getStringExtra("location");
    // An empty extra counts as missing and falls back to the search context.
    if (Strings.isNullOrEmpty(locationId)) {
      Bundle searchContext = intent.getBundleExtra(SearchManager.APP_DATA);
      locationId = searchContext == null ? null : searchContext.getString("location");
    }
    // An empty location in the search context also gives null.
    return Strings.emptyToNull(locationId);
  }

  /**
   * The content of a dialog with the dialog's padding around it, as AlertDialog.Builder.setView
   * wants it.
   *
   * @param showKeyboard whether the content takes the focus and the keyboard comes up for it, as
   *     for a text field to fill in
   */
  public static View createDialogView(Context context, final View content, boolean showKeyboard) {
    FrameLayout frame = new FrameLayout(context);
    int padding = context.getResources().getDimensionPixelSize(R.dimen.guide_dialog_padding);
    frame.setPadding(padding, padding, padding, padding);
    // The content fills the dialog's width inside the padding.
    frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    if (showKeyboard) {
      // Focus comes first so the keyboard shown below goes to the content.
      content.requestFocus();
      // Runs once the dialog has put the content on screen; before that there's nothing to type in.
      content.post(new Runnable() {
        @Override
        public void run() {
          InputMethodManager inputMethodManager = (InputMethodManager) content.getContext()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.showSoftInput(content, InputMethodManager.SHOW_IMPLICIT);
        }
      });
    }
    return frame;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The plain onCreate always sets up the guide; screens that must not pass false.
    onCreate(savedInstanceState, true);
  }

  /**
   * @param setupGuide whether to open the intent's guide. A guide that is neither installed nor
   *     online sends the user to the wait screen, which comes back here once it is.
   */
  protected void onCreate(Bundle savedInstanceState, boolean setupGuide) {
    super.onCreate(savedInstanceState);
    if (setupGuide) {
      String guideId = LocationStore.getGuideFromActivity(this);
      if (!LocationStoreInstaller.isInstalled(guideId)
          && !LocationStoreInstaller.isOnlideGuideDownloaded(guideId)) {
        Log.i("Valvovio", "Guide not ready, waiting for it: " + guideId);
        // finish() only ends the screen later, so the code below still runs and the store is still
        // set.
        finishToWaitActivity();
      }
      // Screens may have set their store before calling up here.
      if (locationStore == null) {
        setLocationStore();
      }
    }
  }

  /**
   * Leaves for the wait screen, which starts this screen's intent again once the guide and the
   * location's tags are ready. A screen the wait screen has just started that still isn't ready
   * gives up instead, so the two don't start each other forever.
   */
  public void finishToWaitActivity() {
    // An intent carrying EXTRA_WAITED was started by the wait screen.
    if (getIntent().getBooleanExtra(WaitActivity.EXTRA_WAITED, false)) {
      Log.e("Valvovio", "Still not ready after waiting: " + getIntent());
      finish();
      return;
    }
    Intent intent = new Intent(this, WaitActivity.class);
    intent.putExtra("guide", LocationStore.getGuideFromActivity(this));
    // Before a location is set, the one the intent names is passed on.
    String locationId = location == null ? getLocationFromIntent(this) : location.getId();
    if (locationId != null) {
      intent.putExtra("location", locationId);
    }
    // The whole intent is passed so the wait screen can start this screen again with its extras.
    intent.putExtra("intent", getIntent());
    startActivity(intent);
    finish();
  }

  @Override
  @Nullable
  public LocationSnippet getLocation() {
    return location;
  }

  @Override
  public LocationStore getLocationStore() {
    return locationStore;
  }

  @Override
  @Nullable
  public TagManager getTagManager() {
    return tagManager;
  }

  /**
   * Opens the store of the intent's guide.
   */
  public void setLocationStore() {
    setLocationStore(LocationStore.getStore(LocationStore.getGuideFromActivity(this)));
  }

  public void setLocationStore(LocationStore locationStore) {
    this.locationStore = locationStore;
  }

  /**
   * Sets the intent's location, or the guide's root location when the intent names none.
   */
  public void setLocation() {
    setLocation(getLocationFromIntent(this));
  }

  /**
   * Sets the given location of this guide; the guide's root location when the id is empty or not
   * in the guide.
   */
  public void setLocation(@Nullable String locationId) {
    LocationSnippet snippet = findLocation(locationId);
    // The root location may itself be null; then no tag manager is set.
    setLocation(snippet == null ? getOpenLocationStore().getRootLocation() : snippet);
  }

  public void setLocation(@Nullable LocationSnippet location) {
    this.location = location;
    // The tag manager always follows the location and is null without one.
    tagManager = location == null ? null : TagManager.getManager(location);
  }

  /**
   * Sets the intent's location if it names one found in the guide, and leaves the location unset
   * otherwise.
   */
  public void setLocationIfAvailable() {
    LocationSnippet snippet = findLocation(getLocationFromIntent(this));
    if (snippet != null) {
      setLocation(snippet);
    }
  }

  @Nullable
  private LocationSnippet findLocation(@Nullable String locationId) {
    if (Strings.isNullOrEmpty(locationId)) {
      return null;
    }
    LocationSnippet snippet = getOpenLocationStore().getSlimLocation(locationId);
    if (snippet == null) {
      // locationStore is set here, because getOpenLocationStore opened it.
      Log.w("Valvovio", "Location not in guide " + locationStore.getGuideId() + ": " + locationId);
    }
    return snippet;
  }

  /**
   * Opens the store on first use, so locations can be looked up before onCreate sets it, for
   * example when setupGuide is false.
   */
  private LocationStore getOpenLocationStore() {
    if (locationStore == null) {
      setLocationStore();
    }
    return locationStore;
  }

  /**
   * An event labelled with the screen's location, or its guide when it has no location.
   */
  public void trackEvent(String category, String action, int value) {
    // Either way the label is a string, so events of one screen can be grouped by location or
    // guide.
    String label = location == null ? LocationStore.getGuideFromActivity(this) : location.getId();
    trackEvent(category, action, label, value);
  }

  /**
   * Starts the search with this screen's guide and location (its guide's root location when it
   * has none) as the search context, which the search screen reads.
   */
  @Override
  public boolean onSearchRequested() {
    LocationStore store = getOpenLocationStore();
    // Falls back to the root for the search only; the screen's own location stays unset.
    LocationSnippet searchLocation = location == null ? store.getRootLocation() : location;
    Bundle searchContext = new Bundle();
    searchContext.putString("guide", store.getGuideId());
    // Without a root location the context carries only the guide.
    if (searchLocation != null) {
      searchContext.putString("location", searchLocation.getId());
    }
    // Set before the search starts so the suggestions use this guide and location.
    SearchSuggestionProvider.setSearchContext(this, store, searchLocation, searchContext);
    // No initial query, not selected, and not a global search, so this app's search screen gets
    // searchContext.
    startSearch(null, false, searchContext, false);
    return true;
  }
}
