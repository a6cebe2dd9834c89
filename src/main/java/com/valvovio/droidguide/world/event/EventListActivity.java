/*
 * Hosts the events list for the current location: it picks the location, sets up the action bar
 * navigation and adds a PlaceListFragment configured for events.
 */
package com.valvovio.droidguide.world.event;

import android.os.Bundle;

import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.PlaceListFragment;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.LocationSnippet;

/** Shows the list of events for the current location. */
public class EventListActivity extends GuideTrackedFragmentActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.events_list_activity);

    // Must run before the getLocation() call below.
    setLocation();

    LocationSnippet location = getLocation();
    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), location,
        getString(R.string.nav_events), locationStore);
    // On recreation the fragment manager restores the existing fragment, so adding it again would
    // duplicate the list.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.event_list_activity, PlaceListFragment.newInstaceForShowingEvents(getLocation()))
          .commit();
    }
  }
}
