/*
 * Tries a main bitmap source and falls back to a backup source. When the main source succeeds, it
 * can schedule a follow-up action on the main thread. The view and id passed through onlyIfStillOn
 * gate that action. Both setters return this so they can be chained at construction, and they must
 * be called before getBitmap runs for the action to be seen.
 */
package com.valvovio.droidguide.world.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class CompoundBitmapLoadOperation implements ImageLoader.BitmapLoadOperation {
  private final ImageLoader.BitmapLoadOperation main;
  private final ImageLoader.BitmapLoadOperation backup;
  private ImageView imageView = null;
  private String bitmapId = null;
  private Runnable successRunnable;

  public CompoundBitmapLoadOperation(ImageLoader.BitmapLoadOperation main,
      ImageLoader.BitmapLoadOperation backup) {
    this.main = main;
    this.backup = backup;
  }

  @Override
  public Bitmap getBitmap() {
    // Any Throwable from the main source is swallowed and treated like a null result, but
    // exceptions from the backup source propagate to the caller.
    Bitmap res = null;
    try {
      res = main.getBitmap();
    } catch (Throwable ignored) {
    }
    if (res == null) {
      res = backup.getBitmap();
    } else if (successRunnable != null) {
      // The follow-up runs half a second later on the main looper. It runs only if no view was set
      // or ImageLoader.bitmapWorkerTaskStillLoading still reports this id for the view.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          if (imageView == null ||
              ImageLoader.bitmapWorkerTaskStillLoading(imageView, bitmapId)) {
            successRunnable.run();
          }
        }
      }, 500);
    }
    return res;
  }

  public CompoundBitmapLoadOperation onlyIfStillOn(ImageView imageView, String bitmapId) {
    this.imageView = imageView;
    this.bitmapId = bitmapId;
    return this;
  }

  public CompoundBitmapLoadOperation withSuccessRunnable(Runnable runnable) {
    this.successRunnable = runnable;
    return this;
  }
}
