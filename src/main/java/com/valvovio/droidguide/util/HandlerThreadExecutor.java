package com.valvovio.droidguide.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs each command on the main (UI) thread, in the order given, so future callbacks may touch
 * views.
 */
public class HandlerThreadExecutor implements Executor {
  private final Handler handler;

  public HandlerThreadExecutor() {
    // The Handler is bound to the main looper whatever thread builds this executor, so commands
    // always run on the UI thread, one after another in posting order.
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void execute(Runnable command) {
    // post returns false only while the main looper is quitting. Throwing keeps the command from
    // being dropped without notice.
    if (!handler.post(command)) {
      throw new RejectedExecutionException("Main looper is exiting: " + command);
    }
  }
}
