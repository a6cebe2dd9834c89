/*
 * Base activity for the booking screens. onCreate loads the Tour named by the "tour" string extra,
 * points the location at the tour's parent, and sets list navigation with the tour name.
 * Subclasses call super.onCreate first and then set their own layout. Because of that order,
 * helpers that find views, such as showCurrentTourInfo and checkFieldIsFilled, work only after the
 * subclass has called setContentView.
 */
package com.valvovio.droidguide.world.tour;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.bookmark.Bookmark;

public class BookingActivity extends GuideTrackedFragmentActivity {
  private Tour tour;

  /**
   * Returns true when the text is non-empty after trimming. On failure it moves focus to the
   * field. EditText fields also get a red border on failure and a black background on success, so
   * calling this again clears an earlier red mark.
   */
  protected boolean checkFieldIsFilled(TextView edt) {
    boolean success = Strings.isNullOrEmpty(edt.getText().toString().trim()) == false;
    if (!success) {
      edt.requestFocus();
    }
    if (edt instanceof EditText) {
      edt.setBackgroundResource(success ? R.drawable.bg_black : R.drawable.bg_red_border);
    }
    return success;
  }

  protected SharedPreferences getSharedPreferences() {
    // Uses the application context and a fixed name, so every booking screen shares one private
    // preferences file.
    return getApplicationContext().getSharedPreferences("booking", MODE_PRIVATE);
  }

  protected Tour getTour() {
    return tour;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = getIntent();
    // The extra is read as a String, so every screen that starts a subclass must put the tour id
    // as a String under "tour".
    String tourId = intent.getStringExtra("tour");
    tour = locationStore.getTour(tourId);
    setLocation(tour.getParentId());

    MenuUtil.prepareListNavigationMode(this, getLocation(), tour.getName());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false shows no options menu while the activity is closing.
    if (isFinishing()) {
      return false;
    }
    MenuUtil.addDefaultMenuItems(this, menu);
    MenuUtil.addBookmarkMenuItem(new Bookmark(tour), this, menu);
    return true;
  }

  /**
   * Fills the tour name, event date and price views, which must all exist in the subclass's
   * current layout.
   */
  protected void showCurrentTourInfo(Product currentProduct, TimeSlot currentBookingInfo) {
    final TextView txtTourName = (TextView)findViewById(R.id.txtTourName);
    txtTourName.setText(currentProduct.getShortTitle());
    final TextView txtTourDateTime = (TextView)findViewById(R.id.txtTourDateTime);
    txtTourDateTime.setText(currentBookingInfo.getEventDate());
    final TextView txtTourPrice = (TextView)findViewById(R.id.txtTourPrice);
    txtTourPrice.setText(currentBookingInfo.getPrice());
  }
}
