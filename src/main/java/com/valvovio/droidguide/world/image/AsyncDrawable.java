/*
 * Shows a bitmap while keeping its worker task only weakly reachable, so the pending task can be
 * looked up from the drawable without the drawable keeping it alive.
 */
package com.valvovio.droidguide.world.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.valvovio.droidguide.world.App;

import java.lang.ref.WeakReference;

class AsyncDrawable<T> extends BitmapDrawable {
  private final WeakReference<T> bitmapWorkerTaskReference;

  public AsyncDrawable(Bitmap bitmap, T bitmapWorkerTask) {
    super(App.get().getResources(), bitmap);
    bitmapWorkerTaskReference =
        new WeakReference<T>(bitmapWorkerTask);
  }

  public T getTask() {
    return bitmapWorkerTaskReference.get();
  }
}
