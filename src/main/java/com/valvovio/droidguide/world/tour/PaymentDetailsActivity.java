/*
 * Collects card and billing details for a booking and pre-fills them from shared preferences and
 * from the personal details passed in the intent. The country and state spinners are fed from
 * "code|name" asset files. Countries load once in onCreate. Each country selection reloads the
 * state list in place, so the adapter that wraps it shows the new states. A month/year dialog
 * fills the expiry field. On Next the required fields are checked in order; if all pass, the
 * details are bundled, most are saved back to preferences, and the booking extras go on to the
 * questions or the confirmation screen.
 */
package com.valvovio.droidguide.world.tour;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.world.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PaymentDetailsActivity extends BookingActivity {

  Spinner cctypesView;
  Spinner countryView;
  Spinner stateView;
  /**
   * Holds the expiry as "MM/YYYY" text, set from preferences or by the month/year dialog.
   */
  TextView validUntilView;

  /**
   * Backs the state spinner's adapter; it is cleared and refilled in place on every country change
   * and never replaced, so the adapter keeps seeing it.
   */
  private final List<LocationModel> statesList = Lists.newArrayList();
  private List<LocationModel> countriesList;
  // Overwrites digits in place; deletion and selections are left to the default handling
  private final View.OnKeyListener listener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      // Key events are swallowed unless a branch below hands them back to the framework.
      boolean consumed = true;
      int start, end;

      EditText text = (EditText) v;
      start = text.getSelectionStart();
      end = text.getSelectionEnd();
      // Only a collapsed cursor gets overwrite behaviour; with a range selected the key falls
      // through to the normal edit.
      if (start == end) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (keyCode == KeyEvent.KEYCODE_DEL) consumed = false;
          else if (end == text.length()) consumed = false;
          else {
            // A digit typed before the end replaces the character right after the cursor and moves
            // past it, so the length stays fixed: with "05" and the cursor at 0, pressing 1 gives
            // "15" with the cursor at 1. Non-digits here, and every key-up event, are consumed and
            // dropped.
            String typedChar = Character.toString((char) event.getUnicodeChar());
            if (Character.isDigit(event.getUnicodeChar())) {
              text.getText().replace(end, end + 1, typedChar, 0, 1);
              text.setSelection(end + 1);
            }
          }
        }
      } else consumed = false;

      return consumed;
    }
  }; // OnKeyListener()

  /**
   * Shows a month/year dialog seeded with today's date. OK writes "MM/YYYY" into validUntilView
   * only when both boxes are non-empty; cancelling leaves it unchanged.
   */
  private void editCreditCardExpirationDate() {
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle(getString(R.string.month_and_year));

    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.month_year_dialog, null);

    final EditText monthView = (EditText) view.findViewById(R.id.edtMonth);
    final EditText yearView = (EditText) view.findViewById(R.id.edtYear);

    // Both boxes use the overwrite listener, so typing replaces the pre-filled digits instead of
    // lengthening them.
    monthView.setOnKeyListener(listener);
    yearView.setOnKeyListener(listener);

    GregorianCalendar calendar = new GregorianCalendar();

    // Calendar.MONTH is zero-based, so one is added and values below 10 get a leading zero: March
    // is 2, becomes 3, and is shown as "03".
    int month = calendar.get(Calendar.MONTH) + 1;
    String strMonth = String.valueOf(month);

    if (month < 10) {
      strMonth = "0" + strMonth;
    }

    monthView.setText(strMonth);
    yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));

    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        if (!Strings.isNullOrEmpty(monthView.getText().toString())
            && !Strings.isNullOrEmpty(yearView.getText().toString())) {
          validUntilView.setText(monthView.getText() + "/" + yearView.getText());
        }
      }
    });

    alert.setView(view);
    alert.create().show();

  }

  /**
   * Returns the selected country's code, or null when the spinner has no selection.
   */
  private String getCountry() {
    LocationModel model = (LocationModel) countryView.getSelectedItem();
    return model == null ? null : model.getCode();
  }

  private String getCreditCardType() {
    return (String) cctypesView.getSelectedItem();
  }

  /**
   * Turns an asset file into LocationModels in file order. Blank lines are skipped, and every
   * non-empty line must contain a '|' or listline[1] throws.
   */
  private List<LocationModel> getLocationsList(String filename) throws IOException {
    InputStream inputStream = getAssets().open(filename);
    List<LocationModel> locationModelsList = Lists.newArrayList();

    // Open the file for reading
    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

    // Read the locations line by line, each as "code|name"
    String strLine = null;

    while ((strLine = br.readLine()) != null) {
      if (!Strings.isNullOrEmpty(strLine)) {
        // split takes a regex, so the pipe has to be escaped.
        String[] listline = strLine.split("\\|");
        String code = listline[0];
        String name = listline[1];
        LocationModel locationModel = new LocationModel(code, name);

        locationModelsList.add(locationModel);
      }
    }

    return locationModelsList;
  }

  private String getState() {
    LocationModel model = (LocationModel) stateView.getSelectedItem();
    return model == null ? null : model.getCode();
  }

  /**
   * Maps a country code to its state file, for example "US" to "states/us.txt". Locale.US keeps
   * the lower-casing independent of the device locale.
   */
  private List<LocationModel> getStatesList(String country) {
    List<LocationModel> result;
    String countryStateFilename = "states/" + country.toLowerCase(Locale.US) + ".txt";

    try {
      result = getLocationsList(countryStateFilename);
    } catch (FileNotFoundException e) {
      result = Lists.newArrayList();
    } catch (IOException e) {
      throw new RuntimeException(country, e);
    }

    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.payment_details);
    try {
      // The country list is required; if it cannot be read, the activity stops with an unchecked
      // exception.
      countriesList = getLocationsList("states/country_list.txt");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Product, slot, availability and personal details arrive as serializable extras and are
    // forwarded as they are on Next.
    final Product currentProduct = (Product) getIntent().getSerializableExtra("currentProduct");
    final TimeSlot currentBookingInfo = (TimeSlot) getIntent().getSerializableExtra("currentBookingInfo");

    final Availability currentAvailability = (Availability) getIntent()
        .getSerializableExtra("currentAvailability");
    final PersonalDetails personalDetails = (PersonalDetails) getIntent().getSerializableExtra("personalDetails");

    showCurrentTourInfo(currentProduct, currentBookingInfo);

    final EditText nameOfCardView = (EditText) findViewById(R.id.edtNameOnCard);
    final EditText numberView = (EditText) findViewById(R.id.edtNumber);
    final EditText cvcView = (EditText) findViewById(R.id.edtCvc);
    final EditText addressView = (EditText) findViewById(R.id.edtAddress);
    final EditText cityView = (EditText) findViewById(R.id.edtCity);
    final EditText zipView = (EditText) findViewById(R.id.edtZip);
    cctypesView = (Spinner) findViewById(R.id.cctypes_spinner);
    countryView = (Spinner) findViewById(R.id.spinner_country);
    stateView = (Spinner) findViewById(R.id.spinner_state);
    validUntilView = (TextView) findViewById(R.id.edtValidUntil);

    final SharedPreferences prefs = getSharedPreferences();

    // Number and expiry are read here, but Next removes them from preferences, so after a
    // completed step they come back empty.
    nameOfCardView.setText(prefs.getString("NameOfCard", ""));
    numberView.setText(prefs.getString("Number", ""));
    validUntilView.setText(prefs.getString("ValidUntil", ""));
    addressView.setText(prefs.getString("Address", ""));
    zipView.setText(prefs.getString("Zip", ""));
    cityView.setText(prefs.getString("City", ""));

    // When no card name is saved, the traveller's first and last names joined by a space are used
    // instead.
    if (Strings.isNullOrEmpty(nameOfCardView.getText().toString())) {
      nameOfCardView.setText(personalDetails.getFirstName() + " " + personalDetails.getLastName());
    }

    // Built from the same string array as adapterType, so an index in this list matches the
    // spinner position.
    final List<String> ccTypesList = Lists.newArrayList(getResources().getStringArray(R.array.cctypes));

    ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this,
        R.array.cctypes, R.layout.spinner_item);

    adapterType
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    cctypesView.setAdapter(adapterType);

    // adapter2 wraps statesList itself, which is why the country listener changes that list and
    // then notifies this adapter.
    final ArrayAdapter<LocationModel> adapter2 = new ArrayAdapter<LocationModel>(
        PaymentDetailsActivity.this, R.layout.spinner_item, statesList);

    adapter2
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    stateView.setAdapter(adapter2);

    ArrayAdapter<LocationModel> adapter3 = new ArrayAdapter<LocationModel>(
        PaymentDetailsActivity.this, R.layout.spinner_item, countriesList);

    adapter3
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    countryView.setAdapter(adapter3);
    countryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(@SuppressWarnings("rawtypes") AdapterView parent,
          View view,
          int position, long id) {

        // position indexes countriesList directly because adapter3 is built on that list.
        String chosenCountry = countriesList.get(position).getCode();
        statesList.clear();
        statesList.addAll(getStatesList(chosenCountry));

        // Looks for the state saved from an earlier booking by scanning from the end; the first
        // match sets the selection and returns.
        String oldState = prefs.getString("State", null);

        if (oldState != null && statesList != null) {
          for (int i = statesList.size() - 1; i >= 0; i--) {
            if (statesList.get(i).equals(oldState)) {
              stateView.setSelection(i);
              adapter2.notifyDataSetChanged();
              return;
            }
          }
        }

        // With no saved state or no match, the first entry is selected.
        stateView.setSelection(0);
        adapter2.notifyDataSetChanged();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // Restores the saved card type; an unknown value makes indexOf return -1, which Math.max
    // clamps to 0.
    String oldCCType = prefs.getString("CCTypes", null);
    int ccIndex = 0;

    if (oldCCType != null) {
      ccIndex = Math.max(0, ccTypesList.indexOf(oldCCType));
    }

    cctypesView.setSelection(ccIndex);

    // With no saved country, the device locale's country code is used. The lookup depends on
    // LocationModel equality against a model with an empty name, and a miss falls back to the
    // first country.
    String oldCountry = prefs.getString("Country", Locale.getDefault().getCountry());
    int countryIndex = 0;

    if (oldCountry != null) {
      countryIndex = Math.max(0, countriesList.indexOf(new LocationModel(oldCountry, "")));
    }

    // The country listener set above loads the states for whichever country ends up selected.
    countryView.setSelection(countryIndex);

    validUntilView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        editCreditCardExpirationDate();
      }
    });

    final Button nextButton = (Button) findViewById(R.id.btnNext);

    nextButton.setOnClickListener(new View.OnClickListener() {

      // An empty expiry also opens the month/year dialog so the user can fill it in at once.
      private boolean checkExpirationDateIsFilled() {
        boolean result = checkFieldIsFilled(validUntilView);
        if (!result) {
          editCreditCardExpirationDate();
        }
        return result;
      }

      @Override
      public void onClick(View v) {

        // The && chain stops at the first failing field, so the expiry dialog opens only after
        // name, number and CVC have passed.
        if (checkFieldIsFilled(nameOfCardView) &&
            checkFieldIsFilled(numberView) &&
            checkFieldIsFilled(cvcView) &&
            checkExpirationDateIsFilled() &&
            checkFieldIsFilled(addressView) &&
            checkFieldIsFilled(cityView) &&
            checkFieldIsFilled(zipView)) {
          PaymentDetails paymentDetails = new PaymentDetails();

          paymentDetails.setNameOfCard(nameOfCardView.getText().toString());
          paymentDetails.setNumber(numberView.getText().toString());
          paymentDetails.setCvc(cvcView.getText().toString());
          paymentDetails.setValidUntil(validUntilView.getText().toString());
          paymentDetails.setAddress(addressView.getText().toString());
          paymentDetails.setZip(zipView.getText().toString());
          paymentDetails.setCity(cityView.getText().toString());

          // Spinner values come from the helpers; country and state can be null when nothing is
          // selected.
          paymentDetails.setCctype(getCreditCardType());
          paymentDetails.setCountry(getCountry());
          paymentDetails.setState(getState());


          SharedPreferences sharedPreferences = getSharedPreferences();

          // Each value is committed in its own synchronous edit. Card number and expiry are
          // removed rather than stored, and the CVC is never written.
          sharedPreferences.edit().putString("NameOfCard", paymentDetails.getNameOfCard()).commit();
          sharedPreferences.edit().remove("Number").commit();
          sharedPreferences.edit().remove("ValidUntil").commit();
          sharedPreferences.edit().putString("Address", paymentDetails.getAddress()).commit();
          sharedPreferences.edit().putString("Zip", paymentDetails.getZip()).commit();
          sharedPreferences.edit().putString("City", paymentDetails.getCity()).commit();

          sharedPreferences.edit().putString("CCTypes", paymentDetails.getCctype()).commit();
          sharedPreferences.edit().putString("Country", paymentDetails.getCountry()).commit();
          sharedPreferences.edit().putString("State", paymentDetails.getState()).commit();

          Intent intent;
          // Products with booking questions go to the question screen first and the rest go
          // straight to confirmation; both get the same extras.
          if (!currentProduct.getBookingQuestions().isEmpty()) {
            intent = new Intent(PaymentDetailsActivity.this, BookingQuestionActivity.class);
          } else {
            intent = new Intent(PaymentDetailsActivity.this, ConfirmPaymentActivity.class);
          }

          intent.putExtra("tour", currentProduct.getTour());
          intent.putExtra("guide", currentProduct.getGuide());
          intent.putExtra("currentAvailability", currentAvailability);
          intent.putExtra("currentProduct", currentProduct);
          intent.putExtra("currentBookingInfo", currentBookingInfo);
          intent.putExtra("paymentDetails", paymentDetails);
          intent.putExtra("personalDetails", personalDetails);
          startActivity(intent);
        } else {
          // Shown when any required check fails; the fields keep what was typed.
          Toast.makeText(getApplicationContext(), R.string.required_fields_message, Toast.LENGTH_SHORT).show();
        }
      }
    });


  }
}
