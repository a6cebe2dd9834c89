/*
 * Bus event holding one guide manifest; the activity refreshes matching guides.
 */
package com.valvovio.droidguide.world.guidedownload;

public class GuideDownloadFinishEvent {
  public final GuideManifest guide;

  public GuideDownloadFinishEvent(GuideManifest guide) {
    this.guide = guide;
  }
}
