/*
 * Keeps a single, lazily created wrapper around TextToSpeech that reads text aloud one sentence at
 * a time. requestInit starts the engine's data check with request code 2204, and onActivityResult
 * creates the instance only when that check passes. speak strips markup, splits the text on '.',
 * and plays the first piece. The engine's completion callback then plays each following piece,
 * until the piece tagged "last" finishes and clears the state. The speaking and paused flags, the
 * sentence iterator and lastSentence are shared between callers and that callback. While speaking,
 * an ongoing notification offers stop, pause or resume through ShutUpActivity.
 */
package com.valvovio.droidguide.world.speak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.valvovio.droidguide.Feedback;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.location.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("deprecation")
public class SpeakService {

  /**
   * This utterance id marks the final sentence, whose completion ends the reading.
   */
  private static final String LAST_UTTERANCE_ID = "last";

  private static SpeakService instance;

  /**
   * The engine is created in the constructor, so it exists exactly as long as the instance does.
   */
  private final TextToSpeech tts;

  private final NotificationManager notificationManager;
  private boolean speaking = false;
  private boolean paused = false;
  private Iterator<String> sentencesIterator;
  private int sentenceCounter = 0;
  private String title = null;
  /**
   * This is the sentence most recently sent to the engine, which resume replays after a pause.
   */
  private String lastSentence = null;

  /**
   * This is the hash of the raw text passed to speak, compared by isSpeaking.
   */
  private int lastTextHash;

  private final Handler handler;

  private SpeakService() {
    Context context = App.get();
    tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
      @Override
      public void onInit(int status) {
        // On failure the error is only logged, so no SpeakInitDoneEvent arrives.
        if (status != TextToSpeech.SUCCESS) {
          Log.e("Valvovio", "Could not initialize TextToSpeech: " + status);
        } else {
          TheBus.get().post(new SpeakInitDoneEvent());
        }
      }
    });
    tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
      @Override
      public void onUtteranceCompleted(String utteranceId) {
        // After the final sentence, the reading state is reset and the notification removed.
        // SpeakFinishedEvent goes through postOnMainThread so subscribers receive it on the main
        // thread.
        if (LAST_UTTERANCE_ID.equals(utteranceId)) {
          speaking = false;
          sentencesIterator = null;
          title = null;
          hideNotification();
          TheBus.postOnMainThread(new SpeakFinishedEvent());
        } else {
          // While paused, completions do not advance the reading. resume restarts it instead.
          if (!paused) {
            playNextSentence(false);
          }
        }
      }
    });

    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    handler = new Handler();
  }

  /**
   * Offers to install voice data. Cancel only closes the dialog.
   */
  private static void askUserToInstallData(int msgId, final Activity activity) {
    new AlertDialog.Builder(activity).setTitle(R.string.tts).setMessage(msgId)
        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            installLanguageData(activity);
          }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
      }
    }).show();
  }

  private String cleanText(String text) {
    // Html.fromHtml turns the markup left by Place.cleanText into plain text, so tags are not read
    // aloud.
    return Html.fromHtml(Place.cleanText(text, "Details")).toString();
  }

  /**
   * This returns null until onActivityResult has seen a passing data check.
   */
  @Nullable public synchronized static SpeakService getInstance() {
    return instance;
  }

  /**
   * Callers use this where the instance must already exist. It throws NullPointerException
   * otherwise.
   */
  @Nonnull public synchronized static SpeakService getInstanceOrFail() {
    if (instance == null) {
      throw new NullPointerException();
    }
    return instance;
  }

  private void hideNotification() {
    // The notification id 4002 matches the one used by showNotification.
    notificationManager.cancel(4002);
  }

  /**
   * If no activity handles the install intent, an error dialog shows the exception text and offers
   * to send it as feedback.
   */
  private static void installLanguageData(final Activity activity) {
    Intent installIntent = new Intent();
    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
    try {
      activity.startActivity(installIntent);
    } catch (ActivityNotFoundException e) {
      final String msg = activity.getString(R.string.failed_to_install_tts_data, e);
      AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.oops)
          .setMessage(msg)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              dialogInterface.dismiss();
            }
          }).setNeutralButton(R.string.send_feedback_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              Feedback.giveFeedback(activity, msg);
            }
          }).create();
      dialog.show();
    }
  }

  /**
   * This only reacts to request code 2204, and returns true only when the voice data check passed.
   * On a pass it logs the voice lists and creates the singleton if there is none yet. On failure
   * it prompts for installation and returns false.
   */
  public synchronized static boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
    if (requestCode == 2204) {
      if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        ArrayList<String> available = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
        if (available != null) {
          Log.i("Valvovio", "Available languages: " + Joiner.on(", ").join(available));
        }
        ArrayList<String> unavailable = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES);
        if (unavailable != null) {
          Log.i("Valvovio", "Unavailable languages: " + Joiner.on(", ").join(unavailable));
        }
        if (instance == null) {
          instance = new SpeakService();
        }
        return true;
      } else {
        askUserToInstallData(R.string.install_tts_data, activity);
      }
    }
    return false;
  }

  /**
   * Does nothing unless speaking is on and a piece remains. The piece gets the current counter as
   * its id, or "last" if nothing follows it. For "A. B." the pieces are "A", " B" and "", with ids
   * "0", "1" and "last".
   */
  private void playNextSentence(boolean newUtterance) {
    if (speaking && sentencesIterator != null && sentencesIterator.hasNext()) {
      lastSentence = sentencesIterator.next();
      String utteranceId = sentencesIterator.hasNext() ? String.valueOf(sentenceCounter) : LAST_UTTERANCE_ID;
      playSentence(newUtterance, lastSentence, utteranceId);
    }
  }

  /**
   * Flush mode drops anything already queued or playing, and add mode appends. The counter rises
   * for every piece sent, replays included.
   */
  private void playSentence(boolean newUtterance, String sentence, final String utteranceId) {
    HashMap<String, String> parameters = Maps.newHashMap();
    parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
    sentenceCounter++;
    int queueMode = newUtterance ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
    tts.speak(sentence, queueMode, parameters);
  }

  /**
   * The fragment is preferred, so its onActivityResult gets the reply. If the fragment throws
   * IllegalStateException, the error is logged and the activity is not tried. With both arguments
   * null, nothing happens.
   */
  public static void requestInit(final FragmentActivity activity, final Fragment fragment) {
    Intent checkIntent = new Intent();
    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    try {
      if (fragment != null) {
        try {
          fragment.startActivityForResult(checkIntent, 2204);
        } catch (IllegalStateException e) {
          Log.e("Valvovio", "Cannot start TTS_DATA activity using fragment", e);
        }
      } else if (activity != null) {
        activity.startActivityForResult(checkIntent, 2204);
      }
    } catch (ActivityNotFoundException e) {
      Log.w("Valvovio", "TTS not available", e);
    }
  }

  /**
   * Tries the locales in order and keeps the first the engine accepts with data present. It
   * returns null if none qualify or none are given.
   */
  @Nullable private Locale setLocale(Locale... loc) {
    for (Locale locale : loc) {
      int result = tts.setLanguage(locale);
      if (!(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)) {
        return locale;
      }
    }
    Log.e("Valvovio", "Failed to set TTS language");
    return null;
  }

  /**
   * Shown only while speaking, and made ongoing so it cannot be swiped away. Before Jelly Bean,
   * tapping it stops reading. Later versions show a stop action plus pause or resume, depending on
   * paused. The separate request codes keep the three PendingIntents from matching one another,
   * since they differ only in extras.
   */
  private void showNotification() {
    if (speaking) {
      Context context = App.get();
      String ticker = context.getString(R.string.reading, title);
      Intent stopIntent = new Intent(context, ShutUpActivity.class);
      stopIntent.putExtra(ShutUpActivity.ACTION_EXTRA, ShutUpActivity.STOP_ACTION);
      PendingIntent pStopIntent = PendingIntent.getActivity(context, 2210, stopIntent, PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notification_valvovio_small)
          .setTicker(ticker).setOngoing(true).setContentTitle(ticker);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        builder.setContentText(context.getString(R.string.select_to_stop_reading));
        builder.setContentIntent(pStopIntent);
      } else {
        builder.addAction(R.drawable.ic_button_stop, context.getString(R.string.stop), pStopIntent);
        if (!paused) {
          Intent pauseIntent = new Intent(context, ShutUpActivity.class);
          pauseIntent.putExtra(ShutUpActivity.ACTION_EXTRA, ShutUpActivity.PAUSE_ACTION);
          PendingIntent pPauseIntent = PendingIntent.getActivity(context, 2212, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
          builder.addAction(R.drawable.ic_button_pause, context.getString(R.string.pause), pPauseIntent);
        } else {
          Intent resumeIntent = new Intent(context, ShutUpActivity.class);
          resumeIntent.putExtra(ShutUpActivity.ACTION_EXTRA, ShutUpActivity.RESUME_ACTION);
          PendingIntent pResumeIntent = PendingIntent.getActivity(context, 2211, resumeIntent, PendingIntent.FLAG_IMMUTABLE);
          builder.addAction(R.drawable.ic_button_play, context.getString(R.string.resume), pResumeIntent);
        }
      }

      Notification notification = builder.build();
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(4002, notification);
    }
  }

  public boolean isLanguageAvailable(Locale language) {
    // Any result other than not supported counts as available, including missing data.
    return tts.isLanguageAvailable(language) != TextToSpeech.LANG_NOT_SUPPORTED;
  }

  public boolean isSpeaking(String text) {
    // This is a hack used to check if the service is speaking the passed text, without
    // storing a reference to the text.
    return speaking && text.hashCode() == lastTextHash;
  }

  /**
   * Stopping the engine cuts the current sentence but keeps lastSentence and the iterator, and the
   * refreshed notification swaps pause for resume.
   */
  public void pause() {
    tts.stop();
    paused = true;
    showNotification();
  }

  public void resume() {
    paused = false;
    if (lastSentence != null) {
      // The interrupted sentence is replayed from its start; unless it was the final one it gets a
      // non-final id, so its completion continues with the next sentence.
      String utteranceId = sentencesIterator != null && !sentencesIterator.hasNext() ? LAST_UTTERANCE_ID : "replayed";
      playSentence(false, lastSentence, utteranceId);
    } else {
      playNextSentence(false);
    }
    showNotification();
  }

  public void speak(String title, String text) {
    // British English is tried first, then American English.
    speak(title, text, Locale.UK, Locale.US);
  }

  /**
   * If no locale works, a toast is shown and any current reading state is left as it was.
   */
  public void speak(String title, @Nonnull String text, Locale... potentialLoc) {
    Preconditions.checkNotNull(text);
    Locale locale = setLocale(potentialLoc);
    if (locale == null) {
      Toast.makeText(App.get(), R.string.tts_data_missing, Toast.LENGTH_LONG).show();
    } else {
      lastTextHash = text.hashCode();
      String cleanText = cleanText(text);
      sentencesIterator = Splitter.on('.').split(cleanText).iterator();
      sentenceCounter = 0;
      // speaking must be set before playNextSentence, which does nothing otherwise. The title is
      // assigned before showNotification puts it in the ticker.
      speaking = true;
      paused = false;
      playNextSentence(true);
      this.title = title;
      showNotification();
    }
  }

  /**
   * This keeps a second request for the same text from restarting it from the top.
   */
  public void speakIfNotAlready(String title, @Nonnull String text) {
    if (!isSpeaking(text)) {
      speak(title, text);
    }
  }

  /**
   * Unlike the final-sentence completion, stopping posts no SpeakFinishedEvent, so callers refresh
   * their own UI.
   */
  public void stop() {
    tts.stop();
    speaking = false;
    sentencesIterator = null;
    paused = false;
    title = null;
    hideNotification();
  }

  /**
   * Stops only when this text is the one currently being read.
   */
  public void stopIfSpeaking(String text) {
    if (isSpeaking(text)) {
      stop();
    }
  }

}
