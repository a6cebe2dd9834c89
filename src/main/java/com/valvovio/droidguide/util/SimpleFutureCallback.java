package com.valvovio.droidguide.util;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

/**
 * A FutureCallback for callers that only act on success; a failure is logged.
 */
public abstract class SimpleFutureCallback<T> implements FutureCallback<T> {
  /**
   * Empty by default, so subclasses override only the side they need.
   */
  @Override
  public void onSuccess(T result) {
  }

  @Override
  public void onFailure(Throwable t) {
    // A subclass that overrides onFailure loses this log unless it calls super.
    Log.e("Valvovio", "Future failed", t);
  }
}
