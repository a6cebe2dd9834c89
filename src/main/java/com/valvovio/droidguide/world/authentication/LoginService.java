/*
 * Static helpers that post form bodies to the sign-in or signup endpoint through Network and turn
 * the reply into a result. Each method builds its own form, reads the body and closes the
 * response, then checks the HTTP status. login hands back the parsed JSON or null, loginAnonymouse
 * signs in with the device id and key and returns only the access token, and signup maps failure
 * bodies to exceptions. No state is shared between calls, and each call returns only after the
 * response is read, so callers run them on a background thread.
 */
package com.valvovio.droidguide.world.authentication;

import android.util.Log;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.Device;
import com.valvovio.droidguide.util.Network;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {
  private static final String SIGN_IN_URL = "https://direct.guideapp.example/user/login/app.login.service";
  private static final String REGISTER_URL = "https://direct.guideapp.example/user/login/app.signup.service";

  /**
   * @return the login response, or null if the login was refused or the response was empty.
   */
  public static JSONObject login(String email, String password) throws IOException, JSONException {
    FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("email", email);
    formBuilder.add("password", password);
    Response response = Network.makeRequest(SIGN_IN_URL, formBuilder.build(), false);
    // The body is read and the response closed first; the status code and success flag stay
    // readable on the closed response for the checks below.
    String content = Network.getResponseAndClose(response);
    Log.d("Valvovio", "Anon login response: " + response.code());
    JSONObject ret = null; 
    // A refused login and an empty body both give null, so callers cannot tell them apart;
    // SignInActivity reports either as wrong credentials.
    if (!response.isSuccessful()) {
      Log.w("Valvovio", "Ignoring login response");
    } else {
      if (!Strings.isNullOrEmpty(content)) {
        ret = new JSONObject(content);
      } else {
        Log.w("Valvovio", "Empty login response");
      }
    }
    return ret;
  }

  /**
   * @return valvovio user access token
   * @throws IOException for anything from end-user connection issues to server bugs.
   * @throws JSONException for unexpected json structure in response. 
   */
  public static String loginAnonymouse() throws IOException, JSONException {
    FormBody.Builder formBuilder = new FormBody.Builder();
    Device device = Device.get();
    formBuilder.add("device_id", device.getId());
    formBuilder.add("device_key", device.getKey());
    // Uses the same sign-in endpoint as login, but identifies the caller by device id and key
    // instead of email and password.
    Response response = Network.makeRequest(SIGN_IN_URL, formBuilder.build(), false);
    String content = Network.getResponseAndClose(response);
    Log.d("Valvovio", "Anon login response: " + response.code());
    String ret = null;
    // A non-2xx status returns null rather than throwing, so a null token means the server
    // refused.
    if (!response.isSuccessful()) {
      Log.w("Valvovio", "Ignoring anon login response");
    } else {
      JSONObject json = new JSONObject(content);
      // getString throws JSONException when access_token is absent, which reaches the caller as
      // the documented parse failure.
      ret = json.getString("access_token");
    }
    return ret;
  }

  /**
   * @return valvovio user info including access token
   */
  public static Valvovio signup(String email, String name) throws IOException,
      EmailAlreadyRegisteredException, JSONException {
    FormBody.Builder formBuilder = new FormBody.Builder();
    formBuilder.add("email", email);
    formBuilder.add("name", name);
    Response response = Network.makeRequest(REGISTER_URL, formBuilder.build(), false);
    // The body is wrapped by Strings.nullToEmpty before the contains checks below run on it.
    String content = Strings.nullToEmpty(Network.getResponseAndClose(response));
    Log.d("Valvovio", "Register response: " + response.code());
    if (!response.isSuccessful()) {
      // Only a 400 body is searched for the markers, and password_not_set is checked first, so a
      // body holding both markers gets that message. A 400 without either marker, and every other
      // failing status, falls through to the IOException below.
      if (response.code() == 400) {
        if (content.contains("password_not_set")) {
          throw new EmailAlreadyRegisteredException("There is an account for this email address but there is currently no password set. We\u2019ve sent you an email with instructions.");
        } else if (content.contains("email_exists")) {
          throw new EmailAlreadyRegisteredException("We have an account for this email address, please click sign in below and reset your password.");
        }
      }
      throw new IOException(getBadResponseMessage(response));
    }
    JSONObject json = new JSONObject(content);
    String uid = json.getString("user_id");
    String token = json.getString("access_token");
    // An empty user_id or access_token passes getString but is still rejected here, so a success
    // status alone does not yield a user.
    if (Strings.isNullOrEmpty(uid) || Strings.isNullOrEmpty(token)) {
      throw new IOException(getBadResponseMessage(response));
    }
    // The password is null because signup sends none; the account is used through its token.
    return new Valvovio(email, name, null, uid, token);
  }

  /**
   * Builds the error text with the status line appended, e.g. a 500 reply ends with "500" and its
   * reason phrase on separate lines.
   */
  private static String getBadResponseMessage(Response response) {
    return "Please try again later. The server failed to respond.\n\n" + response.code() + "\n" + response.message();
  }
}
