/*
 * Posted when a sync ends with no recorded error, flagging applied updates.
 */
package com.valvovio.droidguide.world.sync;

public class SynchronizerCompletedEvent {
  public final boolean somethingChanged;

  public SynchronizerCompletedEvent(boolean changed) {
    somethingChanged = changed;
  }
}
