/*
 * Screen that shows one tour, whose id arrives in the "tour" intent extra. onCreate fetches the
 * tour over the network when there is no location store or the store is the world store; otherwise
 * it reads the tour from the store. Either path then calls setup, which fills the header,
 * properties and book button, logs a view event and starts loadTour. loadTour loads the top image
 * and the article asynchronously. The Speaker exists only after an article has loaded, so every
 * lifecycle and menu hook checks it for null.
 */
package com.valvovio.droidguide.world.tour;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.InternalWebView;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.Property;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.WebViewActivity;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.Article;
import com.valvovio.droidguide.world.location.FeatureDownloadService;
import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.speak.Speaker;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class TourActivity extends GuideTrackedFragmentActivity {
  private LinearLayout propertiesContainer;

  private Speaker speaker;
  private Tour tour;
  private String tourId;

  /**
   * Shows a toast and closes the screen when the tour could not be found. This also covers a
   * network fetch that succeeded with a null result.
   */
  private boolean checkTourExistsAndFinishIfNot() {
    if (tour != null) {
      return true;
    }
    Toast.makeText(this, R.string.cannot_find_tour, Toast.LENGTH_SHORT).show();
    finish();
    return false;
  }

  /**
   * Both the image load and the article future complete later. The article callback always ends in
   * loadTourDescription, which receives null on failure.
   */
  private void loadTour(final Tour tour) {
    ImageView placeTypeIcon = (ImageView) findViewById(R.id.starIcon);
    TextView name = (TextView) findViewById(R.id.placeName);
    ImageView topImage = (ImageView) findViewById(R.id.tourImage);

    name.setText(tour.getName());
    placeTypeIcon.setImageResource(R.drawable.ic_act_tours);

    ImageLoader imageLoader = new ImageLoader().setupForTopImageDisplay();
    ImageDownloadService.get().loadImage(tourId, new ImageLoader.BitmapLoadOperation() {
      @Override
      public Bitmap getBitmap() {
        // locationStore can be null on the network path; returning null here presumably leaves the
        // download service to use the picture URL instead.
        if (locationStore == null) {
          return null;
        }
        return ImageUtils.loadImageAndLogErrors(locationStore, tourId,
            ImageUtils.getMinDisplaySize());
      }
    }, tour.getPictureUrl(), topImage, topImage.getScaleType(),
        imageLoader);

    Futures.addCallback(Article.futureOf(tour, locationStore),
        new FutureCallback<Article>() {
          @Override
          public void onFailure(Throwable t) {
            Log.e("Valvovio", "Failed to load article for tour", t);
            loadTourDescription(null);
          }

          @Override
          public void onSuccess(Article a) {
            loadTourDescription(a);
          }
        },
        new HandlerThreadExecutor());
  }

  /**
   * A null article leaves the content view empty and creates no Speaker, so text to speech and its
   * menu items stay unavailable. The base URL inside android_asset lets relative references in the
   * HTML resolve against the app's assets.
   */
  private void loadTourDescription(Article article) {
    if (article != null) {
      // Load description.
      String articleHtml = article.getDescriptionHtml();
      InternalWebView tourContent = (InternalWebView) findViewById(R.id.tourContent);
      tourContent.loadDataWithBaseURL("file:///android_asset/" + tourId + ".html",
          WebViewActivity.prepareContent(articleHtml), "text/html", "UTF-8", "");

      speaker = new Speaker(tour.getName(), articleHtml, this);
      // Started at once because the article can arrive after the activity's own onResume has
      // already run.
      speaker.onResume(this);
    }
  }

  private void setup() {
    if (!checkTourExistsAndFinishIfNot()) {
      Log.w("Valvovio", "Tour missing: " + tourId);
      return;
    }

    // The location comes from the "location" extra if present, and otherwise from the tour's
    // parent id. setLocation is skipped when both are empty.
    String intentLocationId = getIntent().getStringExtra("location");
    if (Strings.isNullOrEmpty(intentLocationId)) {
      intentLocationId = tour.getParentId();
    }
    if (!Strings.isNullOrEmpty(intentLocationId)) {
      setLocation(intentLocationId);
    }

    MenuUtil.prepareListNavigationMode(this, getLocation(), tour.getName());

    propertiesContainer = (LinearLayout) findViewById(R.id.tour_properties);
    setupProperties();

    Button bookButton = (Button) findViewById(R.id.bookButton);
    if (tour.isWithLocals()) {
      bookButton.setText(R.string.request_a_booking);
    }

    // With no connectivity the click does nothing and records no event. WithLocals tours open the
    // quote-request screen, GYG tours go through UrlDispatcher.openUrl, and all others go through
    // openUrlInternally. The booking user event is recorded after dispatch in every case.
    bookButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!Network.checkInternetConnectivity(TourActivity.this)) {
          return;
        }
        tour.getTransactionType().trackEvent(tour);
        trackEvent("Book", "book", tourId, 0);
        if (tour.isWithLocals()) {
          Intent intent = new Intent(TourActivity.this, WithLocalsRequestQuoteActivity.class);
          if (locationStore != null) {
            intent.putExtra("guide", locationStore.getGuideId());
          }
          intent.putExtra("tour", tourId);
          startActivity(intent);
        } else {
          String url = tour.getWebsiteUrl();
          if (tour.isGetYourGuide()) {
            UrlDispatcher.openUrl(url, TourActivity.this);
          } else {
            UrlDispatcher.openUrlInternally(url, TourActivity.this);
          }
        }
        tour.createBookUserEvent();
      }
    });

    loadTour(tour);

    JSONObject eventParameters = new JSONObject();
    try {
      eventParameters.put("poi_id", tour.getId());
      eventParameters.put("vendor", tour.rawVendor());
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    UserEvent
        .addUserEvent("tour", "view", TourActivity.this, eventParameters);
  }

  /**
   * Needs a location store, so tours fetched over the network with no store show neither
   * properties nor price.
   */
  private void setupProperties() {
    if (locationStore != null) {
      List<Property> propertyList = locationStore.getPropertiesForPlace(tour);
      PlaceActivity
          .addFieldsToLayout(propertiesContainer, propertyList, tour, this, false);
      PlaceActivity
          .addPriceToLayout(propertiesContainer, R.string.price_from, tour.getPrice(), null, this);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (speaker != null) {
      speaker.onActivityResult(requestCode, resultCode, this, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tour);
    tourId = getIntent().getStringExtra("tour");

    if (locationStore == null || locationStore.isWorld()) {
      if (!Network.checkInternetConnectivity(this)) {
        finish();
        return;
      }
      Futures.addCallback(FeatureDownloadService.get().tourFuture(tourId),
          new FutureCallback<Tour>() {
            @Override
            public void onFailure(Throwable t) {
              finish();
            }

            @Override
            public void onSuccess(@Nullable Tour result) {
              tour = result;
              setup();
            }
          },
          new HandlerThreadExecutor());
    } else {
      tour = locationStore.getTour(tourId);
      setup();
    }
  }

  /**
   * The tour can still be null while the network fetch is pending, and the speaker stays null
   * until an article loads, so those menu items appear only once their data exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (isFinishing()) {
      return false;
    }
    MenuUtil.addDefaultMenuItems(this, menu);
    if (tour != null) {
      MenuUtil.addBookmarkMenuItem(new Bookmark(tour), this, menu);
    }
    if (speaker != null) {
      speaker.addMenuItemsToOptionsMenu(menu);
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (speaker != null) {
      speaker.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (speaker != null) {
      speaker.onResume(this);
    }
  }
}
