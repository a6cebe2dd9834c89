/*
 * Hosts the city walk list for the current location. It sets up the layout and list navigation,
 * then adds a CityWalkListFragment that gets the location id as an argument. It adds the fragment
 * only when there is no saved state, because on recreation the fragment manager restores the one
 * already added, and adding again would stack a duplicate.
 */
package com.valvovio.droidguide.world.citywalks;

import android.os.Bundle;

import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.LocationSnippet;

public class CityWalkListActivity extends GuideTrackedFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_container);
        setLocation();
        LocationSnippet location = getLocation();
        MenuUtil.prepareListNavigationMode(this, location, getString(R.string.city_walks));
        
        if (savedInstanceState == null) {
            CityWalkListFragment fragment = new CityWalkListFragment();
            Bundle args = new Bundle();
        	args.putString(CityWalkListFragment.LOCATION_PARAM_NAME, location.getId());
	        fragment.setArguments(args);
	
	        getSupportFragmentManager().beginTransaction().add(R.id.mainPanel, fragment).commit();
        }
    }    
}
