// Plain stand-in for MoPub's banner listener (com.mopub:mopub-sdk), an ad service that can't be
// had here. Like the real class, it does nothing until a caller overrides a callback.
package com.mopub.mobileads;

/**
 * Only the loaded and failed callbacks exist here; MoPub's listener also has clicked, expanded and
 * collapsed ones.
 */
public class DefaultBannerAdListener {
  public void onBannerLoaded(MoPubView banner) {
  }

  public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
  }
}
