package com.valvovio.droidguide.world;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.authentication.SignUpFirstActivity;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.notifications.GcmIntentService;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The launcher. Installs the bundled guide from the assets when it isn't installed (or is older
 * than the one bundled), then opens the sign-up splash on the first launch and the world guide
 * list on every later one, and finishes.
 */
public class SplashActivity extends TrackedFragmentActivity {
  private static final String FIRST_LAUNCH_SETTING = "first_launch";

  /**
   * One thread for all instances: a splash recreated while installing waits for the first
   * install instead of copying the same files at the same time.
   */
  private static final ListeningExecutorService executor =
      MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

  /**
   * Set once this instance is gone (also when it is recreated for a configuration change, where
   * the new instance does the work again), so a late result leaves it alone.
   */
  private boolean destroyed = false;

  private static SharedPreferences getSettings() {
    return PreferenceManager.getDefaultSharedPreferences(App.get());
  }

  /**
   * Whether the app has not yet been past the sign-up splash.
   */
  public static boolean isFirstLaunch() {
    // Defaults to true, so a fresh install or cleared app data counts as a first launch.
    return getSettings().getBoolean(FIRST_LAUNCH_SETTING, true);
  }

  public static void setFirstLaunch(boolean firstLaunch) {
    // apply() writes to disk asynchronously, but isFirstLaunch() sees the new value at once.
    getSettings().edit().putBoolean(FIRST_LAUNCH_SETTING, firstLaunch).apply();
  }

  /**
   * The screen the app starts on: the sign-up splash on the first launch, else the world guide
   * list.
   */
  static Intent createStartIntent(Context context, boolean firstLaunch) {
    Intent intent;
    if (firstLaunch) {
      intent = new Intent(context, SignUpFirstActivity.class);
    } else {
      intent = new Intent(context, GuideListActivity.class);
      // Only the guide list gets the world guide id; the sign-up screen is started without extras.
      intent.putExtra("guide", LocationStore.WORLD_GUIDE_ID);
    }
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash_activity);
    // Every launch submits the install to the single shared thread, so a second splash's install
    // only runs after the first one has finished.
    Futures.addCallback(executor.submit(new Callable<Void>() {
      @Override
      public Void call() throws IOException {
        LocationStoreInstaller.installBundledGuideIfNeeded();
        return null;
      }
    }), new FutureCallback<Void>() {
      @Override
      public void onSuccess(Void result) {
        // A splash that was recreated or is already finishing must not open a second start screen;
        // the instance that replaced it submits its own install and does that.
        if (destroyed || isFinishing()) {
          return;
        }
        GcmIntentService.registerInBackground(SplashActivity.this);
        // The first-launch flag is read only after the install, when the start screen is chosen.
        startActivity(createStartIntent(SplashActivity.this, isFirstLaunch()));
        finish();
      }

      @Override
      public void onFailure(Throwable t) {
        // The failure is logged even when this splash is gone. A finishing but not yet destroyed
        // splash still shows the toast.
        Log.e("Valvovio", "Could not install the bundled guide", t);
        if (destroyed) {
          return;
        }
        Toast.makeText(SplashActivity.this, R.string.splash_install_failed, Toast.LENGTH_LONG)
            .show();
        finish();
      }
    }, new HandlerThreadExecutor());
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }
}
