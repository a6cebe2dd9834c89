package com.valvovio.droidguide.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.authentication.Authenticator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;

/**
 * Connectivity checks and the HTTP calls to the app's servers. Every request carries the app's
 * user agent; authenticated requests also carry the signed-in session's credentials as HTTP basic
 * authorization, the user id as the user name and the access token as the password. The request
 * methods block and must run off the UI thread.
 */
public class Network {
  /** Calendar dates as the servers send and expect them, e.g. "2015-06-30". */
  public static final FastDateFormat DATE_FORMAT_ISO8601 = FastDateFormat.getInstance("yyyy-MM-dd");

  /**
   * The charset in the media type makes OkHttp encode the JSON string as UTF-8.
   */
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * One client is shared by every request, so connections and threads are pooled. Reads and writes
   * may take 60 s, twice the connect timeout.
   */
  private static final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .build();

  /**
   * Built on first use and then kept; see getUserAgent.
   */
  private static String userAgent;

  /**
   * Returns true when a network connection is up. Otherwise shows a dialog saying the internet is
   * needed and returns false.
   */
  public static boolean checkInternetConnectivity(Activity activity) {
    return checkInternetConnectivity(activity, R.string.network_internet_required);
  }

  /**
   * Like {@link #checkInternetConnectivity(Activity)}, with messageResId as the dialog's text.
   */
  public static boolean checkInternetConnectivity(Activity activity, int messageResId) {
    return checkInternetConnectivity(activity, messageResId, false);
  }

  /**
   * Like {@link #checkInternetConnectivity(Activity, int)}; with finishActivityOnDismiss the
   * activity finishes once the user dismisses the dialog.
   */
  public static boolean checkInternetConnectivity(final Activity activity, int messageResId,
      final boolean finishActivityOnDismiss) {
    if (hasInternetConnectivity(activity)) {
      return true;
    }
    // Showing a dialog on a finishing activity can fail because its window may be going away. The
    // dialog is skipped, but false is still returned.
    if (!activity.isFinishing()) {
      AlertDialog dialog = new AlertDialog.Builder(activity)
          .setTitle(R.string.network_no_connection)
          .setMessage(messageResId)
          .setPositiveButton(android.R.string.ok, null)
          .create();
      if (finishActivityOnDismiss) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface d) {
            activity.finish();
          }
        });
      }
      dialog.show();
    }
    return false;
  }

  /**
   * Fetches url without credentials and returns the body.
   *
   * @throws IOException when the request fails or the status is not 2xx.
   */
  public static String download(String url) throws IOException {
    Response response = makeRequest(url, null, false);
    // The body is never read on this path, so the response is closed here to free the connection.
    if (!response.isSuccessful()) {
      response.close();
      throw new IOException("Bad response for " + url + ": " + response.code() + " "
          + response.message());
    }
    return getResponseAndClose(response);
  }

  /**
   * Coordinates as request parameters: six decimals with a dot, whatever the locale.
   */
  public static String formatLatLng(double latOrLng) {
    // Locale.US keeps the decimal point a dot: 12.5 gives "12.500000", where a German locale would
    // give "12,500000".
    return String.format(Locale.US, "%.6f", latOrLng);
  }

  /**
   * Reads the whole body whatever the status, and closes the response. Null when there is no body.
   */
  @Nullable
  public static String getResponseAndClose(Response response) throws IOException {
    try {
      ResponseBody body = response.body();
      // string() reads the whole body into memory, in the charset the response names, or UTF-8 by
      // default.
      return body == null ? null : body.string();
    } finally {
      // Closed even when reading fails.
      response.close();
    }
  }

  public static boolean hasInternetConnectivity() {
    return hasInternetConnectivity(App.get());
  }

  public static boolean hasInternetConnectivity(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    // No connectivity service, or no active network, counts as offline.
    return info != null && info.isConnected();
  }

  /**
   * True only when the connection in use is Wi-Fi, so large downloads don't go over mobile data.
   */
  public static boolean hasWifiConnectivity() {
    return hasWifiConnectivity(App.get());
  }

  static boolean hasWifiConnectivity(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    // Only TYPE_WIFI counts; Ethernet or any other network type gives false.
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * True when the device can place phone calls.
   */
  public static boolean isTelephonyEnabled() {
    return isTelephonyEnabled(App.get());
  }

  static boolean isTelephonyEnabled(Context context) {
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      return false;
    }
    TelephonyManager telephony =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // A device can declare the telephony feature and still have no phone radio; PHONE_TYPE_NONE
    // catches that case.
    return telephony != null && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * With params a form POST, without a GET; the session's credentials go along.
   */
  public static Response makeAuthenticatedRequest(String url, @Nullable Map<String, String> params)
      throws IOException {
    FormBody form = null;
    if (params != null) {
      FormBody.Builder builder = new FormBody.Builder();
      for (Map.Entry<String, String> param : params.entrySet()) {
        // Null values are left out of the form. A map holding only nulls still posts an empty
        // form, so the request is a POST, not a GET.
        if (param.getValue() != null) {
          builder.add(param.getKey(), param.getValue());
        }
      }
      form = builder.build();
    }
    return makeRequest(url, form, true);
  }

  /**
   * With json a POST of that JSON text, without a GET; the session's credentials go along.
   */
  public static Response makeAuthenticatedRequest(String url, @Nullable String json)
      throws IOException {
    // A null json makes this a GET, not a POST with an empty body.
    RequestBody body = json == null ? null : RequestBody.create(JSON, json);
    return makeRequest(url, body, true);
  }

  /**
   * A GET when body is null, otherwise a POST of body. The response is returned whatever its
   * status; the caller must close it, e.g. through {@link #getResponseAndClose(Response)}.
   *
   * @param authenticated whether to send the signed-in session's credentials.
   * @throws IOException when no response arrives.
   */
  public static Response makeRequest(String url, @Nullable RequestBody body, boolean authenticated)
      throws IOException {
    // Every URL passes through serverUrl, so the server property redirects all calls made here.
    Request.Builder builder = new Request.Builder().url(serverUrl(url));
    setUserAgent(builder);
    if (authenticated) {
      // Without a session the request is still sent, only without an Authorization header.
      String credentials = getCredentials();
      if (credentials != null) {
        builder.header("Authorization", credentials);
      }
    }
    if (body != null) {
      builder.post(body);
    }
    // execute blocks the calling thread. An IOException means no response arrived; an HTTP error
    // status still returns normally.
    return client.newCall(builder.build()).execute();
  }

  /**
   * Returns null for a missing key or a JSON null, where JSONObject.optString gives "" or "null".
   */
  @Nullable
  public static String optString(JSONObject object, String key) {
    // isNull is true both for a missing key and for a JSON null value.
    if (object.isNull(key)) {
      return null;
    }
    // A non-string value comes back in its string form; a number 5 gives "5".
    return object.optString(key);
  }

  /**
   * The URL with its scheme and host replaced by the system property "droidguide.server" (for
   * example "http://127.0.0.1:8080", the stand-in server on this machine) when it is set; unset,
   * or for a URL that isn't http(s), the URL unchanged. Every request to a server goes through it.
   */
  public static String serverUrl(@Nullable String url) {
    String server = System.getProperty("droidguide.server");
    if (Strings.isNullOrEmpty(server) || url == null) {
      return url;
    }
    return url.replaceFirst("(?i)^https?://[^/?#]*",
        Matcher.quoteReplacement(server.replaceFirst("/+$", "")));
  }

  public static void setUserAgent(Request.Builder builder) {
    builder.header("User-Agent", getUserAgent());
  }

  /**
   * UTF-8 form encoding, for query values and path segments. Null encodes as "".
   */
  public static String urlEncode(@Nullable String s) {
    try {
      // Form encoding turns a space into "+", not "%20".
      return URLEncoder.encode(Strings.nullToEmpty(s), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch can't be reached.
      throw new AssertionError(e);
    }
  }

  @Nullable
  private static NetworkInfo getActiveNetworkInfo(Context context) {
    ConnectivityManager connectivity =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return connectivity == null ? null : connectivity.getActiveNetworkInfo();
  }

  /**
   * The Authorization header value for the signed-in session, or null when there is no session.
   */
  @Nullable
  private static String getCredentials() {
    Authenticator authenticator = Authenticator.get();
    String userId = authenticator.getUserId();
    String token = authenticator.getAccessToken();
    // An empty user id or an empty token counts as no session; basic authorization needs both.
    if (Strings.isNullOrEmpty(userId) || Strings.isNullOrEmpty(token)) {
      return null;
    }
    // Gives "Basic " followed by the Base64 of "userId:token".
    return Credentials.basic(userId, token);
  }

  /**
   * For example "DroidGuide/3.2 (Android 14; Pixel 7)".
   */
  private static synchronized String getUserAgent() {
    // Built once per process. The method is synchronized, so every thread sees the one cached
    // value.
    if (userAgent == null) {
      String version = Analytics.getPackageVersion();
      // A missing version reads as "0", so the agent keeps its shape.
      userAgent = "DroidGuide/" + (Strings.isNullOrEmpty(version) ? "0" : version)
          + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
    return userAgent;
  }
}
