package com.valvovio.droidguide.util;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.MenuUtil;

/**
 * Base of the app's screens: each screen shown is tracked as a page view, events can be tracked
 * from it, and the items of {@link MenuUtil} are handled here for screens that don't handle their
 * menu themselves.
 */
public class TrackedFragmentActivity extends AppCompatActivity {
  /**
   * True until the first onResume and again from each onPause, so "not paused" means the screen
   * is in the foreground.
   */
  private boolean paused = true;
  private int resumeCount = 0;

  @Override
  protected void onStart() {
    super.onStart();
    // Tracked on every onStart, so coming back to a visible screen counts again. The class's
    // simple name is the screen name.
    Analytics.getInstance(this).trackScreen(getClass().getSimpleName());
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;
    // Counts per instance only; a recreated activity starts again from 0.
    resumeCount++;
  }

  @Override
  protected void onPause() {
    // Set before super, so isPaused is already true while the rest of onPause runs.
    paused = true;
    super.onPause();
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * True from the second onResume of this instance on, i.e. once the user came back to it.
   */
  public boolean isResumedAtLeastTwice() {
    return resumeCount >= 2;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // MenuUtil gets the item first; whatever it doesn't handle falls through to the default
    // handling.
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }

  public void trackEvent(String category, String action, String label) {
    Analytics.getInstance(this).trackEvent(category, action, label);
  }

  public void trackEvent(String category, String action, String label, int value) {
    Analytics.getInstance(this).trackEvent(category, action, label, value);
  }
}
