/*
 * Reads the product, time slot and availability passed by the previous step, shows the tour
 * summary and fills the four fields with the values saved last time. When Next is pressed, every
 * field must be filled and the e-mail must match the platform's address pattern. Only then are the
 * trimmed values saved and the payment screen started.
 */
package com.valvovio.droidguide.world.tour;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valvovio.droidguide.world.R;

/**
 * Booking step between the time slot and the payment: the booker's name, e-mail and phone. The
 * values are kept in the "booking" preferences for the next booking and passed on as the
 * "personalDetails" extra with every other booking object.
 */
public class PersonalDetailsActivity extends BookingActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.personal_details);

    // currentProduct must be present, because its getTour() and getGuide() are called when Next is
    // pressed.
    final Product currentProduct = (Product) getIntent().getSerializableExtra("currentProduct");
    final TimeSlot currentBookingInfo =
        (TimeSlot) getIntent().getSerializableExtra("currentBookingInfo");
    final Availability currentAvailability =
        (Availability) getIntent().getSerializableExtra("currentAvailability");

    showCurrentTourInfo(currentProduct, currentBookingInfo);

    final EditText firstNameView = (EditText) findViewById(R.id.edtFirstName);
    final EditText lastNameView = (EditText) findViewById(R.id.edtLastName);
    final EditText emailView = (EditText) findViewById(R.id.edtEmail);
    final EditText mobileView = (EditText) findViewById(R.id.edtMobileNumber);

    final SharedPreferences prefs = getSharedPreferences();
    // The empty defaults leave the fields blank on a first booking. These keys must match the ones
    // written when Next succeeds.
    firstNameView.setText(prefs.getString("FirstName", ""));
    lastNameView.setText(prefs.getString("LastName", ""));
    emailView.setText(prefs.getString("Email", ""));
    mobileView.setText(prefs.getString("MobileNumber", ""));

    Button nextButton = (Button) findViewById(R.id.btnNext);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The && chain stops at the first field that fails, so checkFieldIsFilled is not called on
        // the fields after it.
        if (!(checkFieldIsFilled(firstNameView)
            && checkFieldIsFilled(lastNameView)
            && checkFieldIsFilled(emailView)
            && checkFieldIsFilled(mobileView))) {
          Toast.makeText(getApplicationContext(), R.string.required_fields_message,
              Toast.LENGTH_SHORT).show();
          return;
        }
        String email = emailView.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
          // Focus moves to the e-mail field so the user can correct it at once.
          emailView.requestFocus();
          Toast.makeText(getApplicationContext(), R.string.invalid_email_address,
              Toast.LENGTH_SHORT).show();
          return;
        }
        PersonalDetails personalDetails = new PersonalDetails(
            firstNameView.getText().toString().trim(), lastNameView.getText().toString().trim(),
            email, mobileView.getText().toString().trim());
        // The values are saved only after validation passes, so rejected input never replaces the
        // saved details. commit() writes them before the next screen opens.
        prefs.edit()
            .putString("FirstName", personalDetails.getFirstName())
            .putString("LastName", personalDetails.getLastName())
            .putString("Email", personalDetails.getEmail())
            .putString("MobileNumber", personalDetails.getMobileNumber())
            .commit();

        // The three incoming objects are passed on unchanged, with the tour and guide taken from
        // the product.
        Intent intent = new Intent(PersonalDetailsActivity.this, PaymentDetailsActivity.class);
        intent.putExtra("tour", currentProduct.getTour());
        intent.putExtra("guide", currentProduct.getGuide());
        intent.putExtra("currentAvailability", currentAvailability);
        intent.putExtra("currentProduct", currentProduct);
        intent.putExtra("currentBookingInfo", currentBookingInfo);
        intent.putExtra("personalDetails", personalDetails);
        startActivity(intent);
      }
    });
  }
}
