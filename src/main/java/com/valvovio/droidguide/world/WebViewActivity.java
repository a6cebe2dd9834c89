/*
 * Shows either a given HTML string or a URL in an in-app web view, with cookies kept and synced.
 * Intent extras choose the content: "html" wins over "url", and "jsurl" is loaded after each
 * finished page. prepareContent wraps HTML fragments in a page that loads the bundled stylesheet
 * and scripts. Back first walks the web view's own history.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Locale;

import javax.annotation.Nonnull;

public class WebViewActivity extends TrackedFragmentActivity {

    /**
     * Added to every page's head by prepareContent, so fragments can rely on the bundled
     * stylesheet and scripts.
     */
    private static final String COMMON_SNIPPET =
            "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n" +
                    "<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n";

    private InternalWebView webView;
    private ContentLoadingProgressBar progressBar;

    private void enableCookiesInWebViews(@Nonnull WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies need a separate per-view switch from API 21 on; older versions
            // have only the global setting.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Unlike the dispatcher's internal helper, this intent also carries the current guide.
     */
    public static Intent getWebViewIntent(TrackedFragmentActivity context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("guide", LocationStore.getGuideFromActivity(context));
        intent.putExtra("url", url);
        return intent;
    }

    public static String prepareContent(CharSequence content) {
        return prepareContent(content, null);
    }

    /**
     * Builds head, optional extra head markup, then body; for example, content "<p>x</p>" with no
     * extra head gives the common snippet followed by a body holding "<p>x</p>".
     */
    public static String prepareContent(CharSequence content, CharSequence extraHead) {
        StringBuilder result = new StringBuilder("<html><head>\n");
        result.append(COMMON_SNIPPET);
        if (extraHead != null) {
            result.append(extraHead);
        }
        result.append("\n</head><body>").append(content).append("\n</body></html>");
        return result.toString();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the loaded pages first and leaves the activity only when there is no
        // page history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the activity starts for the first time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);
        webView = (InternalWebView) findViewById(R.id.content);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);

        enableCookiesInWebViews(webView);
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

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        // Pushes the cookies to storage when the screen is paused, in addition to the sync after
        // each finished page.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The client and content are set in onStart, so the page loads again each time the
        // activity becomes visible.
        final String jsUrl = getIntent().getStringExtra("jsurl");
        webView.setThinWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The script URL is not loaded again when the finished URL is that script URL
                // itself.
                if (!Strings.isNullOrEmpty(jsUrl) && !jsUrl.equals(url)) {
                    webView.loadUrl(jsUrl);
                }
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.hide();
                }
                // For pages on one particular mobile host, this script hides an overlay element
                // and re-enables scrolling.
                if (url.startsWith("http://m.yelp")) {
                    webView.loadUrl("javascript:$('#fullscreen-pitch').hide();" +
                            "$('#wrap').classList.remove('no-scroll');");
                }
                CookieSyncManager.getInstance().sync();
            }
        });

        final String htmlContent = getIntent().getStringExtra("html");

        if (htmlContent != null) {
            Log.i("Valvovio", "Loading html");
            // HTML strings are loaded without the progress bar, so it is hidden outright instead
            // of being shown and hidden.
            progressBar.setVisibility(View.GONE);
            webView.loadHtml(htmlContent);
        } else {
            String url = getIntent().getStringExtra("url");
            Log.i("Valvovio", "Loading URL: " + url);
            if (!url.startsWith("file://") && !url.toLowerCase(Locale.US).startsWith("http") && !url.startsWith("//")) {
                url = "file:///android_asset/" + url;
            }
            progressBar.show();
            webView.loadUrl(url);
        }
    }
}
