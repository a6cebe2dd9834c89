package com.valvovio.droidguide.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.squareup.otto.Subscribe;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.guidedownload.GuideDownloadService;
import com.valvovio.droidguide.world.guidedownload.GuideListUpdatedEvent;
import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.search.TagManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

/**
 * Shown while a guide, or a location of it, is not ready to be opened. Extras: "guide" (the
 * guide to wait for; the bundled guide when missing), "location" (a location whose tags must be
 * loaded, optional) and "intent" (the screen to open once ready, optional; else the location's,
 * or the guide's, page).
 *
 * It installs the bundled guide when that is missing, waits while the guide is being downloaded
 * or unpacked, then waits for the location's tags. A guide that is neither installed nor on its
 * way sends the user home; a failure sends the user back.
 */
public class WaitActivity extends TrackedFragmentActivity {
  /**
   * Marks the intent this screen starts once the wait is over.
   */
  public static final String EXTRA_WAITED = "waited";

  /**
   * READY: the guide can be opened. DOWNLOADING: wait for the guide list to change. UNAVAILABLE:
   * send the user home.
   */
  private enum GuideState { READY, DOWNLOADING, UNAVAILABLE }

  /**
   * One thread for all instances: the checks touch the guide files, so they run one at a time.
   */
  private static final ListeningExecutorService executor =
      MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

  private String guideId;
  @Nullable
  private String locationId;
  private TextView messageView;
  /**
   * Set from the start of a check until the screen leaves, except while it waits for a download.
   */
  private boolean checking = false;
  /**
   * True only after a check reported DOWNLOADING; only then does a guide list update start another
   * check.
   */
  private boolean waitingForDownload = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wait_activity);
    messageView = (TextView) findViewById(R.id.wait_message);
    messageView.setText(R.string.wait_preparing_guide);
    guideId = LocationStore.getGuideFromActivity(this);
    // An empty extra counts as no location.
    locationId = Strings.emptyToNull(getIntent().getStringExtra("location"));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Bus events arrive only between onResume and onPause.
    TheBus.get().register(this);
    // A download that ended while paused went unnoticed, so look again.
    if (!checking && !isFinishing()) {
      checkGuide();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    TheBus.get().unregister(this);
  }

  @Subscribe
  public void onGuideListUpdated(GuideListUpdatedEvent event) {
    // Transitory updates are ignored, and a check already running isn't started twice.
    if (!event.isTransitory() && waitingForDownload && !checking) {
      checkGuide();
    }
  }

  private void checkGuide() {
    // Set before submitting, so onResume or a bus event can't queue a second check meanwhile.
    checking = true;
    // The check runs on the shared worker thread. Its result comes back on the main thread, where
    // the fields and views are touched without locking.
    Futures.addCallback(executor.submit(new Callable<GuideState>() {
      @Override
      public GuideState call() throws IOException {
        return prepareGuide(guideId);
      }
    }), new FutureCallback<GuideState>() {
      @Override
      public void onSuccess(GuideState state) {
        // Only a download lets the check run again; otherwise this screen is done checking.
        checking = state != GuideState.DOWNLOADING;
        waitingForDownload = state == GuideState.DOWNLOADING;
        if (state == GuideState.READY) {
          waitForLocation();
        } else if (state == GuideState.DOWNLOADING) {
          messageView.setText(R.string.wait_guide_downloading);
        } else {
          Toast.makeText(WaitActivity.this, R.string.wait_guide_unavailable, Toast.LENGTH_LONG).show();
          goHome();
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Log.e("Valvovio", "Could not prepare guide " + guideId, t);
        giveUp();
      }
    }, new HandlerThreadExecutor());
  }

  /**
   * Runs off the main thread. Installs the bundled guide if it is missing or outdated, then tells
   * whether the given guide can be opened.
   */
  private static GuideState prepareGuide(String guideId) throws IOException {
    // Runs first, so the bundled guide is in place before the checks below.
    LocationStoreInstaller.installBundledGuideIfNeeded();
    // Any one of these counts as ready; the bundled guide is ready once the install above has
    // returned.
    if (LocationStoreInstaller.getBundledGuideManifest().getId().equals(guideId)
        || LocationStoreInstaller.isInstalled(guideId)
        || LocationStoreInstaller.isOnlideGuideDownloaded(guideId)) {
      return GuideState.READY;
    }
    GuideManifest manifest = LocationStoreInstaller.getGuideManifest(guideId);
    // A guide with no manifest can't be downloaded, so it is unavailable.
    if (manifest != null && GuideDownloadService.get().isBeingDownloadedOrWillBe(manifest)) {
      return GuideState.DOWNLOADING;
    }
    return GuideState.UNAVAILABLE;
  }

  private void waitForLocation() {
    // With no location to load, the screen can move on at once.
    if (locationId == null) {
      proceed();
      return;
    }
    messageView.setText(R.string.wait_loading_location);
    Futures.addCallback(executor.submit(new Callable<LocationSnippet>() {
      @Override
      public LocationSnippet call() {
        return LocationStore.getStore(guideId).getSlimLocation(locationId);
      }
    }), new FutureCallback<LocationSnippet>() {
      @Override
      public void onSuccess(@Nullable LocationSnippet location) {
        // A location missing from the guide is logged but not fatal; the screen moves on anyway.
        if (location == null) {
          Log.w("Valvovio", "Location not in guide " + guideId + ": " + locationId);
          proceed();
        } else {
          waitForTags(location);
        }
      }

      @Override
      public void onFailure(Throwable t) {
        Log.e("Valvovio", "Could not read location " + locationId, t);
        giveUp();
      }
    }, new HandlerThreadExecutor());
  }

  private void waitForTags(LocationSnippet location) {
    // The tags load on their own; only the callback is moved to the main thread.
    Futures.addCallback(TagManager.getManager(location).getLoadedFuture(),
        new FutureCallback<TagManager>() {
          @Override
          public void onSuccess(TagManager tagManager) {
            proceed();
          }

          @Override
          public void onFailure(Throwable t) {
            Log.e("Valvovio", "Could not load the tags of " + locationId, t);
            giveUp();
          }
        }, new HandlerThreadExecutor());
  }

  /**
   * Opens the screen that was waiting, else the location's page, else the guide's.
   */
  private void proceed() {
    // The user may have left while waiting; nothing is started once the screen is finishing.
    if (isFinishing()) {
      return;
    }
    Intent next = getIntent().getParcelableExtra("intent");
    if (next != null) {
      next.putExtra(EXTRA_WAITED, true);
    } else {
      // For the world guide with no location, home is opened in place of a guide page.
      if (locationId == null && LocationStore.WORLD_GUIDE_ID.equals(guideId)) {
        goHome();
        return;
      }
      next = LocationActivity.createLocationIntent(locationId == null ? guideId : locationId, this);
      // CLEAR_TOP finishes the screens above an existing instance of the target, so the back stack
      // doesn't repeat it.
      next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    startActivity(next);
    // Finished so Back doesn't return to this waiting screen.
    finish();
  }

  /**
   * Back to where the user came from. Not home: when the guide itself can't be prepared, home
   * would only send the user here again.
   */
  private void giveUp() {
    Toast.makeText(this, R.string.wait_failed, Toast.LENGTH_LONG).show();
    // Back to the previous screen, whatever step failed.
    finish();
  }

  private void goHome() {
    // Guards against a second start when a late callback arrives after the screen has finished.
    if (isFinishing()) {
      return;
    }
    UrlDispatcher.dispatchLocal(this, GuideUrl.createHomeUrl(this), true);
    finish();
  }
}
