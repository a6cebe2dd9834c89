package com.valvovio.droidguide.world.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TestSupport;
import com.viator.api.ViatorApi;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Walks the tour booking screens against the booking API stand-in: group, dates, contact,
 * card, questions and confirmation, which the stand-in answers as not paid.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingScreensTest {
  @Rule public final TestGuide guide = new TestGuide();

  private static <T extends Activity> T start(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** The next screen the activity started, as an intent for its class, or null. */
  private static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return shadowOf(from).peekNextStartedActivity() != null;
      }
    });
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return start(type, intent);
  }

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  @Test
  public void walksFromTheGroupToAnUnpaidBooking() throws Exception {
    Product product = ViatorService.getProduct("100A", "EUR");
    product.setTour("TR__100A");
    product.setGuide(TestGuide.GUIDE);
    product.setServiceCurrency("EUR");
    Intent intent = new Intent().putExtra("guide", TestGuide.GUIDE).putExtra("tour", "TR__100A")
        .putExtra("currentProduct", product);

    // Two adults; the dates are loaded for them.
    GroupCompositionActivity group = start(GroupCompositionActivity.class, intent);
    ListView bands = (ListView) group.findViewById(R.id.listAgeBands);
    bands.layout(0, 0, 480, 2000);
    bands.getChildAt(0).findViewById(R.id.btnInc).performClick();
    bands.getChildAt(0).findViewById(R.id.btnInc).performClick();
    group.findViewById(R.id.btnNext).performClick();
    TimeSlotsActivity slots = next(group, TimeSlotsActivity.class);

    ListView dates = (ListView) slots.findViewById(R.id.listDateTime);
    dates.layout(0, 0, 480, 2000);
    assertEquals("EUR 60.00",
        ((TextView) dates.getChildAt(0).findViewById(R.id.txtPrice)).getText().toString());
    dates.getChildAt(0).findViewById(R.id.btnBook).performClick();
    PersonalDetailsActivity contact = next(slots, PersonalDetailsActivity.class);

    type(contact, R.id.edtFirstName, "Ann");
    type(contact, R.id.edtLastName, "Lee");
    type(contact, R.id.edtEmail, "ann@example.org");
    type(contact, R.id.edtMobileNumber, "+31 6 1234 5678");
    contact.findViewById(R.id.btnNext).performClick();
    PaymentDetailsActivity payment = next(contact, PaymentDetailsActivity.class);

    type(payment, R.id.edtNumber, "4111111111111111");
    type(payment, R.id.edtCvc, "123");
    ((TextView) payment.findViewById(R.id.edtValidUntil)).setText("12/2030");
    type(payment, R.id.edtAddress, "Quay 1");
    type(payment, R.id.edtCity, "Port Amsel");
    type(payment, R.id.edtZip, "1011");
    payment.findViewById(R.id.btnNext).performClick();
    BookingQuestionActivity questions = next(payment, BookingQuestionActivity.class);

    // A missing answer keeps the user on the questions.
    ListView list = (ListView) questions.findViewById(R.id.listQuestions);
    list.layout(0, 0, 480, 2000);
    questions.findViewById(R.id.btnNext).performClick();
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(questions).getNextStartedActivity());

    ((EditText) list.getChildAt(0).findViewById(R.id.questionAnswer)).setText("Harbour Hotel");
    questions.findViewById(R.id.btnNext).performClick();
    final ConfirmPaymentActivity confirm = next(questions, ConfirmPaymentActivity.class);

    confirm.findViewById(R.id.btnConfirm).performClick();
    final TextView error = (TextView) confirm.findViewById(R.id.txtErrorInfo);
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return error.getText().length() > 0;
      }
    });
    assertTrue(error.getText().toString().contains(ViatorApi.NOT_PAID));
    assertNull(shadowOf(confirm).getNextStartedActivity());
  }
}
