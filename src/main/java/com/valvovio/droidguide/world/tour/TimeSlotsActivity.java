/*
 * Lists bookable dates for a product and starts the personal-details step for the chosen one.
 * onCreate turns the passed availability into at most six TimeSlots shown through a
 * DateTimeAdapter. A footer button opens a date picker, and the chosen date runs LoadDates in the
 * background. That task refills the shared timeSlots list, sets showingAllSlots and notifies the
 * adapter. bookingDate and currentProduct are shared by the UI callbacks and the task.
 */
package com.valvovio.droidguide.world.tour;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Strings;
import android.os.AsyncTask;
import com.valvovio.droidguide.world.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlotsActivity extends BookingActivity {

  private DateTimeAdapter dateTimeAdapter;
  /**
   * Shared with dateTimeAdapter, so it is only cleared and refilled, never reassigned.
   */
  private List<TimeSlot> timeSlots;


  private Product currentProduct;
  private Availability currentAvailability;
  /**
   * Seeds the date picker; it starts as today.
   */
  private Calendar bookingDate;
  /**
   * Set once LoadDates has refilled the list; onDateSet then skips reloads for the month already
   * shown.
   */
  private boolean showingAllSlots = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.time_slots);

    bookingDate = new GregorianCalendar();

    currentProduct = (Product) getIntent().getSerializableExtra("currentProduct");
    currentAvailability = (Availability) getIntent().getSerializableExtra("currentAvailability");

    timeSlots = new ArrayList<TimeSlot>();
    // All slots share the availability's single time string.
    String timeSlot = currentAvailability.getTime();
    List<AvailableDate> availableDates = currentAvailability.getAvailability();

    for (AvailableDate availableDate : availableDates) {
      timeSlots.add(new TimeSlot(availableDate, timeSlot));

      // The check comes after the add, so the list stops at six entries: the sixth add makes the
      // size 6, which exceeds 5.
      if (timeSlots.size() > 5) break;
    }

    dateTimeAdapter = new DateTimeAdapter(this, timeSlots);

    dateTimeAdapter.setBookListener(new DateTimeAdapter.BookListener() {

      @Override
      public void makeBook(int position) {

        // Takes the slot from the adapter by position, so the tapped row's slot is the one sent
        // on.
        TimeSlot timeSlot = (TimeSlot) dateTimeAdapter.getItem(position);

        Intent personalDetailsIntent = new Intent(TimeSlotsActivity.this, PersonalDetailsActivity.class);

        List<Traveler> travelers = currentAvailability.getTravelers();

        if (!travelers.isEmpty()) {
          for (Traveler traveler : travelers) {
            traveler.setFirstName("FirstName");
            traveler.setLastName("lastName");
          }
        }

        // The grade code comes from the availability entry at the same position and is written
        // into currentProduct before that is sent on.
        String code = currentAvailability.getAvailability().get(position).getGradeCode();

        currentProduct.setGradeCode(code);

        personalDetailsIntent.putExtra("tour", currentProduct.getTour());
        personalDetailsIntent.putExtra("guide", currentProduct.getGuide());
        personalDetailsIntent.putExtra("currentBookingInfo", timeSlot);
        personalDetailsIntent.putExtra("currentProduct", currentProduct);
        personalDetailsIntent.putExtra("currentAvailability", currentAvailability);

        startActivity(personalDetailsIntent);
      }
    });

    ListView lv = (ListView) findViewById(R.id.listDateTime);
    View footerView = getLayoutInflater().inflate(R.layout.booking_dates_footer, null);
    Button bookingDates = (Button) footerView.findViewById(R.id.btnBookingDates);
    final DatePickerDialog.OnDateSetListener listener =
        new DatePickerDialog.OnDateSetListener() {

          @Override
          public void onDateSet(DatePicker view, int year,
                                int monthOfYear, int dayOfMonth) {
            Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            Calendar toDay = Calendar.getInstance();
            // Truncates to the start of the current month, so any day this month passes and only
            // earlier months are ignored; picking the 3rd when today is the 20th still loads.
            toDay = DateUtils.truncate(toDay, Calendar.MONTH);
            if (calendar.before(toDay)) {
              return;
            }
            // truncatedEquals at MONTH compares year and month, so another pick in the month
            // already loaded does nothing.
            if (showingAllSlots && DateUtils.truncatedEquals(calendar, bookingDate, Calendar.MONTH)) {
              return;
            }
            new LoadDates().execute(calendar);
          }
        };

    bookingDates.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The picker opens on bookingDate, which starts as today and later follows the last loaded
        // pick.
        DatePickerDialog dpDialog = new DatePickerDialog(TimeSlotsActivity.this,
            listener, bookingDate.get(Calendar.YEAR), bookingDate.get(Calendar.MONTH), bookingDate.get(Calendar.DAY_OF_MONTH));

        dpDialog.show();
      }

    });

    lv.addFooterView(footerView);
    lv.setAdapter(dateTimeAdapter);

  }

  /**
   * Background load for a picked day. Failures are kept in error instead of being shown, because
   * only onPostExecute runs on the UI thread.
   */
  private class LoadDates extends AsyncTask<Calendar, Void, Availability> {
    private ProgressDialog dialog;
    private Exception error;

    @Override
    protected Availability doInBackground(Calendar... params) {
      Availability serviceAvailability = null;
      try {
        String tourCode = currentProduct.getTourCode();
        String currency = currentProduct.getServiceCurrency();

        // Builds one JSON object per age band, holding its band id and traveller count.
        JSONArray pricings = new JSONArray();
        final List<AgeBand> ageBands = currentProduct.getAgeBands();
        for (AgeBand ageBand : ageBands) {
          JSONObject jsonAgeBands = new JSONObject();
          jsonAgeBands.put("bandId", ageBand.getBandId());
          jsonAgeBands.put("count", ageBand.getCount());
          pricings.put(jsonAgeBands);
        }
        String startDate = null;
        if (!Strings.isNullOrEmpty(startDate)) {
          serviceAvailability = ParseModels.parseAvailabilityModel(null,
              currentProduct.getGradeDepartureTime(), currentAvailability.getTravelers());
          // bookingDate moves to the picked day only when availability has been parsed.
          bookingDate = params[0];
        }
      } catch (JSONException e) {
        Log.e("Valvovio", "Failed to parse JSON", e);
        error = e;
      } catch (ParseException e) {
        Log.e("Valvovio", "Failed to parse date", e);
        error = e;
      }
      return serviceAvailability;
    }

    @Override
    protected void onPostExecute(Availability availabilityServiceAvailability) {
      dialog.dismiss();
      if (error != null) {
        Toast.makeText(getApplicationContext(), R.string.error_while_processing_response, Toast.LENGTH_SHORT).show();
      } else {
        if (availabilityServiceAvailability == null
            || availabilityServiceAvailability.getAvailability().isEmpty()) {
          Toast.makeText(getApplicationContext(), R.string.no_dates_available, Toast.LENGTH_SHORT).show();
        } else {
          timeSlots.clear();
          String timeSlot = availabilityServiceAvailability.getTime();
          List<AvailableDate> availableDates = availabilityServiceAvailability.getAvailability();
          // Unlike onCreate, this loop applies no six-slot limit.
          for (AvailableDate availableDate : availableDates) {
            timeSlots.add(new TimeSlot(availableDate, timeSlot));
          }
          showingAllSlots = true;
          dateTimeAdapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = new ProgressDialog(TimeSlotsActivity.this);
      dialog.setMessage(getString(R.string.loading_please_wait));
      dialog.setCancelable(true);
      dialog.show();
    }
  }
}
