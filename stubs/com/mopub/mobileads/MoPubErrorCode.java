// Plain stand-in for MoPub's error codes (com.mopub:mopub-sdk), an ad service that can't be had
// here. The stand-in view only ever reports that no ad was served.
package com.mopub.mobileads;

public enum MoPubErrorCode {
  /**
   * Only NO_FILL is defined here; MoPub's enum has many more codes, such as SERVER_ERROR.
   */
  NO_FILL("No ads found.");

  private final String message;

  MoPubErrorCode(String message) {
    this.message = message;
  }

  @Override public String toString() {
    return message;
  }
}
