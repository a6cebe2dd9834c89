/*
 * Screen that shows a tour list for the current location by placing a TourListFragment in its
 * fragment container and setting up list navigation in the action bar.
 */
package com.valvovio.droidguide.world.tour;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;

public class TourListActivity extends GuideTrackedFragmentActivity {

  private void setupFragments(String locationId, String activity) {
    // Create tour fragment
    TourListFragment listWrapper = new TourListFragment();
    // The fragment reads the location id and the "activity" intent extra from these arguments.
    Bundle arguments = new Bundle();
    arguments.putString("location", locationId);
    arguments.putString("activity", activity);
    listWrapper.setArguments(arguments);

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.add(R.id.fragment, listWrapper);
    fragmentTransaction.commit();
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fragment_wrapper);
    setLocation();
    String activity = getIntent().getStringExtra("activity");
    // After recreation the fragment manager restores the fragment on its own, so adding it again
    // would create a duplicate.
    if (savedInstanceState == null) {
      setupFragments(getLocation().getId(), activity);
    }

    final String title = getString(R.string.activity_title);
    // Runs on every create, unlike the fragment setup, because the action bar is rebuilt with the
    // Activity.
    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), getLocation(), title, locationStore);
  }
}
