/*
 * Posted on the bus, e.g. by deleteGuide, with a transitory flag that defaults to false.
 */
package com.valvovio.droidguide.world.guidedownload;

public class GuideListUpdatedEvent {
  public final boolean transitory;

  public GuideListUpdatedEvent() {
    this(false);
  }

  public GuideListUpdatedEvent(boolean transitory) {
    this.transitory = transitory;
  }

  public boolean isTransitory() {
    return transitory;
  }
}
