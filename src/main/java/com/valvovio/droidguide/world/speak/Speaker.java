/*
 * Adds a read or stop item to a screen's options menu for one text, and drives SpeakService for
 * it. If the service has not been created yet, a read click starts the engine's data check and
 * sets a flag. When SpeakInitDoneEvent arrives, the flag makes it start reading. Events reach it
 * only between onResume and onPause, which register it on the bus. The host must forward onResume,
 * onPause and onActivityResult.
 */
package com.valvovio.droidguide.world.speak;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Strings;
import com.squareup.otto.Subscribe;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;

import java.lang.ref.WeakReference;

/**
 * Helper to make activities and fragments speak.
 */
public class Speaker {
  /**
   * Weak references mean the helper does not keep a finished screen alive. get may return null.
   */
  private final WeakReference<Fragment> fragment;
  private final WeakReference<FragmentActivity> activity;
  private final String text;
  private final String title;

  /**
   * Set when a read click had to wait for engine start-up. Cleared once that reading begins.
   */
  private boolean shouldReadWhenInitialized = false;

  /**
   * Keeps bus registration and unregistration paired across repeated lifecycle calls.
   */
  private boolean resumed = false;

  public Speaker(String title, String text, Fragment f) {
    // Uses whatever activity the fragment is attached to at construction time.
    this(title, text, f.getActivity(), f);
  }

  public Speaker(String title, String text, FragmentActivity activity) {
    this(title, text, activity, null);
  }

  public Speaker(String title, String text, FragmentActivity activity, Fragment fragment) {
    this.title = title;
    this.text = text;
    this.activity = new WeakReference<FragmentActivity>(activity);
    this.fragment = new WeakReference<Fragment>(fragment);
  }

  private boolean isSpeakingMyText() {
    SpeakService service = SpeakService.getInstance();
    return service != null && service.isSpeaking(text);
  }

  public void addMenuItemsToOptionsMenu(Menu menu) {
    addMenuItemsToOptionsMenu(menu, MenuItemCompat.SHOW_AS_ACTION_NEVER);
  }

  /**
   * Nothing is added for null or empty text. The item is stop when this text is being read, and
   * read otherwise.
   */
  public void addMenuItemsToOptionsMenu(Menu menu, int showAsAction) {
    if (!Strings.isNullOrEmpty(text)) {
      if (isSpeakingMyText()) {
        MenuItem stopItem = menu.add(R.string.stop_reading).setIcon(
            R.drawable.ic_menu_stop).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            SpeakService.getInstanceOrFail().stopIfSpeaking(text);
            updateUi();
            return true;
          }
        });
        MenuItemCompat.setShowAsAction(stopItem, showAsAction);
      } else {
        MenuItem readItem = menu.add(R.string.read_to_me).setIcon(
            R.drawable.ic_menu_play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            // Without a service, the data check is requested through whichever screen is still
            // referenced.
            SpeakService service = SpeakService.getInstance();
            if (service == null) {
              shouldReadWhenInitialized = true;
              SpeakService.requestInit(activity.get(), fragment.get());
            } else {
              service.speakIfNotAlready(title, text);
              updateUi();
            }
            return true;
          }
        });
        MenuItemCompat.setShowAsAction(readItem, showAsAction);
      }
    }
  }

  @Subscribe
  public void handleInitDone(SpeakInitDoneEvent speakInitDoneEvent) {
    // Every registered Speaker receives the event, but only one that requested start-up begins
    // reading.
    if (shouldReadWhenInitialized) {
      shouldReadWhenInitialized = false;
      SpeakService.getInstanceOrFail().speak(title, text);
      updateUi();
    }
  }

  @Subscribe
  public void handleSpeakFinished(SpeakFinishedEvent speakFinishedEvent) {
    updateUi();
  }

  /**
   * Passes results through so a passing data check creates the service.
   */
  public void onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
    SpeakService.onActivityResult(requestCode, resultCode, activity, data);
  }

  public void onPause() {
    if (resumed) {
      TheBus.get().unregister(this);
      resumed = false;
    }
  }

  /**
   * Rebuilding the menu here refreshes the item in case reading started or stopped while the
   * screen was paused.
   */
  public void onResume(FragmentActivity activity) {
    if (!resumed) {
      resumed = true;
      TheBus.get().register(this);
      activity.supportInvalidateOptionsMenu();
    }
  }

  /**
   * Invalidating the options menu rebuilds it so the read or stop item matches the current state.
   * It does nothing if the activity is gone.
   */
  protected void updateUi() {
    FragmentActivity autoClearedActivity = activity.get();
    if (autoClearedActivity != null) {
      autoClearedActivity.supportInvalidateOptionsMenu();
    }
  }
}
