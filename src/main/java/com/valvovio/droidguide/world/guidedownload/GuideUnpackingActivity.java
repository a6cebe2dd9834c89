/*
 * Shows a cancelable progress dialog while a guide is unpacked, then waits on the event bus for a
 * non-transitory guide-list update to decide where to go next. onCreate reads the guide id from
 * the intent's "guide" extra and builds the dialog. onResume and onPause register and unregister
 * with the bus, so the handler only runs while the activity is in the foreground. On the final
 * update it opens the guide's location screen if the guide is installed, and otherwise returns to
 * the guide list; cancelling the dialog also returns to the list.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.squareup.otto.Subscribe;
import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.GuideListActivity;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.locationstore.LocationStore;

public class GuideUnpackingActivity extends TrackedFragmentActivity {

  private GuideDownloadService guideDownloadService;

  private String guideId;

  private ProgressDialog loadingDialog;

  /**
   * Clears the activities above the guide list and passes a "world" guide extra, then finishes
   * this activity so Back does not return to the unpacking screen.
   */
  final void goHome() {
    Intent intent = new Intent(this, GuideListActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("guide", "world");
    startActivity(intent);
    finish();
  }

  @Subscribe
  public void handleGuideListUpdated(GuideListUpdatedEvent event) {
    // Transitory updates are ignored, so the dialog stays up until a final update arrives.
    if (!event.isTransitory()) {
      try {
        // If dismiss throws IllegalArgumentException, for example when the dialog's window is
        // already detached, it is swallowed so the navigation below still happens.
        loadingDialog.dismiss();
      } catch (IllegalArgumentException e) {
        // ignored
      }
      if (guideDownloadService.isInstalled(guideId)) {
        Intent intent = LocationActivity.createLocationIntent(guideId, this);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
      } else {
        goHome();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    guideId = getIntent().getExtras().getString("guide");
    // A missing or empty id fails fast with IllegalArgumentException; a missing extras bundle
    // would already fail on the line above.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(guideId));
    guideDownloadService = GuideDownloadService.get();
    String guideName = LocationStore.getBundledStore().getLocationStub(guideId).getName();
    loadingDialog = ProgressDialog.show(this, getString(R.string.loading),
        getString(R.string.unzipping, guideName), true);
    // Cancelling, for example with Back, leaves for the guide list instead of just hiding the
    // dialog and stranding the user on an empty screen.
    loadingDialog.setCancelable(true);
    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        goHome();
      }
    });

    loadingDialog.show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        UrlDispatcher.dispatchLocal(this, GuideUrl.createHomeUrl(this), true);
        return true;
    }
    return false;
  }

  @Override protected void onPause() {
    super.onPause();
    TheBus.get().unregister(this);
  }

  @Override protected void onResume() {
    super.onResume();
    TheBus.get().register(this);
  }
}
