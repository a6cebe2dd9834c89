/*
 * Bus event pairing a guide manifest with the percentage the activity shows on its progress bar.
 */
package com.valvovio.droidguide.world.guidedownload;

public class GuideDownloadProgressEvent {
  public final GuideManifest guide;
  public final int percent;

  public GuideDownloadProgressEvent(GuideManifest guide, int percent) {
    this.guide = guide;
    this.percent = percent;
  }
}
