package com.valvovio.droidguide.world;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvovio.droidguide.sensors.LocationRequester;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * The application. Code without a context of its own reaches the app through {@link #get()},
 * which is null only before the application has been created.
 */
public class App extends Application {
  private static App instance;

  /**
   * Seeded from the clock so ids of this process differ from those of earlier runs, whose pending
   * intents and notifications may still be around.
   */
  private static final AtomicInteger nextRequestId =
      new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));
  /**
   * Shifted by 10 bits so its seed differs from the request ids' seed. Masking with 0x3fffffff
   * keeps each seed below 2^30, leaving over 2^30 increments before the value turns negative.
   */
  private static final AtomicInteger nextNotificationId =
      new AtomicInteger((int) ((System.currentTimeMillis() >> 10) & 0x3fffffff));

  private static Handler mainHandler;

  @Nullable
  public static App get() {
    return instance;
  }

  /**
   * A request code no other pending intent of this process uses, so pending intents that differ
   * only in their extras don't replace each other.
   */
  public static int generateRequestId() {
    return nextRequestId.incrementAndGet();
  }

  /**
   * A notification id no other notification of this process uses. It is not remembered across
   * runs, so it suits notifications that are never updated after a restart.
   */
  public static int getVolatileNotificationId() {
    return nextNotificationId.incrementAndGet();
  }

  /**
   * Runs the action on the main thread: at once when called there, else as soon as the main
   * thread gets to it.
   */
  public static void runOnUiThread(Runnable action) {
    // A thread without a looper gets null here, so its action is posted.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action.run();
    } else {
      getMainHandler().post(action);
    }
  }

  /**
   * Synchronized: background threads may call runOnUiThread at the same moment, and only one
   * handler should be created.
   */
  private static synchronized Handler getMainHandler() {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    return mainHandler;
  }

  /**
   * Set here rather than in onCreate, so the app is there for content providers too, which are
   * created before Application.onCreate.
   */
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Content providers may call get() before onCreate; they find the app already set.
    instance = this;
  }

  /**
   * Starts the location requester here, on the main thread: its location listeners need a looper,
   * and user events, which read it, are also added from background threads.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    LocationRequester.get();
  }
}
