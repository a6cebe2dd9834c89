/*
 * An activity with no UI that the reading notification launches to stop, pause or resume speech.
 * It reads the action extra, applies it to the speech service if that service exists, and finishes
 * at once.
 */
package com.valvovio.droidguide.world.speak;

import android.app.Activity;
import android.os.Bundle;

public class ShutUpActivity extends Activity {

  public static final String ACTION_EXTRA = "action";
  public static final String PAUSE_ACTION = "pause";
  public static final String RESUME_ACTION = "resume";
  public static final String STOP_ACTION = "stop";

  /**
   * An absent or unrecognised action leaves the service untouched.
   */
  private void executeAction(SpeakService service) {
    String action = getIntent().getStringExtra(ACTION_EXTRA);
    if (STOP_ACTION.equals(action)) {
      service.stop();
    } else if (PAUSE_ACTION.equals(action)) {
      service.pause();
    } else if (RESUME_ACTION.equals(action)) {
      service.resume();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SpeakService service = SpeakService.getInstance();
    if (service != null) {
      executeAction(service);
    }
    // It finishes whether or not a service existed, so the activity never stays on screen.
    finish();
  }
}
