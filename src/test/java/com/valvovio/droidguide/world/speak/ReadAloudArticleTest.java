/*
 * Opens the Port Amsel "Getting around" article page against a local GuideServer and drives
 * read-aloud from the page's options menu. The helpers rebuild the menu and look items up by
 * title, because the menu offers "Read to me" or "Stop reading" depending on whether reading is
 * on. The test answers the voice-data check and puts in a progress listener that only records
 * finished utterance ids. It then hands each id to the app's saved listener by hand, so the next
 * sentence starts only when the test allows it.
 */
package com.valvovio.droidguide.world.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

import com.google.common.base.Joiner;
import com.valvovio.droidguide.world.IntroActivity;
import com.valvovio.droidguide.world.TestSupport;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import standins.server.GuideServer;

/** The "Getting around" article of Port Amsel read aloud from its page's menu, and stopped. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudArticleTest {
  private GuideServer server;

  @Before
  public void start() throws Exception {
    TestSupport.installWorldGuide();
    server = TestSupport.startServer(new File("target/server-data"));
    // Marks Locale.UK as available on the shadow TextToSpeech before the test makes any engine
    // come up.
    ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
  }

  @After
  public void stop() {
    TestSupport.stopServer(server, false);
  }

  /**
   * Forces the options menu to be rebuilt, then returns the first item whose title equals the
   * text. It returns null when no item matches or the shadow has no menu yet.
   */
  private static MenuItem item(IntroActivity page, String title) {
    page.invalidateOptionsMenu();
    MenuBuilder menu = (MenuBuilder) shadowOf(page).getOptionsMenu();
    for (int i = 0; menu != null && i < menu.size(); i++) {
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  /**
   * Wrapped as a Callable so that TestSupport.await can repeat the menu lookup.
   */
  private static Callable<Boolean> shows(final IntroActivity page, final String title) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return item(page, title) != null;
      }
    };
  }

  private static void click(IntroActivity page, String title) {
    MenuItem item = item(page, title);
    // The assertion requires the menu to report the item as handled.
    assertTrue(((MenuBuilder) shadowOf(page).getOptionsMenu()).performItemAction(item, 0));
  }

  @Test
  public void theMenuReadsTheArticleAloudAndStops() throws Exception {
    final IntroActivity page = TestSupport.open(IntroActivity.class, "guide", "world",
        "location", "Port_Amsel", "activity_id", "gettingaround");
    TestSupport.await(shows(page, "Read to me"));
    click(page, "Read to me");

    // The voice check the page asks for passes and the engine comes up. It reads slowly: a
    // sentence is done only when the test says so.
    shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent,
        TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    final ShadowTextToSpeech tts = shadowOf(engine);
    // The app's own listener is saved before it is replaced, because the test later calls it
    // directly to end each sentence.
    UtteranceProgressListener app = tts.getUtteranceProgressListener();
    final Deque<String> read = new ArrayDeque<String>();
    engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String id) {
      }

      @Override
      public void onDone(String id) {
        read.add(id);
      }

      @Override
      public void onError(String id) {
      }
    });
    // Init success is delivered by hand, and the app then speaks its first sentence. The await
    // below relies on the shadow reporting that utterance to the recording listener.
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !read.isEmpty();
      }
    });
    // Handing the first id to the app's listener ends sentence one, so the app speaks sentence
    // two; the await then expects exactly two spoken texts.
    app.onDone(read.remove());
    TestSupport.await(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return tts.getSpokenTextList().size() == 2;
      }
    });
    // The joined text only serves as the failure message; each check looks for a substring of one
    // sentence.
    String spoken = Joiner.on(".").join(tts.getSpokenTextList());
    assertTrue(spoken, spoken.contains("The old town and the quay are best seen on foot")
        && spoken.contains("Bus line 2 runs from the station along the quay to the pier every 20"));

    // While the second sentence is read, stop stops the engine; that sentence's end starts none.
    TestSupport.await(shows(page, "Stop reading"));
    click(page, "Stop reading");
    // The engine must already be stopped before the outstanding sentence is ended.
    assertTrue(tts.isStopped());
    // The second sentence's end arrives after the stop. The final count of 2 shows that it started
    // no third sentence.
    app.onDone(read.remove());
    TestSupport.await(shows(page, "Read to me"));
    assertEquals(2, tts.getSpokenTextList().size());
  }
}
