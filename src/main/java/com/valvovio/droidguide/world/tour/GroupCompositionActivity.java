/*
 * Lets the user review a tour's age bands and, when at least one adult-type band has a non-zero
 * count, runs LoadDates in the background before opening TimeSlotsActivity. onCreate copies the
 * non-null AgeBands of the Product passed in the Intent into ageBands, which both the list adapter
 * and LoadDates read. LoadDates builds a passengers JSON array of bandId/count pairs and a list of
 * extra Travelers, then turns an answer string into an Availability with ParseModels. The Product
 * and that Availability are handed on as Intent extras.
 */
package com.valvovio.droidguide.world.tour;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Strings;
import android.os.AsyncTask;
import com.valvovio.droidguide.world.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCompositionActivity extends BookingActivity {
  /**
   * The same list object is given to AgeBandAdapter, so onClick and LoadDates see the same AgeBand
   * instances as the list rows.
   */
  private List<AgeBand> ageBands;
  private Product       currentProduct;
  private String tourTime;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.group_composition);
    ageBands = new ArrayList<>();
    currentProduct = (Product)getIntent().getSerializableExtra("currentProduct");
    // Kept as a field so LoadDates can copy it into the Availability's time.
    tourTime = currentProduct.getGradeDepartureTime();
    for (int i = 0; i<currentProduct.getAgeBands().size(); i++) {
      AgeBand ageBand = currentProduct.getAgeBands().get(i);
      // Null entries in the product's band list are dropped, so adapter positions can differ from
      // the product's own indexes.
      if (ageBand!=null) {
        ageBands.add(ageBand);
      }
    }
    AgeBandAdapter adapter = new AgeBandAdapter(this, ageBands);
    ListView listView = (ListView)findViewById(R.id.listAgeBands);
    View footerView = LayoutInflater.from(this).inflate(R.layout.next, null);
    ((Button)footerView.findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only bands flagged treatAsAdult count, so a selection made up only of non-adult bands is
        // refused with the nobody_selected toast.
        int groupSize = 0;
        for (AgeBand b : ageBands) {
          if(b.isTreatAsAdult()){
            groupSize+=b.getCount();
          }
        }
        if(groupSize==0){
          Toast.makeText(getApplicationContext(), R.string.nobody_selected, Toast.LENGTH_SHORT).show();
        }else{
          // The tour code reaches doInBackground as urls[0].
          new LoadDates().execute(currentProduct.getTourCode());
        }
      }
    });
    // Older Android versions throw if a footer is added after setAdapter, so this order is kept.
    listView.addFooterView(footerView);
    listView.setAdapter(adapter);
  }

  /** Async task that collects the group's travelers and parses the tour availability */
  private class LoadDates extends AsyncTask<String, Void, Availability> {
    private ProgressDialog dialog;
    /**
     * Stays null on success; onPostExecute takes any non-null value as failure and shows an error
     * toast instead of moving on.
     */
    private Exception           error;
    private List<Traveler>      extraTravelers;

    @Override
    protected Availability doInBackground(String... urls) {
      try {
        String bookingRequest = urls[0];
        String currencyCode = currentProduct.getServiceCurrency();
        JSONArray passengers = new JSONArray();
        extraTravelers = new ArrayList<Traveler>();
        for (AgeBand ageBand : ageBands) {
          JSONObject passengerGroup = new JSONObject();
          passengerGroup.put("bandId", ageBand.getBandId());
          passengerGroup.put("count", ageBand.getCount());
          passengers.put(passengerGroup);
          // If several bands are adult-type, the last one in list order becomes the product's
          // adult group id.
          if(ageBand.isTreatAsAdult()){
            currentProduct.setAdultGroupId(ageBand.getBandId());
          }else if (ageBand.getCount()>0) {
            extraTravelers.add(ageBand.createNewTraveler());
          }
          // Each band with count n adds n-1 more Travelers here, so a non-adult band yields n in
          // total and an adult band yields n-1; for example, 2 adults and 1 child give 2 extra
          // travelers.
          for (int id = 1; id<ageBand.getCount(); id++) {
            extraTravelers.add(ageBand.createNewTraveler());
          }
        }
        Calendar current = Calendar.getInstance();
        String serverAnswer = null;
        if (Strings.isNullOrEmpty(serverAnswer)) {
          error = new Exception("serverAnswer == null");
          Log.e("Valvovio", "serverAnswer == null");
        } else {
          // The extra travelers are attached to the returned Availability.
          return ParseModels.parseAvailabilityModel(serverAnswer, tourTime, extraTravelers);
        }
      } catch (JSONException e) {
        Log.e("Valvovio", "Failed to parse JSON", e);
        error = e;
      } catch (ParseException e) {
        Log.e("Valvovio", "Failed to parse date", e);
        error = e;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Availability availability) {
      // The dialog shown in onPreExecute is closed on every path, success or error.
      dialog.dismiss();
      if (error!=null) {
        Toast.makeText(getApplicationContext(), R.string.error_while_processing_response, Toast.LENGTH_SHORT).show();
      } else {
        Intent groupCompositionActivityIntent = new Intent(GroupCompositionActivity.this, TimeSlotsActivity.class);
        groupCompositionActivityIntent.putExtra("tour", currentProduct.getTour());
        groupCompositionActivityIntent.putExtra("guide", currentProduct.getGuide());
        groupCompositionActivityIntent.putExtra("currentProduct", currentProduct);
        groupCompositionActivityIntent.putExtra("currentAvailability", availability);
        // An empty date list gets a toast and no navigation.
        if(availability.getAvailability().isEmpty()){
          Toast.makeText(getApplicationContext(), R.string.no_dates_available, Toast.LENGTH_SHORT).show();
        }else{
          startActivity(groupCompositionActivityIntent);
        }
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = new ProgressDialog(GroupCompositionActivity.this);
      dialog.setMessage(getString(R.string.loading_please_wait));
      // Cancelable only lets the user dismiss the dialog; nothing here listens for that or stops
      // the task.
      dialog.setCancelable(true);
      dialog.show();
    }
  }
}
