/*
 * Lists the product's booking questions, with a Next footer that checks every question has an
 * answer. If all are answered, it opens ConfirmPaymentActivity and passes on the same five booking
 * objects it received, plus tour and guide. If not, it shows a short required-fields toast and
 * stays on the screen.
 */
package com.valvovio.droidguide.world.tour;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.R;

import java.util.List;

public class BookingQuestionActivity extends BookingActivity {
  /**
   * These five objects are read from the incoming Intent and forwarded unchanged, so the earlier
   * screen must supply all of them.
   */
  Availability currentAvailability;
  TimeSlot currentBookingInfo;
  Product currentProduct;
  PaymentDetails paymentDetails;
  PersonalDetails personalDetails;

  /**
   * A null or empty answer counts as unanswered. An empty question list passes.
   */
  private boolean areAllQuestionsAnswered(List<BookingQuestion> questions) {
    for (BookingQuestion question : questions) {
      if (Strings.isNullOrEmpty(question.getAnswer())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.booking_questions);

    currentProduct = (Product)getIntent().getSerializableExtra("currentProduct");
    currentBookingInfo = (TimeSlot)getIntent().getSerializableExtra("currentBookingInfo");
    personalDetails = (PersonalDetails)getIntent().getSerializableExtra("personalDetails");
    paymentDetails = (PaymentDetails)getIntent().getSerializableExtra("paymentDetails");
    currentAvailability =
        (Availability)getIntent().getSerializableExtra("currentAvailability");

    final ListView listQuestions = (ListView)findViewById(R.id.listQuestions);
    // The adapter receives the product's own question list, so answers it stores are seen by the
    // check on that same list.
    final QuestionsAdapter adapter =
        new QuestionsAdapter(this, currentProduct.getBookingQuestions());

    final LayoutInflater inflater = LayoutInflater.from(this);
    View nextFooterView = inflater.inflate(R.layout.next, null);
    final Button nextFooterView1 = (Button)nextFooterView.findViewById(R.id.btnNext);
    nextFooterView1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // workaround to save values in controls with giving focus to it
        nextFooterView1.requestFocus();
        // The focus moves happen before the answer check so the check sees the latest typed
        // values.
        nextFooterView1.requestFocusFromTouch();
        if (areAllQuestionsAnswered(currentProduct.getBookingQuestions())) {
          Intent intent = new Intent(BookingQuestionActivity.this, ConfirmPaymentActivity.class);
          // The "tour" extra is read later by BookingActivity.onCreate as a String.
          intent.putExtra("tour", currentProduct.getTour());
          intent.putExtra("guide", currentProduct.getGuide());
          intent.putExtra("currentAvailability", currentAvailability);
          intent.putExtra("currentProduct", currentProduct);
          intent.putExtra("currentBookingInfo", currentBookingInfo);
          intent.putExtra("paymentDetails", paymentDetails);
          intent.putExtra("personalDetails", personalDetails);
          startActivity(intent);
        } else {
          Toast.makeText(getApplicationContext(), R.string.required_fields_message,
              Toast.LENGTH_SHORT).show();
        }
      }
    });

    // The footer is added before setAdapter, which older ListView versions require.
    listQuestions.addFooterView(nextFooterView);
    listQuestions.setAdapter(adapter);
  }

}
