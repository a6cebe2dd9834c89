package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import javax.annotation.Nullable;

/**
 * A message shown as a dialog over whatever is below, for screens that finish as they show it.
 * Its button opens the given intent, if any, and closes the dialog; cancel just closes it.
 */
public class DialogActivity extends AppCompatActivity {
  public static Intent getDialogActivityIntent(Activity activity, String title, String message,
      String button, @Nullable Intent action) {
    Intent intent = new Intent(activity, DialogActivity.class);
    intent.putExtra("title", title);
    intent.putExtra("message", message);
    intent.putExtra("button", button);
    // May be null; the dialog then shows no cancel and its button only closes.
    intent.putExtra("intent", action);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the window is built with the dialog theme.
    setTheme(R.style.DialogActivityTheme);
    super.onCreate(savedInstanceState);
    // Must come before setContentView; asking for a window feature after the content is set
    // throws.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_activity);

    Intent intent = getIntent();
    ((TextView) findViewById(R.id.dialog_activity_title)).setText(intent.getStringExtra("title"));
    ((TextView) findViewById(R.id.dialog_activity_message)).setText(intent.getStringExtra("message"));

    final Intent action = intent.getParcelableExtra("intent");
    Button button = (Button) findViewById(R.id.dialog_activity_button);
    button.setText(intent.getStringExtra("button"));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (action != null) {
          try {
            // When nothing handles the action, it is logged and the dialog still closes.
            startActivity(action);
          } catch (ActivityNotFoundException e) {
            Log.w("Valvovio", "Nothing handles " + action, e);
          }
        }
        finish();
      }
    });

    View cancel = findViewById(R.id.dialog_activity_cancel);
    // Without an action the button only closes, so a second one would say the same.
    cancel.setVisibility(action == null ? View.GONE : View.VISIBLE);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }
}
