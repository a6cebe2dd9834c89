/*
 * Event holding one guide manifest in a public final field set at construction.
 */
package com.valvovio.droidguide.world.guidedownload;

public class GuideDownloadStartEvent {
  public final GuideManifest guide;

  public GuideDownloadStartEvent(GuideManifest guide) {
    this.guide = guide;
  }
}
