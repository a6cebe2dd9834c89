/*
 * Opens WebViewActivity three ways and reads back, through Robolectric's WebView shadow, what it
 * loaded. Inline HTML is passed with loadDataWithBaseURL on the bundled asset folder and wrapped
 * in a page that links the bundled stylesheet and script. A relative url is resolved against the
 * asset folder, and an absolute one is loaded unchanged.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser: inline HTML wrapped with the bundled assets, or a page loaded by URL. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
  @Before
  public void installGuide() throws Exception {
    TestSupport.installWorldGuide();
  }

  private static ShadowWebView webOf(WebViewActivity screen) {
    return shadowOf((WebView) screen.findViewById(R.id.content));
  }

  @Test
  public void htmlIsWrappedWithTheAssetsAndUrlsAreLoaded() {
    WebViewActivity inline = TestSupport.open(WebViewActivity.class, "guide", "world",
        "html", "<p>Ferry times</p>");
    ShadowWebView.LoadDataWithBaseURL page = webOf(inline).getLastLoadDataWithBaseURL();
    // The asset folder as base URL lets the relative links in the wrapped page resolve to bundled
    // files.
    assertEquals("file:///android_asset/", page.baseUrl);
    assertTrue(page.data, page.data.contains("href=\"file:///android_asset/base.css\""));
    assertTrue(page.data, page.data.contains("src=\"file:///android_asset/place.js\""));
    assertTrue(page.data, page.data.contains("<body><p>Ferry times</p>"));

    // A path with no scheme gets the asset folder put in front of it.
    WebViewActivity byUrl = TestSupport.open(WebViewActivity.class, "guide", "world",
        "url", "about/index.html");
    assertEquals("file:///android_asset/about/index.html", webOf(byUrl).getLastLoadedUrl());
    WebViewActivity web = TestSupport.open(WebViewActivity.class, "guide", "world",
        "url", "http://lighthouse.example/");
    assertEquals("http://lighthouse.example/", webOf(web).getLastLoadedUrl());
  }
}
