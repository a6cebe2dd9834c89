/*
 * Registration screen that reads a name and email, checks them, and runs LoginService.signup on an
 * AsyncTask. While the request runs, the progress bar replaces the buttons. On success the new
 * user is stored through Authenticator and the activity returns RESULT_OK. On failure a toast
 * shows the exception's message or a connect or parse error string. The sign-in link hands the
 * pending result over to SignInActivity and closes this screen.
 */
package com.valvovio.droidguide.world.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Strings;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

public class RegisterActivity extends TrackedFragmentActivity {
  private EditText emailView;
  private EditText nameView;
  private View progressView;
  private View buttonsContainer;

  /**
   * Reports success to the caller; SignUpFirstActivity opened this screen for a result and moves
   * on when it gets RESULT_OK.
   */
  private void loginDone() {
    setResult(RESULT_OK, new Intent());
    finish();
  }

  /**
   * maybe registers with Valvovio. Input parameters are checked.
   */
  private void maybeRegister() {
    // Without connectivity, nothing else happens here: no validation toast and no request.
    if (!Network.checkInternetConnectivity(this)) {
      return;
    }

    final String name = nameView.getText().toString();
    // Lowercasing with Locale.US keeps the email the same on every device locale, for example one
    // where "I" would not lower to "i".
    final String email = emailView.getText().toString().toLowerCase(Locale.US);
    // getText().toString() gives an empty string for an empty field, so this catches blank input;
    // a name of only spaces still passes.
    if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(email)) {
      Toast.makeText(this, R.string.required_fields_message, Toast.LENGTH_LONG).show();
      return;
    }
    
    // Hiding the buttons while the task runs stops a second tap from starting a parallel signup.
    progressView.setVisibility(View.VISIBLE);
    buttonsContainer.setVisibility(View.GONE);
    android.os.AsyncTask<Void, Void, Valvovio> registerTask =
        new android.os.AsyncTask<Void, Void, Valvovio>() {
      // Set in doInBackground and read in onPostExecute; AsyncTask runs those steps in order, so
      // the UI thread sees the value set on the worker.
      String errorText = null;
      
      @Override
      protected Valvovio doInBackground(Void... params) {
        Valvovio ret = null;
        try {
          ret = LoginService.signup(email, name);
        } catch (EmailAlreadyRegisteredException ex) {
          // The exception already holds the user-facing sentence, so it is shown verbatim instead
          // of a resource string.
          errorText = ex.getMessage();
        } catch (IOException e) {
          errorText = getString(R.string.error_connect_server);
          Log.e("Valvovio", "error during register Valvovio account", e);
        } catch (JSONException e) {
          Log.e("Valvovio", "error during parse answer in Valvovio login", e);
          errorText = getString(R.string.error_parse_response);
        }
        return ret;
      }
      
      @Override
      protected void onPostExecute(Valvovio result) {
        RegisterActivity.this.progressView.setVisibility(View.GONE);
        RegisterActivity.this.buttonsContainer.setVisibility(View.VISIBLE);
        // The user is stored before loginDone finishes the activity, so the caller resumes with
        // the account already set.
        if (result != null) {
          Toast.makeText(RegisterActivity.this, R.string.registered, Toast.LENGTH_LONG).show();
          Authenticator.get().setValvovioUser(result);
          loginDone();
        } else if (!Strings.isNullOrEmpty(errorText)) {
          Toast.makeText(RegisterActivity.this, errorText, Toast.LENGTH_LONG).show();
        }
      }
    };
    registerTask.execute();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.register_valvovio);
    
    nameView = (EditText) findViewById(R.id.name);
    emailView = (EditText) findViewById(R.id.email);
    progressView = findViewById(R.id.progress_bar);
    buttonsContainer = findViewById(R.id.buttons);
    
    View registerButton = findViewById(R.id.register);
    // Prepares the terms view shared with the sign-in screen.
    Authenticator.setupByRegisteringYouAgreeView(findViewById(R.id.terms), this);
    View signInButton = findViewById(R.id.signin);

    signInButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        Intent goSignInActivity = new Intent(RegisterActivity.this, SignInActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT passes this screen's pending result to SignInActivity, so
        // its RESULT_OK reaches SignUpFirstActivity under the register request code.
        goSignInActivity.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(goSignInActivity);
        
        finish();
      }
    });

    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        maybeRegister();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addCommonMenuItems(this, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item);
  }
}
