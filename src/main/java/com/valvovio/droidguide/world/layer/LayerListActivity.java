/*
 * Shows the layers of the current location by hosting a LayerListFragment, given the location id
 * and the "onlypremium" intent flag (false when absent) under the key "only_premium".
 */
package com.valvovio.droidguide.world.layer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.LocationSnippet;

/**
 * Shows a list of layers.
 */
public class LayerListActivity extends GuideTrackedFragmentActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.empty_container);
    setLocation();
    LocationSnippet location = getLocation();

    boolean onlyPremium = getIntent().getBooleanExtra("onlypremium", false);
    MenuUtil.prepareListNavigationMode(this, location, getString(R.string.layers));

    // The fragment is added only on first creation, since on recreation the fragment manager
    // restores the existing one and a second add would duplicate it.
    if (savedInstanceState == null) {
      LayerListFragment fragment = new LayerListFragment();
      Bundle args = new Bundle();
      args.putString("location", location.getId());
      args.putBoolean("only_premium", onlyPremium);
      fragment.setArguments(args);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(R.id.mainPanel, fragment);
      ft.commit();
    }
  }

}
