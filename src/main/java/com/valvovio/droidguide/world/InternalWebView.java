package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView for the guide's own HTML. Links in local content (the guide's pages, loaded from
 * file:///android_asset/) go through {@link UrlDispatcher}, so guide links open the app's screens
 * and web links open outside; while a web page is showing, its web links load in place.
 * Callers that need to hear about page loads set a thin WebViewClient, which gets the page events
 * while this view keeps deciding where links go.
 */
public class InternalWebView extends WebView {
  private static final String ASSET_BASE_URL = "file:///android_asset/";

  private WebViewClient thinClient;

  public InternalWebView(Context context) {
    super(context);
    init();
  }

  public InternalWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public InternalWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // The shared page script (place.js, with jQuery) needs JavaScript.
    getSettings().setJavaScriptEnabled(true);
    // This client does the link dispatching. setWebViewClient would replace it, so callers use
    // setThinWebViewClient.
    setWebViewClient(new DispatchingClient());
  }

  /**
   * Sets the client that is told about page loads; link handling stays with this view.
   */
  public void setThinWebViewClient(WebViewClient client) {
    thinClient = client;
  }

  /**
   * Shows an HTML body fragment in the app's page frame (base stylesheet and scripts), with
   * relative links resolved against the assets.
   */
  public void loadHtml(String html) {
    // The asset base lets the page frame's relative stylesheet and script paths load. The current
    // URL then starts with "file:", so its web links are dispatched.
    loadDataWithBaseURL(ASSET_BASE_URL, WebViewActivity.prepareContent(html), "text/html",
        "UTF-8", null);
  }

  private static boolean isWebUrl(String url) {
    return url.startsWith("http:") || url.startsWith("https:");
  }

  private Activity findActivity() {
    Context context = getContext();
    // A view's context may be a wrapper such as a themed context; unwrap it until an Activity
    // shows up. This gives null for an application context.
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  private class DispatchingClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Browsing: web links and redirects of a web page stay in this view; only the guide's own
      // file:// content hands its links on.
      String current = view.getUrl();
      // With no page loaded yet (current null), a web URL also loads in place.
      if (isWebUrl(url) && (current == null || !current.startsWith("file:"))) {
        return false;
      }
      Activity activity = findActivity();
      if (activity == null) {
        // With no activity to start a screen from, let the WebView load the link itself.
        return false;
      }
      UrlDispatcher.dispatch(activity, url);
      // True stops the WebView from loading the URL; the dispatcher has taken it.
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      if (thinClient != null) {
        thinClient.onPageStarted(view, url, favicon);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (thinClient != null) {
        thinClient.onPageFinished(view, url);
      }
    }

    /**
     * Only this deprecated overload is forwarded to the thin client.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      if (thinClient != null) {
        thinClient.onReceivedError(view, errorCode, description, failingUrl);
      }
    }
  }
}
