/*
 * Final booking screen. It logs a "BookingFinal" tracking event for the tour and offers a button
 * that returns to TourActivity with the same guide, tour and location.
 */
package com.valvovio.droidguide.world.tour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.R;

public class BookingSuccessActivity extends BookingActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.booking_success);

    // The "tour" extra is read as a Serializable and cast to String, which is the same value that
    // BookingActivity.onCreate reads with getStringExtra.
    trackEvent("Book", "BookingFinal",
        (String)getIntent().getSerializableExtra("tour"), 0);

    final Button btnExit = (Button) findViewById(R.id.btnBack);
    btnExit.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(BookingSuccessActivity.this, TourActivity.class);
        intent.putExtra("guide", (String)getIntent().getSerializableExtra("guide"));
        intent.putExtra("tour", (String)getIntent().getSerializableExtra("tour"));
        intent.putExtra("location",
            GuideTrackedFragmentActivity.getLocationFromIntent(BookingSuccessActivity.this));
        // CLEAR_TOP brings back an existing TourActivity and closes the booking screens stacked
        // above it, so Back does not lead into the finished booking.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    });
  }
}
