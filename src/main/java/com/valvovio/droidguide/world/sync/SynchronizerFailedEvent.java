/*
 * Posted when a sync fails, carrying the recorded exception for subscribers.
 */
package com.valvovio.droidguide.world.sync;

public class SynchronizerFailedEvent {
  private Throwable exception;

  public SynchronizerFailedEvent(Throwable e) {
    exception = e;
  }

  public Throwable getException() {
    return exception;
  }
}
