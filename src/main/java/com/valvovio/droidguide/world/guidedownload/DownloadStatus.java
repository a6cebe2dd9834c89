package com.valvovio.droidguide.world.guidedownload;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A simple class for storing done/left byte sizes as well as the last exception that might have
 * occurred during downloading or unpacking the guide archive. Additionally, stores the latest
 * human-readable status description to be shown on the UI, e.g. "Downloading" or "Unpacking".
 */
class DownloadStatus {
  protected AtomicReference<String> description = new AtomicReference<String>("");

  protected AtomicLong downloadedBytes = new AtomicLong();

  protected AtomicLong sizeBytes = new AtomicLong();

  protected AtomicReference<Exception> error = new AtomicReference<Exception>();

  protected AtomicBoolean isDownloaded = new AtomicBoolean(false);

  public String getDescription() {
    return description.get();
  }

  public float getDownloadedMegabytes() {
    // Divides by 1024 * 1024, so this is mebibytes; 1,572,864 bytes gives 1.5.
    return downloadedBytes.get() / (1024f * 1024f);
  }

  public float getSizeMegabytes() {
    // Zero until the download sets it, which makes the progress ratio NaN.
    return sizeBytes.get() / (1024f * 1024f);
  }
}
