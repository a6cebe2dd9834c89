/*
 * Shows a tapped push notification inside the app and offers to open its URL. onCreate reads the
 * extras set by GcmIntentService, logs a display event, renders the escaped title and text in a
 * transparent WebView, and wires up the close and open buttons. URLs starting with "//" are
 * rewritten to the website and opened directly. Other URLs get an open button only when
 * canHandleUrl accepts them, and a tap then passes the URL to UrlDispatcher.
 */
package com.valvovio.droidguide.world.notifications;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.location.UserEvent;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show contents of the notification in our own UI.
 */
public class NotificationActivity extends Activity {

  /**
   * Rejects empty URLs and "//" URLs. Outside the world guide, every other URL passes. Inside it,
   * a "/"-relative URL passes only if it starts with "/loc/" or the notification's location lies
   * in an offline guide. For example, in the world guide "/tips" with no guide gives false, while
   * "/loc/42" gives true.
   */
  private boolean canHandleUrl(String url, String guideId) {
    return !Strings.isNullOrEmpty(url) && !isValvovioWebUrl(url) &&
        (!LocationStoreInstaller.isWorldGuide() || !url.startsWith("/") ||
            !Strings.isNullOrEmpty(guideId) || url.startsWith("/loc/"));
  }

  /**
   * Returns null when the notification carried no location id; otherwise returns whatever the
   * offline guide lookup gives for that id.
   */
  private String getGuideContainingLocation() {
    String slimLocationId = getIntent().getStringExtra("location");
    if (Strings.isNullOrEmpty(slimLocationId)) {
      return null;
    }
    return LocationStoreInstaller.getOfflineGuideContaining(slimLocationId);
  }

  private boolean isValvovioWebUrl(String url) {
    return !Strings.isNullOrEmpty(url) && url.startsWith("//");
  }

  /**
   * Clears the background and switches the view to software layer rendering.
   */
  private void setWebViewTransparent(WebView webView) {
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final String url = getIntent().getStringExtra("url");
    if (isValvovioWebUrl(url)) {
      UrlDispatcher
          .openUrlInternally("http://www.travelguide.example/" + url.substring("//".length()), NotificationActivity.this);
      finish();
    }
    setContentView(R.layout.notification);
    String notificationId = getIntent().getStringExtra("notification_id");
    final String contentText = getIntent().getStringExtra("contentText");
    final JSONObject details = new JSONObject();
    try {
      // nullToEmpty keeps every key present, because JSONObject.put with a null value removes the
      // key instead of storing it.
      details.put("n_id", Strings.nullToEmpty(notificationId));
      details.put("message", Strings.nullToEmpty(contentText));
      details.put("url", Strings.nullToEmpty(url));
    } catch (JSONException e) {
      Log.e("TravelGuide", "Failed to prepare user event for APN display", e);
    }
    // The same details object is reused for the "openurl" event logged by the open button.
    UserEvent.addUserEvent("APN", "display", (String) null, details);
    final WebView webView = (WebView) findViewById(R.id.webView);
    // Title and text are HTML-escaped, so characters such as < and & show literally instead of
    // being read as markup.
    webView.loadDataWithBaseURL(null,
        String.format("<h1>%s</h1><p>%s</p>", TextUtils.htmlEncode(String.valueOf(getIntent().getStringExtra("title"))),
            TextUtils.htmlEncode(String.valueOf(contentText))), "text/html", "UTF-8",
        null);
    setWebViewTransparent(webView);
    // Transparency is applied again once the page finishes loading.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        setWebViewTransparent(webView);
      }
    });
    Button closeButton = (Button) findViewById(R.id.close);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    final Button openButton = (Button) findViewById(R.id.open);
    final String guideId = getGuideContainingLocation();
    // Records the resolved guide, possibly null, on this activity's intent, where code given this
    // activity can read it.
    getIntent().putExtra("guide", guideId);
    if (!canHandleUrl(url, guideId)) {
      Log.w("TravelGuide", "Cannot handle notification URL: " + url);
      openButton.setVisibility(View.GONE);
    } else {
      openButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UserEvent.addUserEvent("APN", "openurl", (String) null, details);
          UrlDispatcher.dispatch(NotificationActivity.this, url);
        }
      });
    }
  }
}
