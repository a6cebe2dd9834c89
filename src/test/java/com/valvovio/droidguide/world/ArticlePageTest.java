/*
 * Robolectric tests that article pages show text from the bundled guide or from a local
 * GuideServer, which is started before each test and stopped after it. Pages render into WebViews,
 * so webText walks the view tree and joins the HTML last given to each WebView, and the tests poll
 * that text with TestSupport.await until the expected phrase appears. The last test points the
 * droidguide.server system property at a closed port and then back at the server, to show that a
 * failed place fetch is tried again rather than kept.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvovio.droidguide.world.article.ArticleFragment;
import com.valvovio.droidguide.world.location.FeatureDownloadService;
import com.valvovio.droidguide.world.location.Poi;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standins.server.GuideServer;

/** Articles: a category's intro on the bundled guide, and a place's article from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticlePageTest {
  /**
   * Each test gets its own server, serving the files under target/server-data.
   */
  private GuideServer server;

  @Before
  public void start() throws Exception {
    TestSupport.installWorldGuide();
    server = TestSupport.startServer(new File("target/server-data"));
  }

  @After
  public void stop() {
    TestSupport.stopServer(server, false);
  }

  /** The text of every web view under the view, as loaded. */
  private static String webText(View view) {
    // A WebView is a leaf: its text is the data of the last loadDataWithBaseURL call that the
    // Robolectric shadow recorded, or empty if nothing was loaded that way, so a page loaded only
    // by URL counts as empty.
    if (view instanceof WebView) {
      ShadowWebView.LoadDataWithBaseURL loaded =
          shadowOf((WebView) view).getLastLoadDataWithBaseURL();
      return loaded == null ? "" : loaded.data;
    }
    // Other views add no text of their own; a ViewGroup adds its children's text depth first, in
    // child order.
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        text.append(webText(((ViewGroup) view).getChildAt(i)));
      }
    }
    return text.toString();
  }

  @Test
  public void aCategoryIntroShowsItsArticle() throws Exception {
    final IntroActivity intro = TestSupport.open(IntroActivity.class, "guide", "world",
        "location", "Port_Amsel", "activity_id", "gettingaround");
    assertFalse(intro.isFinishing());
    // The page loads asynchronously, so the check is polled rather than asserted once.
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return webText(intro.findViewById(android.R.id.content)).contains("Bus line 2");
      }
    });
  }

  @Test
  public void aPlacesArticleIsFetchedFromTheStandInAndShown() throws Exception {
    // Fetches the place through the download service with a ten-second limit; get throws
    // ExecutionException or TimeoutException if the place does not arrive.
    Poi lighthouse = FeatureDownloadService.get().poiFuture("poi_lighthouse").get(10, TimeUnit.SECONDS);
    assertTrue(lighthouse.hasArticle());
    assertEquals("/poi/Port_Amsel/poi_lighthouse", lighthouse.getUrl());
    final IntroActivity host = TestSupport.open(IntroActivity.class, "guide", "world",
        "location", "Port_Amsel", "activity_id", "history");
    final ArticleFragment fragment = new ArticleFragment();
    Bundle args = new Bundle();
    // The fragment is given the place under the "provider" key; putSerializable compiles here only
    // because Poi is Serializable.
    args.putSerializable("provider", lighthouse);
    fragment.setArguments(args);
    // commitNow runs the transaction at once instead of queueing it, so the fragment is in place
    // before polling starts.
    host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
        .commitNow();
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return webText(fragment.getView()).contains("112 steps lead up");
      }
    });
    // Once the first phrase shows, the page has loaded, so the second phrase is checked directly,
    // and a failure message shows the whole text.
    String shown = webText(fragment.getView());
    assertTrue(shown, shown.contains("Come an hour before sunset"));
  }

  @Test
  public void aPlaceThatFailedToLoadLoadsOnTheNextTry() throws Exception {
    // Binding port 0 takes a free port from the OS, and closing it leaves a port where nothing
    // listens, so connections to it are refused.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    System.setProperty("droidguide.server", "http://127.0.0.1:" + closed.getLocalPort());
    try {
      // This fetch must fail with an ExecutionException that wraps the connection error.
      FeatureDownloadService.get().poiFuture("poi_anker").get(10, TimeUnit.SECONDS);
      fail("loaded from a closed port");
    } catch (ExecutionException expected) {
      // The server is not there.
    }
    // From here on, fetches go to the live server.
    System.setProperty("droidguide.server", server.getUrl());
    // The failure is dropped from the cache just after it is reported, so the next tries load it.
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        try {
          return "Hotel Ankerplatz".equals(FeatureDownloadService.get().poiFuture("poi_anker")
              .get(10, TimeUnit.SECONDS).getName());
        } catch (ExecutionException stillCached) {
          return false;
        }
      }
    });
  }
}
