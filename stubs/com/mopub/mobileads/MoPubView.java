// Plain stand-in for MoPub's banner view (com.mopub:mopub-sdk), an ad service that can't be had
// here. It is an empty frame: it shows no ad, and loadAd() reports a failed load (NO_FILL) to its
// listener on the main thread, as the real view does when no ad is served.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
  private String adUnitId;
  private DefaultBannerAdListener bannerAdListener;

  public MoPubView(Context context) {
    super(context);
  }

  public MoPubView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The id is only stored; loadAd() ignores it and fails alike for any id.
   */
  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setBannerAdListener(DefaultBannerAdListener listener) {
    this.bannerAdListener = listener;
  }

  public void loadAd() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run() {
        if (bannerAdListener != null) {
          bannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
        }
      }
    });
  }
}
