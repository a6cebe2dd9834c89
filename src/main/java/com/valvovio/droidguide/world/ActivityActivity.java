package com.valvovio.droidguide.world;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import javax.annotation.Nullable;

/**
 * One category of a location: its section pages (festivals, dishes, art...) when the guide has
 * pages for it, else its places. The category comes from extra "activity" (the Activity row's
 * _id) or "activity_id" (the category's id within extra "location", which may join several ids
 * with "+").
 */
public class ActivityActivity extends GuideTrackedFragmentActivity {

  /**
   * The list to show: sections when the activity has pages, else places.
   */
  static Fragment createListFragment(LocationStore store, String locationId,
      String activityId, @Nullable ActivityData activity) {
    // Section pages only for a known activity that has pages. Joined ids ("a+b") and unknown ids
    // have no activity, so they always get places.
    if (activity != null && !store.getHtmlPagesForActivity(activity).isEmpty()) {
      SectionListFragment fragment = new SectionListFragment();
      Bundle args = new Bundle();
      args.putString("location", locationId);
      args.putString("activity_id", activityId);
      fragment.setArguments(args);
      return fragment;
    }
    return PlaceListFragment.newInstanceForShowingActivity(store.getSlimLocation(locationId),
        activityId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The guide isn't ready: the wait screen took over.
    if (isFinishing()) {
      return;
    }
    ActivityData activity = null;
    String activityId = getIntent().getStringExtra("activity_id");
    String rowId = getIntent().getStringExtra("activity");
    if (!Strings.isNullOrEmpty(rowId)) {
      activity = locationStore.getActivity(rowId);
      // A row id that does not resolve leaves activityId null, so the check below closes the
      // screen.
      activityId = activity == null ? null : activity.getActivityId();
      // The row's own location wins; without one, the location comes from the intent.
      setLocation(activity == null || Strings.isNullOrEmpty(activity.getLocId())
          ? getLocationFromIntent(this) : activity.getLocId());
    } else {
      setLocation();
      // Joined ids name no single activity, so there is nothing to look up and the title comes
      // from the tag manager.
      if (!Strings.isNullOrEmpty(activityId) && !activityId.contains("+")) {
        activity = locationStore.getActivity(getLocation().getId(), activityId);
      }
    }
    if (Strings.isNullOrEmpty(activityId) || getLocation() == null) {
      Log.w("Valvovio", "No activity to show: " + rowId + " " + activityId);
      Toast.makeText(this, R.string.cannot_find_section, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    // The title falls back to the tag manager only once it is ready, else null.
    String title = activity != null ? activity.getName()
        : (tagManager != null && tagManager.isReady()
            ? tagManager.displayNameForActivity(activityId) : null);
    MenuUtil.prepareListNavigationMode(this, getLocation(), title);

    // On recreation the fragment manager restores the list; adding it again would stack a second
    // one.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content,
              createListFragment(locationStore, getLocation().getId(), activityId, activity))
          .commit();
    }
  }
}
