/*
 * Loads the tour named by the "tour" extra and passes it to setup. The tour comes from the open
 * location's store, or, when no store is open or the store is the world one, from a download
 * future whose result or failure also ends in setup. setup either closes the screen with a toast
 * or fills the screen and wires the buttons. The date and guests fields hold the user's choice.
 * The click listeners change them and the Next click reads them to build the quote URL.
 */
package com.valvovio.droidguide.world.tour;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.PlaceListView;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.location.FeatureDownloadService;

import java.util.Calendar;

import javax.annotation.Nullable;

/**
 * Quote request for a WithLocals tour (extras "tour" and optional "guide"): the user picks the
 * date and the group size, and the request goes to the vendor's page for the tour, which takes
 * them as the "date" and "guests" query parameters.
 */
public class WithLocalsRequestQuoteActivity extends GuideTrackedFragmentActivity {
  /**
   * The plus button stops here and the minus button stops at 1, so guests stays within 1..20,
   * starting from 2.
   */
  static final int MAX_GUESTS = 20;

  /**
   * Starts at the current moment. setup moves it one day ahead and hands this same Calendar to the
   * date box, and the Next click later passes it to buildQuoteUrl.
   */
  private final Calendar date = Calendar.getInstance();
  private int guests = 2;
  private Tour tour;

  /**
   * The vendor's tour page with the wished date (yyyy-MM-dd) and group size added.
   */
  static String buildQuoteUrl(Tour tour, Calendar date, int guests) {
    // The format reuses the single argument three times: a four-digit year, then a two-digit month
    // and day, so the ninth day of month 3 gives "-03-09". appendQueryParameter keeps any query
    // the website URL already has and encodes the values. With 4 guests the URL ends in
    // "guests=4".
    return Uri.parse(tour.getWebsiteUrl()).buildUpon()
        .appendQueryParameter("date", String.format("%1$tY-%1$tm-%1$td", date))
        .appendQueryParameter("guests", String.valueOf(guests))
        .build().toString();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.with_locals_request_quote);
    String tourId = getIntent().getStringExtra("tour");
    // A non-world store is read at once. Otherwise the tour is fetched and setup runs when the
    // future completes.
    if (locationStore != null && !locationStore.isWorld()) {
      setup(locationStore.getTour(tourId));
    } else {
      Futures.addCallback(FeatureDownloadService.get().tourFuture(tourId),
          new FutureCallback<Tour>() {
            @Override
            public void onSuccess(@Nullable Tour result) {
              setup(result);
            }

            // A failed download goes through the same path as a missing tour, which shows the
            // toast and closes the screen.
            @Override
            public void onFailure(Throwable t) {
              setup(null);
            }
          }, new HandlerThreadExecutor());
    }
  }

  private void setup(@Nullable Tour result) {
    tour = result;
    // A tour without a website URL is refused as well, because buildQuoteUrl has nothing to build
    // on.
    if (tour == null || Strings.isNullOrEmpty(tour.getWebsiteUrl())) {
      Toast.makeText(this, R.string.cannot_find_tour, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    ((TextView) findViewById(R.id.txtTourName)).setText(tour.getName());

    // Default to tomorrow; the date box keeps past dates out.
    date.add(Calendar.DAY_OF_YEAR, 1);
    // The date box is given the shifted Calendar, so tomorrow is what it shows first.
    PlaceListView.setupDateBox(this, findViewById(R.id.quoteDate), date, null);

    final TextView guestsView = (TextView) findViewById(R.id.tvCount);
    guestsView.setText(String.valueOf(guests));
    findViewById(R.id.btnInc).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // For example, at 20 a tap does nothing and the count shown stays 20.
        if (guests < MAX_GUESTS) {
          guests++;
          guestsView.setText(String.valueOf(guests));
        }
      }
    });
    findViewById(R.id.btnDec).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // At 1 a tap does nothing, so a request never goes out for zero guests.
        if (guests > 1) {
          guests--;
          guestsView.setText(String.valueOf(guests));
        }
      }
    });

    ((Button) findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // When this returns false the click is dropped and the user stays on the screen to try
        // again.
        if (!Network.checkInternetConnectivity(WithLocalsRequestQuoteActivity.this)) {
          return;
        }
        // The event carries the tour id and the group size chosen at the moment of the click.
        trackEvent("Book", "quote_request", tour.getId(), guests);
        UrlDispatcher.openUrlInternally(buildQuoteUrl(tour, date, guests),
            WithLocalsRequestQuoteActivity.this);
      }
    });
  }
}
