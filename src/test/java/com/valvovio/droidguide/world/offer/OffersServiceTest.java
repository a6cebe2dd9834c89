/*
 * Tests OffersService storing offers parsed from a JSON array for Port_Amsel and turning a claim
 * into a coupon code. BUNDLE holds a single offer, o1. portAmsel installs the bundled guide and
 * returns Port_Amsel's slim location, which each update takes. The first test claims through the
 * service and checks that the code survives a refresh and a second claim. The second test changes
 * the id to o2 and claims by tapping the coupon in OfferActivity.
 */
package com.valvovio.droidguide.world.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OffersServiceTest {
  /**
   * One offer for Port_Amsel. Score, lat and lng are JSON strings rather than numbers, and
   * image_url is null.
   */
  private static final String BUNDLE = "[{\"id\":\"o1\",\"name\":\"Mole\",\"title\":\"Free coffee\","
      + "\"short_descr\":\"With any cake\",\"long_descr\":\"<b>Cake</b>\",\"image_url\":null,"
      + "\"score\":\"5\",\"location_id\":\"Port_Amsel\",\"poi_id\":\"poi_mole\","
      + "\"poitype\":\"cafe\",\"opening_hours\":\"9-17\",\"lat\":\"53.1\",\"lng\":\"4.2\"}]";

  /**
   * Installs the bundled guide on every call, so each test can use it on its own.
   */
  private static LocationSnippet portAmsel() throws Exception {
    LocationStoreInstaller.installBundledGuide();
    return LocationStore.getBundledStore().getSlimLocation("Port_Amsel");
  }

  @Test
  public void bundleOffersAreStoredAndAClaimGivesAStableCouponCode() throws Exception {
    OffersService service = OffersService.get(App.get());
    service.updateFromJson(new JSONArray(BUNDLE), portAmsel());
    assertEquals(1, service.numberOfOffers("Port_Amsel"));
    Offer offer = service.getOffer("o1");
    assertEquals("Free coffee", offer.getName());
    assertFalse(offer.isClaimed());

    service.markOfferClaimed(offer);
    String code = service.getOffer("o1").getCouponCode();
    // The coupon code is five characters, each an uppercase letter or a digit.
    assertTrue(code, code.matches("[0-9A-Z]{5}"));
    // A refresh of the offers keeps the claim, and claiming again gives the same code.
    service.updateFromJson(new JSONArray(BUNDLE), portAmsel());
    Offer again = service.getOffer("o1");
    assertTrue(again.isClaimed());
    service.markOfferClaimed(again);
    assertEquals(code, again.getCouponCode());
  }

  @Test
  public void tappingTheCouponClaimsTheOffer() throws Exception {
    // OffersService is a process-wide singleton whose database outlives a test, and the other test
    // claims o1; this one uses an offer nobody has claimed yet.
    OffersService.get(App.get())
        .updateFromJson(new JSONArray(BUNDLE.replace("\"o1\"", "\"o2\"")), portAmsel());
    OfferActivity activity = TestSupport.open(OfferActivity.class, "offer", "o2", "guide", "world",
        "location", "Port_Amsel");
    TextView code = (TextView) activity.findViewById(R.id.couponCode);
    // Before the claim, the coupon field shows the tap prompt; after the tap, it shows the code
    // that the service stored.
    assertEquals(activity.getString(R.string.tap_to_accept_coupon), code.getText().toString());

    activity.findViewById(R.id.couponContainer).performClick();
    String claimed = OffersService.get(App.get()).getOffer("o2").getCouponCode();
    assertEquals(claimed, code.getText().toString());
  }
}
