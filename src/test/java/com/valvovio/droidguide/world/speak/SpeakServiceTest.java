/*
 * Tests SpeakService directly on a plain activity. A passing voice-data result for request code
 * 2204 brings up the singleton service and its TextToSpeech, and text is then read sentence by
 * sentence. The tests cover starting and stopping, resuming a paused reading in its last sentence,
 * and stopping from ShutUpActivity. Before each test the static instance field is cleared by
 * reflection, and each test registers Locale.UK on the shadow engine before delivering the result.
 */
package com.valvovio.droidguide.world.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeakServiceTest {

  /**
   * The service is a process-wide singleton that keeps the TextToSpeech of the test that made it;
   * each test starts without one, so that the voice check makes a new one on the new engine.
   */
  @Before
  public void forgetService() throws Exception {
    // getDeclaredField finds the field whatever its access modifier. If the field is renamed it
    // throws NoSuchFieldException, and every test fails in setup.
    Field field = SpeakService.class.getDeclaredField("instance");
    field.setAccessible(true);
    // A null target object addresses the static field, and the second null clears it.
    field.set(null, null);
  }

  @Test
  public void readAloudStartsSentenceBySentenceAndStops() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
    // The engine's voice check passed: the service comes up.
    assertTrue(SpeakService.onActivityResult(2204, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS,
        activity, new Intent()));
    // getInstance can return null, which is why it is asserted here; the other tests use
    // getInstanceOrFail.
    SpeakService service = SpeakService.getInstance();
    assertNotNull(service);

    // HTML with two sentences: the engine receives only the first, without the tags and the
    // period, while isSpeaking is asked about the whole original text.
    String text = "<p>The old town. The harbour.</p>";
    service.speakIfNotAlready("Testland", text);
    assertTrue(service.isSpeaking(text));
    ShadowTextToSpeech tts = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertEquals("The old town", tts.getLastSpokenText());

    service.stopIfSpeaking(text);
    assertFalse(service.isSpeaking(text));
    assertTrue(tts.isStopped());
  }

  @Test
  public void readingResumedInItsLastSentenceEnds() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
    SpeakService.onActivityResult(2204, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, activity,
        new Intent());
    SpeakService service = SpeakService.getInstanceOrFail();
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The service's own listener is kept so the wrapper below can pass events on to it
    // selectively.
    final UtteranceProgressListener engine = Shadows.shadowOf(tts).getUtteranceProgressListener();
    // The engine reports nothing of the sentence that pause stopped.
    final boolean[] reporting = {false};
    // The wrapper drops every onDone while reporting is false, so the sentence cut off by pause
    // reports nothing to the service.
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String utteranceId) {
      }

      @Override
      public void onDone(String utteranceId) {
        if (reporting[0]) {
          engine.onDone(utteranceId);
        }
      }

      @Override
      public void onError(String utteranceId) {
      }
    });
    service.speakIfNotAlready("Testland", "Hello");
    service.pause();
    // Runs the work that pause posted to the main looper before reporting is switched on.
    ShadowLooper.idleMainLooper();
    reporting[0] = true;
    // Resume speaks the only sentence again, and its onDone now reaches the service, which has no
    // sentence left and ends reading.
    service.resume();
    ShadowLooper.idleMainLooper();
    assertFalse(service.isSpeaking("Hello"));
  }

  @Test
  public void theNotificationsStopButtonStopsReading() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
    SpeakService.onActivityResult(2204, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, activity,
        new Intent());
    SpeakService service = SpeakService.getInstanceOrFail();
    service.speak("Testland", "One. Two.");

    // The intent carries STOP_ACTION under ACTION_EXTRA, and setup() runs ShutUpActivity with it;
    // the service must no longer be speaking afterwards.
    Intent stop = new Intent().putExtra(ShutUpActivity.ACTION_EXTRA, ShutUpActivity.STOP_ACTION);
    Robolectric.buildActivity(ShutUpActivity.class, stop).setup();
    assertFalse(service.isSpeaking("One. Two."));
  }
}
