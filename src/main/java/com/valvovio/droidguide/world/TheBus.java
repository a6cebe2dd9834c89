package com.valvovio.droidguide.world;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event bus. Subscribers are screens, so every event is delivered on the main thread:
 * a post made on the main thread is delivered at once, a post made on any other thread is handed
 * to the main thread and delivered there.
 */
public class TheBus extends Bus {
  private static TheBus instance;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private TheBus() {
    // Posts reach the underlying bus on the main thread only; registering is allowed anywhere.
    super(ThreadEnforcer.ANY, "droidguide");
  }

  public static synchronized TheBus get() {
    // This is synchronized so that two threads asking at once cannot create two buses.
    if (instance == null) {
      instance = new TheBus();
    }
    return instance;
  }

  /**
   * Delivers the event on the main thread, after whatever the main thread is doing now, even when
   * called on the main thread.
   */
  public static void postOnMainThread(Object event) {
    get().deliverLater(event);
  }

  @Override
  public void post(Object event) {
    // On the main thread the event reaches the subscribers before post() returns.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      super.post(event);
    } else {
      deliverLater(event);
    }
  }

  private void deliverLater(final Object event) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // This calls Bus.post directly, bypassing this class's post, so the event is delivered
        // here and not queued again.
        TheBus.super.post(event);
      }
    });
  }
}
