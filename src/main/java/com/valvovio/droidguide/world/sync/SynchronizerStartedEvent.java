/*
 * Posted on the main thread just before a sync starts.
 */
package com.valvovio.droidguide.world.sync;

public class SynchronizerStartedEvent {
  public SynchronizerStartedEvent() {
  }
}
