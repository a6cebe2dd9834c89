package com.valvovio.droidguide.world.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.sync.SynchronizerCompletedEvent;

import standins.billing.Billing;

/**
 * Shows what Valvovio Pro gives and whether the user has it. Pro comes only from the synced
 * account properties (AccountOptionsData); this screen never sets it. Buying goes through the
 * billing stand-in, which answers unpaid; a sync is started on opening so a pro status granted
 * on the server shows here.
 */
public class GoProActivity extends TrackedFragmentActivity {
  /** The product the buy button asks the store for. */
  static final String PRO_PRODUCT_ID = "com.valvovio.droidguide.world.pro";

  private TextView statusView;
  private Button buyButton;

  public static Intent getGoProIntent(Activity activity) {
    return new Intent(activity, GoProActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.go_pro);
    statusView = (TextView) findViewById(R.id.go_pro_status);
    buyButton = (Button) findViewById(R.id.go_pro_buy);
    buyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        trackEvent("GoPro", "buy", PRO_PRODUCT_ID);
        Billing.purchase(GoProActivity.this, PRO_PRODUCT_ID, new Billing.Callback() {
          @Override
          public void onPaid(String productId) {
            // The server grants pro; it arrives with the account properties of the next sync.
            SynchronizeService.go();
          }

          @Override
          public void onUnpaid(String productId, String reason) {
            // Any unpaid answer shows the same message; the reason is not shown.
            Toast.makeText(GoProActivity.this, R.string.go_pro_not_purchased, Toast.LENGTH_LONG)
                .show();
          }
        });
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The screen listens only while it is shown. Sync results that arrive while it is paused are
    // missed, so the status is refreshed right after registering.
    TheBus.get().register(this);
    updateStatus();
    // A sync runs on every resume, so pro granted elsewhere, or after a purchase, shows here
    // without an app restart.
    SynchronizeService.go();
  }

  @Override
  protected void onPause() {
    super.onPause();
    TheBus.get().unregister(this);
  }

  @Subscribe
  public void onSyncCompleted(SynchronizerCompletedEvent event) {
    // A sync finishing while the screen closes does not touch its views.
    if (!isFinishing()) {
      updateStatus();
    }
  }

  /**
   * Pro users get the thanks text and no buy button; others the offer and the button.
   */
  private void updateStatus() {
    // Pro is read fresh from the synced account options each time; this screen keeps no copy.
    boolean pro = AccountOptionsData.getInstance().isPro();
    statusView.setText(pro ? R.string.go_pro_status_pro : R.string.go_pro_status_not_pro);
    // The button is hidden for pro users, so the buy flow cannot be started again from here.
    buyButton.setVisibility(pro ? View.GONE : View.VISIBLE);
  }
}
