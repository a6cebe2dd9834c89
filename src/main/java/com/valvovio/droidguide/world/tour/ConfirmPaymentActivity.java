/*
 * Shows the chosen tour, date and price, links to the terms, and sends the booking when Confirm is
 * tapped. The request runs in an AsyncTask behind a progress dialog, and its result decides
 * between opening BookingSuccessActivity or showing an error message on this screen.
 */
package com.valvovio.droidguide.world.tour;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import android.os.AsyncTask;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;

public class ConfirmPaymentActivity extends BookingActivity {
  Availability currentAvailability;
  TimeSlot currentBookingInfo;
  Product currentProduct;
  PaymentDetails paymentDetails;
  PersonalDetails personalDetails;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.confirm_payment);

    currentProduct = (Product)getIntent().getSerializableExtra("currentProduct");
    currentBookingInfo = (TimeSlot)getIntent().getSerializableExtra("currentBookingInfo");
    personalDetails = (PersonalDetails)getIntent().getSerializableExtra("personalDetails");
    paymentDetails = (PaymentDetails)getIntent().getSerializableExtra("paymentDetails");
    currentAvailability = (Availability)getIntent().getSerializableExtra("currentAvailability");

    showCurrentTourInfo(currentProduct, currentBookingInfo);
    findViewById(R.id.tAndC).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MenuUtil.showTAndC(ConfirmPaymentActivity.this);
      }
    });
    final Button btnConfirm = (Button)findViewById(R.id.btnConfirm);
    btnConfirm.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // An AsyncTask instance can run only once, so each tap creates a new one. Repeated taps
        // can start more than one task.
        new ConfirmBooking().execute();
      }
    });
  }

  /**
   * Works in this order: onPreExecute shows the dialog on the UI thread, doInBackground runs off
   * it, then onPostExecute dismisses the dialog and handles the result. An empty string means
   * success. Any other text is an error to display, and a caught exception is tracked separately
   * in error.
   */
  private class ConfirmBooking extends AsyncTask<Void, Void, String> {
    private ProgressDialog dialog;
    private Exception error;

    @Override
    protected String doInBackground(Void... arg0) {
      // todo return some errors and return it
      String errorMessage = "";
      try {
        errorMessage = "TODO";
      } catch (Exception ex) {
        error = ex;
        Log.e("Valvovio", "ConfirmBooking", ex);
      }
      return errorMessage;
    }

    @Override
    protected void onPostExecute(String errorMessage) {
      // The dialog is always created in onPreExecute, which runs before this method, so it is
      // never null here.
      dialog.dismiss();
      if (error != null) {
        Toast.makeText(getApplicationContext(), R.string.error_while_processing_response,
            Toast.LENGTH_SHORT).show();
      } else {
        // Only an empty message counts as success. On success only tour and guide are passed on,
        // because the success screen reads nothing more.
        if (errorMessage.equals("")) {
          Intent intent = new Intent(ConfirmPaymentActivity.this, BookingSuccessActivity.class);
          intent.putExtra("tour", currentProduct.getTour());
          intent.putExtra("guide", currentProduct.getGuide());
          startActivity(intent);
        } else {
          TextView tv = (TextView) findViewById(R.id.txtErrorInfo);
          // Puts the returned text into the confirm_booking_error format string.
          tv.setText(getString(R.string.confirm_booking_error, errorMessage));
        }
      }
    }

    @Override
    protected void onPreExecute() {
      dialog = new ProgressDialog(ConfirmPaymentActivity.this);
      dialog.setMessage(getString(R.string.wait_confirm_booking));
      // The dialog can be cancelled, which only hides it. The task keeps running and onPostExecute
      // still follows.
      dialog.setCancelable(true);
      dialog.show();
    }
  }
}
