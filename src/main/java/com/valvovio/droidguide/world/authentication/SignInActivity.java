/*
 * Sign-in screen for email and password, with a Facebook button and a reset-password link. login
 * validates the fields and runs LoginService.login on an AsyncTask. On success it builds a
 * Valvovio user and hands it to Authenticator. The activity does not finish from that task: it
 * closes when a LoginEvent arrives on TheBus, and it listens only between onResume and onPause.
 * onCreate also cancels the authentication-failure notification, since the user is now on the
 * screen that resolves it.
 */
package com.valvovio.droidguide.world.authentication;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.common.base.Strings;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.location.UserEvent;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends TrackedFragmentActivity {
  /**
   * Public so that code posting the failure notification and this screen agree on the id that
   * onCreate cancels.
   */
  public final static int AUTHENTICATION_FAILURE_NOTIFICATION_ID = 1391606405;
  private EditText emailView;
  private EditText passwordView;
  private View progressView;
  private View loginValvovioView;

  /**
   * Validates input, then signs in off the UI thread. Empty fields give a toast and no request;
   * the email is lowercased with Locale.US, as on the register screen.
   */
  protected void login() {
    final String emailText = emailView.getText().toString().toLowerCase(Locale.US);
    final String passwordText = passwordView.getText().toString();

    if (Strings.isNullOrEmpty(emailText) || Strings.isNullOrEmpty(passwordText)) {
      Toast.makeText(this, R.string.required_fields_message, Toast.LENGTH_LONG).show();
      return;
    }

    android.os.AsyncTask<Void, Void, Valvovio> loginTask =
        new android.os.AsyncTask<Void, Void, Valvovio>() {
      // Holds a string resource id; 0 means no error, since Android never assigns 0 as a resource
      // id.
      int errorText = 0;
      
      @Override
      protected Valvovio doInBackground(Void... params) {
        Valvovio ret = null;
        try {
          JSONObject loginInfo = LoginService.login(emailText, passwordText);
          // A null result covers both a refused login and an empty reply, and both show the
          // wrong-credentials message.
          if (loginInfo == null) {
            errorText = R.string.wrong_credentials;
          } else {
            // The email also fills the name slot, and the password is kept, unlike the signup
            // path. Note the id key here is "id", while signup reads "user_id".
            ret = new Valvovio(emailText, emailText, passwordText,
                loginInfo.getString("id"), loginInfo.getString("access_token"));
          }
        } catch (IOException e) {
          errorText = R.string.error_connect_server;
          Log.e("Valvovio", "error during login to Valvovio account", e);
        } catch (JSONException e) {
          Log.e("Valvovio", "error during parse answer in Valvovio login", e);
          errorText = R.string.error_parse_response;
        }
        return ret;
      }
      
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread before the request, so the button is hidden before
        // any second press can start another login.
        progressView.setVisibility(View.VISIBLE);
        loginValvovioView.setVisibility(View.GONE);
      }
      
      @Override
      protected void onPostExecute(Valvovio result) {
        progressView.setVisibility(View.GONE);
        loginValvovioView.setVisibility(View.VISIBLE);
        // errorText stays 0 only when a user was built, so result is non-null here. Closing the
        // screen is left to onLogin.
        if (errorText == 0) {
          Authenticator.get().setValvovioUser(result);
        } else {
          Toast.makeText(SignInActivity.this, errorText, Toast.LENGTH_LONG).show();
        }
      }
    };
    loginTask.execute();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    mgr.cancel(AUTHENTICATION_FAILURE_NOTIFICATION_ID);
    
    setContentView(R.layout.sign_in);
    
    View signInFacebookButton = findViewById(R.id.loginWithFacebook);
    signInFacebookButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Authenticator.get().signInWithFacebook(SignInActivity.this);
      }
    });
    
    emailView = (EditText) findViewById(R.id.emailView);
    passwordView = (EditText) findViewById(R.id.passwordView);
    progressView = findViewById(R.id.progress_bar);
    loginValvovioView = findViewById(R.id.btnLogin);
    
    TextView resetPasswordView = (TextView) findViewById(R.id.reset_password);
    // Rebuilds the layout text through Html.fromHtml so markup in the string resource is shown
    // styled.
    resetPasswordView.setText(Html.fromHtml(resetPasswordView.getText().toString()));
    resetPasswordView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String url = "http://www.guideapp.example/user/resetpassword/";
        UrlDispatcher.openUrlInternally(url, SignInActivity.this);
      }
    });

    Authenticator.setupByRegisteringYouAgreeView(findViewById(R.id.terms), this);
    
    passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // The keyboard's Done action reuses the login button's listener. Returning false leaves
          // the event unconsumed, so the IME still does its default handling.
          loginValvovioView.performClick();
        }
        return false;
      }
    });

    loginValvovioView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        login();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addCommonMenuItems(this, menu);
    return true;
  }

  @Subscribe
  public void onLogin(LoginEvent event) {
    // The Valvovio account is checked before Facebook, so at most one success event is logged per
    // login.
    if (event.getAuthenticator().isAuthenticatedValvovio()) {
      UserEvent.addUserEvent("SignupSplash", "signinValvovioSuccess", (String) null, null);
    } else if (event.getAuthenticator().isAuthenticatedFacebook()) {
      UserEvent.addUserEvent("SignupSplash", "signinFacebookSuccess", (String) null, null);
    }
    // RESULT_OK reaches whoever is waiting on this screen, including a result forwarded from
    // RegisterActivity.
    setResult(RESULT_OK, new Intent());
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Unregistering here means a LoginEvent posted while the screen is paused never reaches
    // onLogin; registration resumes in onResume.
    TheBus.get().unregister(this);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    TheBus.get().register(this);
  }
}
