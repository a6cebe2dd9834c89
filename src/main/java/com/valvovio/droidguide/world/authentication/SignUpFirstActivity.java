/*
 * First-launch splash that offers to skip, register or sign in, logging a UserEvent for each
 * choice. Register and sign-in are started for a result. Skipping, or any RESULT_OK coming back,
 * calls goFurther, which opens the world guide list, clears the first-launch flag and finishes the
 * splash. A cancelled or failed child screen leaves the splash open.
 */
package com.valvovio.droidguide.world.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.GuideListActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.SplashActivity;
import com.valvovio.droidguide.world.location.UserEvent;

public class SignUpFirstActivity extends TrackedFragmentActivity {
  /**
   * Finishing after starting the list keeps the splash off the back stack. Clearing the flag keeps
   * it from being treated as a first launch again.
   */
  private void goFurther() {
    Intent goGuideListActivity = new Intent(this, GuideListActivity.class);
    goGuideListActivity.putExtra("guide", "world");
    startActivity(goGuideListActivity);
    SplashActivity.setFirstLaunch(false);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
      // Only the register request logs a success here; sign-in success is logged by
      // SignInActivity.onLogin, so 2206 needs no case.
      case 2205:
        UserEvent.addUserEvent("SignupSplash", "registerSuccess", (String) null, null);
        break;
      }
      goFurther();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sign_up_first);
    UserEvent.addUserEvent("SignupSplash", "open", (String) null, null);

    MenuUtil.prepareListNavigationMode(this, null, null);
    // Disables the action bar's home button so the splash offers only its own three choices.
    getSupportActionBar().setHomeButtonEnabled(false);

    TextView close = (TextView) findViewById(R.id.closeView);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        UserEvent.addUserEvent("SignupSplash", "skip", (String) null, null);
        goFurther();
      }
    });

    Button registerButton = (Button) findViewById(R.id.register);
    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SignUpFirstActivity.this, RegisterActivity.class);
        startActivityForResult(intent, 2205);
        UserEvent.addUserEvent("SignupSplash", "register", (String) null, null);
      }
    });

    Button signInButton = (Button) findViewById(R.id.signin);
    signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SignUpFirstActivity.this, SignInActivity.class);
        startActivityForResult(intent, 2206);
        UserEvent.addUserEvent("SignupSplash", "signin", (String) null, null);
      }
    });
  }
}
