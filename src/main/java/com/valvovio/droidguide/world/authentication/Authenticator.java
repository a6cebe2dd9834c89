package com.valvovio.droidguide.world.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UrlDispatcher;

import javax.annotation.Nullable;

import standins.facebook.FacebookLogin;

/**
 * The signed-in session: who the user is and the access token the app's server gave them. The
 * session is kept in the shared preferences "authenticator", so it outlives the process; signing
 * in posts a {@link LoginEvent} and signing out a {@link LogoutEvent} on the app's bus.
 *
 * <p>It also drives one login bar at a time (see {@link LoginBar}): the bar of the screen shown
 * last, which is updated whenever the session changes.
 *
 * <p>The session may be read and changed on any thread; the login bar only on the main thread.
 */
public class Authenticator {
  /**
   * Request codes of the sign-in and register screens when opened from here, for the calling
   * activity's onActivityResult.
   */
  public static final int REQUEST_REGISTER = 1;
  public static final int REQUEST_SIGN_IN = 2;

  private static final String TERMS_URL = "http://www.guideapp.example/terms/";

  private static final String PREFERENCES_NAME = "authenticator";
  private static final String KEY_LOGIN_TYPE = "login_type";
  private static final String KEY_USER_ID = "user_id";
  private static final String KEY_USER_NAME = "user_name";
  private static final String KEY_USER_EMAIL = "user_email";
  private static final String KEY_ACCESS_TOKEN = "access_token";

  /** Values of {@link #KEY_LOGIN_TYPE}; no value means signed out. */
  private static final String LOGIN_TYPE_VALVOVIO = "valvovio";
  private static final String LOGIN_TYPE_FACEBOOK = "facebook";

  private static Authenticator instance;

  private final Context context;
  private final SharedPreferences preferences;

  @Nullable private String loginType;
  @Nullable private String userId;
  @Nullable private String userName;
  @Nullable private String userEmail;
  @Nullable private String accessToken;

  @Nullable private LoginBar loginBar;

  /**
   * Reads the session stored in the context's preferences.
   */
  Authenticator(Context context) {
    // Only the application context is kept, so the process-wide instance holds on to no activity.
    this.context = context.getApplicationContext();
    preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    loginType = preferences.getString(KEY_LOGIN_TYPE, null);
    userId = preferences.getString(KEY_USER_ID, null);
    userName = preferences.getString(KEY_USER_NAME, null);
    userEmail = preferences.getString(KEY_USER_EMAIL, null);
    accessToken = preferences.getString(KEY_ACCESS_TOKEN, null);
  }

  /**
   * The session of the app. There is one application per process and so one Authenticator; a new
   * application (as each Robolectric test makes) gets one of its own.
   */
  public static synchronized Authenticator get() {
    // This throws NullPointerException with the message when called before the application exists.
    App app = Preconditions.checkNotNull(App.get(), "The application is not created yet");
    // Comparing the application context by identity replaces the instance when a new application
    // exists, so a test never sees the previous application's session.
    if (instance == null || instance.context != app.getApplicationContext()) {
      instance = new Authenticator(app);
    }
    return instance;
  }

  /**
   * Turns the "by registering you agree" line of the sign-in and register screens into a link to
   * the terms of service.
   */
  public static void setupByRegisteringYouAgreeView(View termsView, final Activity activity) {
    if (termsView instanceof TextView) {
      ((TextView) termsView).setText(R.string.authenticator_by_registering_you_agree);
    }
    termsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        UrlDispatcher.openUrlInternally(TERMS_URL, activity);
      }
    });
  }

  /**
   * Signed in, with the app's server or through Facebook, and holding an access token.
   */
  public synchronized boolean isAuthenticated() {
    // Both a login type and a non-empty token are needed. A stored token with no type, or a type
    // with no token, counts as signed out.
    return loginType != null && !Strings.isNullOrEmpty(accessToken);
  }

  public synchronized boolean isAuthenticatedValvovio() {
    return isAuthenticated() && LOGIN_TYPE_VALVOVIO.equals(loginType);
  }

  public synchronized boolean isAuthenticatedFacebook() {
    return isAuthenticated() && LOGIN_TYPE_FACEBOOK.equals(loginType);
  }

  /**
   * The server's id of the user; null when signed out.
   */
  @Nullable
  public synchronized String getUserId() {
    // The id and the token are returned only while authenticated, so a partly stored session
    // yields null.
    return isAuthenticated() ? userId : null;
  }

  /**
   * The token the server gave this session, sent with the user id on authenticated requests; null
   * when signed out.
   */
  @Nullable
  public synchronized String getAccessToken() {
    return isAuthenticated() ? accessToken : null;
  }

  /**
   * Changes the name in memory; {@link #saveSession()} stores it.
   *
   * @return whether the name changed
   */
  public synchronized boolean setName(String name) {
    // Objects.equal treats two nulls as equal, so setting the same value, or null over null,
    // returns false.
    boolean changed = !Objects.equal(userName, name);
    userName = name;
    return changed;
  }

  /**
   * Changes the email in memory; {@link #saveSession()} stores it.
   *
   * @return whether the email changed
   */
  public synchronized boolean setUserEmail(String email) {
    boolean changed = !Objects.equal(userEmail, email);
    userEmail = email;
    return changed;
  }

  /**
   * Stores the session as it is in memory and shows it in the login bar.
   */
  public void saveSession() {
    // The fields are written under the lock, so a concurrent sign-in or logout cannot mix two
    // sessions in storage. apply() writes to disk asynchronously.
    synchronized (this) {
      preferences.edit()
          .putString(KEY_LOGIN_TYPE, loginType)
          .putString(KEY_USER_ID, userId)
          .putString(KEY_USER_NAME, userName)
          .putString(KEY_USER_EMAIL, userEmail)
          .putString(KEY_ACCESS_TOKEN, accessToken)
          .apply();
    }
    // The bar is updated outside the lock and on the main thread, since saveSession may run on any
    // thread.
    updateLoginBarOnUiThread();
  }

  /**
   * Signs in the user the app's server signed in or registered: stores the session (the password
   * is not kept) and posts a {@link LoginEvent}.
   */
  public void setValvovioUser(Valvovio user) {
    Preconditions.checkNotNull(user);
    signIn(LOGIN_TYPE_VALVOVIO, user.uid, user.name, user.email, user.token);
  }

  private void signIn(String type, String id, @Nullable String name, @Nullable String email,
      String token) {
    // The token is checked before any field changes, so a rejected sign-in leaves the previous
    // session in place.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(token), "No access token");
    // All fields change under one lock, so readers see either the whole old session or the whole
    // new one.
    synchronized (this) {
      loginType = type;
      userId = id;
      userName = name;
      userEmail = email;
      accessToken = token;
    }
    saveSession();
    Log.i("Valvovio", "Signed in (" + type + "): " + id);
    // The event is posted after the session is saved, so subscribers already read the new user.
    // TheBus delivers it on the main thread from any caller.
    TheBus.get().post(new LoginEvent(this));
  }

  /**
   * Ends the session, here and in the stored preferences, and posts a {@link LogoutEvent}. It may
   * be called on any thread.
   */
  public void logout() {
    synchronized (this) {
      loginType = null;
      userId = null;
      userName = null;
      userEmail = null;
      accessToken = null;
      // commit() writes synchronously, unlike saveSession. That is why the login bar signs out on
      // a background thread. Clearing removes every key, so the next read finds no login type and
      // the user is signed out.
      preferences.edit().clear().commit();
    }
    Log.i("Valvovio", "Signed out");
    // The bar update and the event come after the lock is released, so main-thread code they
    // trigger can read the session without waiting.
    updateLoginBarOnUiThread();
    TheBus.get().post(new LogoutEvent(this));
  }

  /**
   * Facebook sign-in goes through {@link FacebookLogin}; a session it hands over is stored as a
   * Facebook login, and a sign-in it cannot do is told to the user.
   */
  public void signInWithFacebook(final Activity activity) {
    FacebookLogin.logIn(activity, new FacebookLogin.Callback() {
      @Override
      public void onSignedIn(String userId, String name, String accessToken) {
        // A Facebook login stores no email, so the display name falls back to the name or the id.
        signIn(LOGIN_TYPE_FACEBOOK, userId, name, null, accessToken);
      }

      @Override
      public void onUnavailable(String reason) {
        Log.w("Valvovio", "Facebook sign-in not done: " + reason);
        Toast.makeText(activity, R.string.authenticator_facebook_unavailable, Toast.LENGTH_LONG)
            .show();
      }
    });
  }

  /**
   * Offers to sign in or register.
   */
  public void askUserToAuthenticate(Activity activity) {
    showAuthenticateDialog(activity, activity.getString(R.string.authenticator_sign_in_message));
  }

  /**
   * @param reason the string resource telling why the user should sign in
   * @return true when signed in; otherwise offers to sign in or register, giving the reason, and
   *     returns false
   */
  public boolean checkAuthenticated(Activity activity, int reason) {
    // No dialog is shown when the user is already signed in.
    if (isAuthenticated()) {
      return true;
    }
    showAuthenticateDialog(activity, activity.getString(reason));
    return false;
  }

  private void showAuthenticateDialog(final Activity activity, String message) {
    new AlertDialog.Builder(activity)
        .setTitle(R.string.authenticator_sign_in)
        .setMessage(message)
        .setPositiveButton(R.string.authenticator_sign_in, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            openSignIn(activity);
          }
        })
        .setNeutralButton(R.string.authenticator_register, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The register screen's result reaches the activity's onActivityResult with
            // REQUEST_REGISTER.
            activity.startActivityForResult(new Intent(activity, RegisterActivity.class),
                REQUEST_REGISTER);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private static void openSignIn(Activity activity) {
    activity.startActivityForResult(new Intent(activity, SignInActivity.class), REQUEST_SIGN_IN);
  }

  /**
   * Makes the bar inflated from R.layout.login_bar the one that shows the session.
   *
   * @param reason the string resource shown while signed out
   * @return the bar shown before, for {@link #restoreLoginBar(LoginBar)}
   */
  @Nullable
  public LoginBar setupLoginBar(View barView, int reason, Activity activity) {
    return setupLoginBar((Button) barView.findViewById(R.id.login_bar_sign_in),
        (Button) barView.findViewById(R.id.login_bar_sign_out),
        barView.findViewById(R.id.login_bar_progress),
        (TextView) barView.findViewById(R.id.login_bar_label),
        reason, R.string.authenticator_sign_in, R.string.authenticator_sign_out, activity);
  }

  /**
   * Makes the given views the login bar that shows the session: while signed out the label shows
   * the reason and the sign-in button opens the sign-in screen; while signed in the label shows
   * the user and the sign-out button signs out, with the progress view shown meanwhile.
   *
   * @return the bar shown before, for {@link #restoreLoginBar(LoginBar)}
   */
  @Nullable
  public LoginBar setupLoginBar(Button signInButton, Button signOutButton, View progress,
      TextView label, int reason, int signInText, int signOutText, Activity activity) {
    // Only one bar is driven at a time. The caller keeps the returned bar and passes it to
    // restoreLoginBar when its screen leaves, so the earlier screen's bar is driven again.
    LoginBar previous = loginBar;
    loginBar = new LoginBar(signInButton, signOutButton, progress, label, reason, signInText,
        signOutText, activity);
    updateLoginBar();
    return previous;
  }

  /**
   * Makes the given bar, as {@link #setupLoginBar} returned it, again the one that shows the
   * session; null leaves no bar.
   */
  public void restoreLoginBar(@Nullable LoginBar bar) {
    // With null, session changes update no views until another bar is set up.
    loginBar = bar;
    updateLoginBar();
  }

  /**
   * Shows the session in the current login bar. Main thread only.
   */
  public void updateLoginBar() {
    if (loginBar != null) {
      loginBar.update(this);
    }
  }

  private void updateLoginBarOnUiThread() {
    App.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateLoginBar();
      }
    });
  }

  /**
   * The name, else the email, else the id of the signed-in user.
   */
  private synchronized String getDisplayName() {
    if (!Strings.isNullOrEmpty(userName)) {
      return userName;
    }
    // The fallback order is name, then email, then id, and an empty string when all three are
    // missing.
    return Strings.isNullOrEmpty(userEmail) ? Strings.nullToEmpty(userId) : userEmail;
  }

  /**
   * A set of views showing the session: a label, a sign-in and a sign-out button and a progress
   * view, on a screen. Made by {@link Authenticator#setupLoginBar}.
   */
  public static class LoginBar {
    private final Button signInButton;
    private final Button signOutButton;
    private final View progress;
    private final TextView label;
    private final int reason;
    private final Activity activity;

    private LoginBar(Button signInButton, Button signOutButton, View progress, TextView label,
        int reason, int signInText, int signOutText, final Activity activity) {
      this.signInButton = signInButton;
      this.signOutButton = signOutButton;
      this.progress = progress;
      this.label = label;
      this.reason = reason;
      this.activity = activity;
      signInButton.setText(signInText);
      signOutButton.setText(signOutText);
      signInButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openSignIn(activity);
        }
      });
      signOutButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          signOut();
        }
      });
    }

    /**
     * Signs out off the main thread, since clearing the stored session writes to disk.
     */
    private void signOut() {
      // Sign-out is hidden and progress shown at once, so a second tap cannot start a second
      // logout meanwhile.
      signOutButton.setVisibility(View.GONE);
      progress.setVisibility(View.VISIBLE);
      // The instance is fetched on the main thread, before the background work, and the same one
      // is passed to update.
      final Authenticator authenticator = Authenticator.get();
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          authenticator.logout();
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          // This runs on the main thread and updates this bar even when another bar has since
          // become the current one. logout itself updates the current bar.
          update(authenticator);
        }
      }.execute();
    }

    private void update(Authenticator authenticator) {
      boolean signedIn = authenticator.isAuthenticated();
      // Progress is hidden on every update, so a sign-out in progress ends with the buttons shown
      // again.
      progress.setVisibility(View.GONE);
      signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
      signOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
      if (signedIn) {
        label.setText(activity.getString(R.string.authenticator_signed_in_as,
            authenticator.getDisplayName()));
      } else {
        // The reason is a string resource id, passed as given to setupLoginBar.
        label.setText(reason);
      }
    }
  }
}
