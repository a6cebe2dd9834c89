/*
 * Lists the offers for the current location in a PlaceListFragment placed in R.id.frame. While the
 * activity is resumed it is registered with OffersService, and each completed offer fetch swaps in
 * a fresh fragment. The listener is registered in onResume and removed in onPause, so the fragment
 * is only replaced while the screen is in front.
 */
package com.valvovio.droidguide.world.offer;

import android.os.Bundle;

import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.PlaceListFragment;
import com.valvovio.droidguide.world.location.LocationSnippet;

public class OfferListActivity extends GuideTrackedFragmentActivity implements OffersService.Listener {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.offer_list_activity);

    setLocation();
    LocationSnippet location = getLocation();
    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), location, getString(R.string.offers),
        locationStore);

    // On recreation the fragment manager restores the existing fragment, so adding it again would
    // put a second copy in the frame.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.frame,
          PlaceListFragment.newInstaceForShowingOffers(getLocation()))
          .commit();
    }
  }

  @Override
  public void onOffersFetched(OffersService offersService) {
    // Replaces the fragment rather than adding one, so the list is built again from the newly
    // stored offers.
    getSupportFragmentManager().beginTransaction().replace(R.id.frame,
        PlaceListFragment.newInstaceForShowingOffers(getLocation()))
        .commit();
  }

  @Override
  protected void onPause() {
    super.onPause();
    OffersService.get(this).removeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    OffersService.get(this).addListener(this);
  }
}
