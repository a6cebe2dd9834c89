package com.valvovio.droidguide.util;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * For Observable.retryWhen: resubscribes after each error, up to maxRetries times, waiting
 * initialDelaySeconds before the first retry and twice as long before each next one. The error
 * after the last retry is passed on.
 */
public class RetryWithBackoff implements Func1<Observable<? extends Throwable>, Observable<?>> {
  private final int maxRetries;
  private final int initialDelaySeconds;
  /**
   * Counts retries for the life of this instance, so one instance allows maxRetries in all.
   */
  private int retryCount;

  public RetryWithBackoff(int maxRetries, int initialDelaySeconds) {
    this.maxRetries = maxRetries;
    this.initialDelaySeconds = initialDelaySeconds;
  }

  @Override
  public Observable<?> call(Observable<? extends Throwable> errors) {
    return errors.flatMap(new Func1<Throwable, Observable<?>>() {
      @Override
      public Observable<?> call(Throwable error) {
        // With maxRetries 0, the first error is passed on at once.
        if (retryCount >= maxRetries) {
          return Observable.error(error);
        }
        // The cast to long comes before the shift. With initialDelaySeconds 2 the waits are 2, 4
        // and 8 s.
        long delay = (long) initialDelaySeconds << retryCount;
        retryCount++;
        Log.i("Valvovio", "Retry " + retryCount + " of " + maxRetries + " in " + delay + "s after: "
            + error);
        // The timer's single emission makes retryWhen resubscribe. The error returned above ends
        // the stream instead.
        return Observable.timer(delay, TimeUnit.SECONDS);
      }
    });
  }
}
