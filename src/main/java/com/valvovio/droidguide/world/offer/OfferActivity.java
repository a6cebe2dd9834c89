/*
 * Shows one offer, looked up by the id in the "offer" intent extra, with its title, icon, short
 * description, HTML-escaped long description, picture and a coupon area. Tapping the coupon area
 * claims the offer: it records a tracking event, stores the claim through OffersService and
 * redraws the coupon text. When the offer's linked POI is found in the LocationStore, its
 * direction, phone and URL properties are listed and tapping them opens the POI; otherwise that
 * block is hidden. The ClickTracker is notified when the POI is opened and when the offer is
 * claimed. The options menu adds a map item for the offer.
 */
package com.valvovio.droidguide.world.offer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.view.Menu;
import android.view.MenuItem;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.ClickTracker;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.InternalWebView;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.Property;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.map.MapActivity;

import java.util.List;

public class OfferActivity extends GuideTrackedFragmentActivity {
  /**
   * Passed to the ClickTracker constructor along with the offer.
   */
  private static double OFFER_LONG_CLICK_SECONDS = 8;

  Offer offer;
  private ClickTracker clickTracker;

  /**
   * Picks one of two states from offer.isClaimed(); it runs once at the end of onCreate and again
   * after each claim so the screen shows the new code.
   */
  private void drawCoupon() {
    TextView couponInstructions = (TextView) findViewById(R.id.couponInstructions);
    TextView couponCode = (TextView) findViewById(R.id.couponCode);

    if (offer.isClaimed()) {
      couponInstructions.setText(R.string.coupon_code_instructions_redeem);
      couponCode.setText(offer.getCouponCode());
    } else {
      couponInstructions.setText(R.string.coupon_code_instructions_claim);
      couponCode.setText(R.string.tap_to_accept_coupon);
    }
  }

  final void openOfferPoi(final Poi poi) {
    UrlDispatcher.dispatch(this, poi);
    clickTracker.onLongClick();
  }

  /**
   * markOfferClaimed sets the code on this same Offer object before writing it, so the drawCoupon
   * call that follows already sees the offer as claimed. A second tap writes the same code again,
   * because the seed is unchanged.
   */
  final void saveOffer() {
    trackEvent("Offers", "ClaimOffer", offer.getId());
    OffersService.get(this).markOfferClaimed(offer);
    drawCoupon();
    clickTracker.onLongClick();
    clickTracker.onClaim();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.offer);
    // Requires extras carrying an "offer" id that exists in the offer database, because the
    // looked-up offer is used without a null check.
    String offerId = getIntent().getExtras().getString("offer");
    offer = OffersService.get(this).getOffer(offerId);
    // Created before any click listener is attached, because both click paths call into it.
    clickTracker = new ClickTracker(this, offer, OFFER_LONG_CLICK_SECONDS);

    // Sets the location from the offer's loc_id; the later getLocation call depends on this.
    this.setLocation(offer.getParentId());

    TextView titleView = (TextView) findViewById(R.id.title);
    titleView.setText(offer.getTitle());

    ImageView legendIcon = (ImageView) findViewById(R.id.icon);
    legendIcon.setImageResource(offer.getIcon(locationStore));

    TextView descriptionView = (TextView) findViewById(R.id.description);
    descriptionView.setText(offer.getShortDescription());

    InternalWebView longDescriptionView = (InternalWebView) findViewById(R.id.longDescription);
    longDescriptionView.loadHtml(offer.getDescriptionHTML());

    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), getLocation(), offer.getName(),
        locationStore);

    View claimOffer = findViewById(R.id.couponContainer);
    claimOffer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveOffer();
      }
    });

    // A POI id with no matching POI yields null, which hides the POI container instead of listing
    // fields.
    final Poi poi = LocationStore.getStore(this).getPoi(offer.getPoiId());
    if (poi != null) {
      LinearLayout container = (LinearLayout) findViewById(R.id.fields);
      final List<Property> toShow = locationStore.getPropertiesForPlace(poi);
      List<Property> propertiesToShow = Lists.newArrayList();
      for (Property property : toShow) {
        // Keeps only properties for directions, phone numbers or URLs that are shown.
        if (property.isDirection() || property.isPhone() || property.showingUrl()) {
          propertiesToShow.add(property);
        }
      }
      PlaceActivity.addFieldsToLayout(container, propertiesToShow, offer, this, false);

      View openPoi = findViewById(R.id.poiContainer);
      openPoi.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openOfferPoi(poi);
        }
      });
    } else {
      findViewById(R.id.poiContainer).setVisibility(View.GONE);
    }

    // Drawn after the rest of the layout is filled, using the claim state loaded with the offer.
    drawCoupon();

    ImageView pictureView = (ImageView) findViewById(R.id.imageview);
    ImageDownloadService.get().loadImage(offer.getPictureUrl(), pictureView, ImageView.ScaleType.CENTER_CROP);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Shows no menu while the activity is finishing.
    if (isFinishing()) {
      return false;
    }
    MenuUtil.addDefaultMenuItems(this, menu);
    final OfferActivity activity = this;
    menu.add(R.string.menu_map)
        .setIcon(R.drawable.menu_map_icon)
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Opens the map centred on this offer, passing the "poi" type with the offer id.
            Intent intent = MapActivity.getMapIntent(activity, "poi", offer.getId(), null);
            startActivity(intent);
            return true;
          }
        })
        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }
}
