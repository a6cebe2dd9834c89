/*
 * Robolectric test that ties together cached challenges, the simulated device location and the
 * location screen. It loads a two-item challenge list, places a GPS location on Port Amsel, opens
 * that location's screen and checks the challenge screen it starts. The screen is built only after
 * the list and the location are in place.
 */
package com.valvovio.droidguide.world.challenge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A location screen opens the challenge of its location when the user is there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class LocationChallengeTest {
  @Test
  public void theLocationScreenOpensItsChallengeWhenTheUserIsThere() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    // The cached list (fresh, so no refresh is fetched): a world ad, then Port Amsel's challenge.
    String json = "[{\"Published\":\"true\",\"Title\":\"Visit the world\",\"Image\":\"\","
        + "\"Type\":\"world_guide_ad\",\"Start_Date\":\"01/01/2000\",\"End_Date\":\"12/31/2099\"},"
        + "{\"Published\":\"true\",\"Title\":\"Climb the lighthouse\",\"Image\":\"\","
        + "\"Location\":\"Port_Amsel\",\"Type\":\"location\",\"Start_Date\":\"01/01/2000\","
        + "\"End_Date\":\"12/31/2099\"}]";
    Files.asCharSink(ChallengeService.get(App.get()).getChallengesCacheFile(), Charsets.UTF_8)
        .write(json);
    ChallengeService.get(App.get()).maybePrepareChallenges();

    // The user stands in Port Amsel.
    Location here = new Location(LocationManager.GPS_PROVIDER);
    // The simulated location copies the bundled store's coordinates for Port_Amsel, so the user
    // stands at distance zero from it.
    Location portAmsel = LocationStore.getBundledStore().getSlimLocation("Port_Amsel").getLocation();
    here.setLatitude(portAmsel.getLatitude());
    here.setLongitude(portAmsel.getLongitude());
    // Stamping the location with the current time makes it a recent reading rather than one dated
    // at the epoch.
    here.setTime(System.currentTimeMillis());
    LocationManager locationManager =
        (LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE);
    // The GPS provider is enabled before the location is simulated, so the reading arrives through
    // an enabled provider.
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(locationManager).simulateLocation(here);

    LocationActivity screen =
        TestSupport.open(LocationActivity.class, "guide", "world", "location", "Port_Amsel");
    // Takes the first intent the location screen started, which the test expects to be the
    // challenge screen's.
    Intent opened = shadowOf(screen).getNextStartedActivity();
    assertEquals(ChallengeActivity.class.getName(), opened.getComponent().getClassName());
    // The index is 1 because the world ad holds index 0. The extra counts positions in the whole
    // cached list, not only among location challenges.
    assertEquals(1, opened.getIntExtra("challenge", -1));
    assertEquals("Climb the lighthouse",
        ChallengeService.get(App.get()).getChallenge(opened.getIntExtra("challenge", -1))
            .getTitle());
  }
}
