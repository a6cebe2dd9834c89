/*
 * Shows bitmaps in ImageViews, first checking a static LruCache keyed by id and otherwise starting
 * a BitmapWorkerTask that runs the caller's BitmapLoadOperation on AsyncTask's serial executor. An
 * AsyncDrawable holding a placeholder or the current bitmap is put into the view, and it is the
 * only link from a view to its pending task. A later request for the same view can therefore reuse
 * the running task by retargeting it to a new id, or cancel it and start another. When a task ends
 * it fades the bitmap in only if it is still the view's task, and caches any non-null result.
 * Builder-style flags choose whether a failed load hides or blanks the view and whether a
 * successful load resizes it.
 */
package com.valvovio.droidguide.world.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import android.os.AsyncTask;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;

/**
 * Loads and displays an image using an {@link AsyncTask} to avoid blocking the UI
 */
public class ImageLoader {
  private static final int IMAGE_FADE_IN_DURATION_MILLIS = 200;
  private static final ScaleType PLACEHOLDER_SCALE_TYPE = ScaleType.FIT_CENTER;
  public static final ImageLoader THUMBNAIL_LOADER = new ImageLoader().blankImageWhenFail();
  private static LruCache CACHE = null;
  private static Bitmap PLACEHOLDER = null;
  private int minDisplaySize;
  private boolean shouldHideImageWhenFail = false;
  private boolean shouldBlankImageWhenFail = false;
  private float density = -1.0f;

  public ImageLoader() {
    // Locks on the class so the null checks and assignments of the static placeholder and cache
    // are not interleaved between concurrent constructors.
    synchronized (ImageLoader.class) {
      if (PLACEHOLDER == null) {
        final Context context = App.get();
        PLACEHOLDER = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_placeholder);
      }
      getCache();
    }
  }


  /**
   * Returns true if a task attached to this image view is loading the bitmap with the given id.
   */
  public static boolean bitmapWorkerTaskStillLoading(ImageView imageView, String bitmapId) {
    // Once the task has swapped the AsyncDrawable for its TransitionDrawable, no task is found and
    // this returns false even for the same id.
    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
    if (bitmapWorkerTask == null) {
      return false;
    }
    return bitmapWorkerTask.bitmapId.equals(bitmapId);
  }

  /**
   * Returns null for a null view or for any drawable other than an AsyncDrawable, which includes a
   * view whose load has already completed.
   */
  private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    if (imageView != null) {
      final Drawable drawable = imageView.getDrawable();
      if (drawable instanceof AsyncDrawable) {
        final AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
        return (BitmapWorkerTask) downloadedDrawable.getTask();
      }
    }
    return null;
  }

  @Nonnull
  static Cache getCache() {
    if (CACHE == null) {
      final Context context = App.get();
      CACHE = new LruCache(context);
    }
    return CACHE;
  }

  /**
   * When transitionFromCurrent is set, the bitmap already shown is reused so the view does not
   * flash the placeholder; for a TransitionDrawable, layer 1 is the bitmap that updateImageView
   * faded in. Every other case falls back to the placeholder.
   */
  private Bitmap getInitialBitmapFor(ImageView imageView, boolean transitionFromCurrent) {

    if (transitionFromCurrent) {
      Drawable drawable = imageView.getDrawable();
      if (drawable instanceof TransitionDrawable) {
        final TransitionDrawable current = (TransitionDrawable) drawable;

        if (current.getNumberOfLayers() == 2) {
          drawable = current.getDrawable(1);
          if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
          }
        }
      } else if (drawable instanceof BitmapDrawable) {
        return ((BitmapDrawable) drawable).getBitmap();
      }
    }

    return PLACEHOLDER;
  }

  public ImageLoader adjustImageHeightWhenSuccessful() {
    // A positive density is what turns on resizing in updateImageView, since the field starts at
    // -1.
    density = App.get().getResources().getDisplayMetrics().density;
    minDisplaySize = ImageUtils.getMinDisplaySize();
    return this;
  }

  public ImageLoader blankImageWhenFail() {
    shouldBlankImageWhenFail = true;
    return this;
  }

  public void clearCache() {
    // The cache is static, so this empties it for every loader.
    CACHE.clear();
  }

  public ImageLoader hideImageWhenFail() {
    shouldHideImageWhenFail = true;
    return this;
  }

  public void loadFullImage(ImageView imageView, ScaleType scaleType, String id, BitmapLoadOperation bitmapLoadOperation) {
    loadImage(imageView, scaleType, id, bitmapLoadOperation, false);
  }

  public void loadImage(ImageView imageView, ScaleType scaleType, String id, BitmapLoadOperation bitmapLoadOperation, boolean transitionFromCurrent) {
    final Bitmap value = CACHE.get(id);
    if (value != null) {
      imageView.setImageBitmap(value);
      imageView.setScaleType(scaleType);
    } else {
      final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
      // Nothing new is started when the view's task already loads this id or accepts the new id
      // because it has not finished; otherwise a fresh task replaces it.
      if (bitmapWorkerTask == null || !bitmapWorkerTask.doSomethingElseIfNot(id, bitmapLoadOperation)) {
        final BitmapWorkerTask task = new BitmapWorkerTask(imageView, scaleType, id, bitmapLoadOperation);
        Bitmap initialBitmapForImage = getInitialBitmapFor(imageView, transitionFromCurrent);
        // Installing the AsyncDrawable before execution makes this task the view's current one,
        // which doInBackground and onPostExecute both check.
        imageView.setImageDrawable(new AsyncDrawable(initialBitmapForImage, task));
        // An identity comparison: only the placeholder gets FIT_CENTER, while a reused bitmap
        // keeps the view's current scale type.
        if (initialBitmapForImage == PLACEHOLDER) {
          imageView.setScaleType(PLACEHOLDER_SCALE_TYPE);
        }

        try {
          // The serial executor runs loads one at a time, in the order they were requested.
          task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (RejectedExecutionException e) {
          Log.w("Valvovio", "Cannot delay image loading!");
          // A rejected task gets the same failure handling as a load that returned null.
          task.updateImageView(null);
        }
      }
    }
  }

  public void loadThumbnailImage(ImageView imageView, ScaleType scaleType, String id, BitmapLoadOperation bitmapLoadOperation) {
    // The prefix keeps thumbnail entries in the cache apart from full-image entries that share the
    // same id.
    final String thumbnailId = "thumbnail!" + id;

    loadImage(imageView, scaleType, thumbnailId, bitmapLoadOperation, false);
  }

  public ImageLoader setupForTopImageDisplay() {
    hideImageWhenFail();
    return this;
  }

  /**
   * Called on the background thread; a null result counts as a failure and is never cached.
   */
  public interface BitmapLoadOperation {
    Bitmap getBitmap();
  }

  /**
   * Task that loads the bitmap in the background and shows it in the image view.
   */
  private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private final ScaleType scaleType;
    /**
     * Set under the task's lock once a loaded bitmap matches the current id; after that,
     * doSomethingElseIfNot can no longer retarget the task.
     */
    private volatile boolean finished = false;
    private String bitmapId;
    private BitmapLoadOperation loadOperation;

    public BitmapWorkerTask(ImageView imageView, ScaleType scaleType, String bitmapId, BitmapLoadOperation loadOperation) {
      // Use a WeakReference to ensure the ImageView can be garbage collected
      imageViewReference = new WeakReference<ImageView>(imageView);
      this.scaleType = scaleType;
      this.bitmapId = bitmapId;
      this.loadOperation = loadOperation;
    }

    private void updateImageView(Bitmap value) {
      final ImageView imageView = imageViewReference.get();
      // Both failure flags can apply at once, and with neither set the placeholder stays.
      if (value == null) {
        if (shouldHideImageWhenFail) {
          imageView.setVisibility(View.GONE);
        }
        if (shouldBlankImageWhenFail) {
          imageView.setImageDrawable(null);
        }
      } else {
        // size the view to the density-scaled bitmap, or wrap content when it is wider than the display
        if (density > 0.0f) {
          // Example: a 300x200 bitmap at density 2.0 becomes 600x400 px, which is kept on a
          // 1080x1920 display; a 600 px wide bitmap gives 1200 > 1080, so the view wraps its
          // content instead.
          int vWidth = (int) (value.getWidth() * density);
          int vHeight = (int) (value.getHeight() * density);
          if (vWidth > minDisplaySize) {
            vWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            vHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
          }
          final android.view.ViewGroup.LayoutParams params = imageView.getLayoutParams();
          params.width = vWidth;
          params.height = vHeight;
          imageView.setAdjustViewBounds(true);
        }
        imageView.setVisibility(View.VISIBLE);
        imageView.setScaleType(scaleType);

        // The cross-fade runs from the view's background to the bitmap, and the overrides report
        // the bitmap's own pixel size as the drawable's intrinsic size.
        Drawable previousDrawable = imageView.getBackground();
        if (previousDrawable == null) {
          previousDrawable = new ColorDrawable(android.R.color.transparent);
        }
        final BitmapDrawable bitmapDrawable = new BitmapDrawable(App.get().getResources(), value);
        final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previousDrawable, bitmapDrawable}) {
          @Override
          public int getIntrinsicHeight() {
            return value.getHeight();
          }

          @Override
          public int getIntrinsicWidth() {
            return value.getWidth();
          }
        };
        transitionDrawable.setCrossFadeEnabled(true);
        imageView.setImageDrawable(transitionDrawable);
        transitionDrawable.startTransition(IMAGE_FADE_IN_DURATION_MILLIS);
      }
    }

    /**
     * Background processing.
     */
    @Override
    protected Bitmap doInBackground(Void... params) {
      Bitmap value = null;

      final ImageView imageView = imageViewReference.get();
      // Returns null without loading if the task was cancelled, the view is gone, or the view has
      // moved on to another task.
      if (!isCancelled() && imageView != null && getBitmapWorkerTask(imageView) == this) {
        // The id can be retargeted by doSomethingElseIfNot while a load runs; if it changed, the
        // loaded bitmap is discarded and the loop loads again with the newer operation.
        while (true) {
          // make local copies to prevent potential change while loading
          final String id;
          final BitmapLoadOperation bitmapLoadOperation;
          synchronized (this) {
            id = bitmapId;
            bitmapLoadOperation = loadOperation;
            loadOperation = null;
          }
          try {
            value = bitmapLoadOperation.getBitmap();
          } catch (OutOfMemoryError e) {
            Log.w("Valvovio", "OOME loading bitmap " + bitmapId);
            value = null;
          }
          // This check and finished are guarded by the same lock as doSomethingElseIfNot, so a
          // retarget either lands before the check and causes another pass, or after finished and
          // is refused.
          synchronized (this) {
            if (id.equals(bitmapId)) {
              finished = true;
              break;
            }
          }
        }
      }
      return value;
    }

    /**
     * Returns true when this task will deliver the id, either because it already targets it or
     * because it has not finished and was retargeted. A finished task is cancelled instead, and
     * false tells the caller to start a new one.
     */
    public synchronized boolean doSomethingElseIfNot(String bitmapId, BitmapLoadOperation loadOperation) {
      final boolean result;
      if (workingFor(bitmapId)) {
        result = true;
      } else {
        if (!finished) {
          this.bitmapId = bitmapId;
          this.loadOperation = loadOperation;
          result = true;
        } else {
          // Cancelling keeps this task's result from reaching the view or the cache.
          cancel(true);
          result = false;
        }
      }
      return result;
    }

    /**
     * Once the image is processed, associates it to the imageView and caches it
     */
    @Override
    protected void onPostExecute(Bitmap value) {
      final ImageView imageView = imageViewReference.get();
      if (!isCancelled() && imageView != null) {
        if (getBitmapWorkerTask(imageView) == this) {
          updateImageView(value);
        }
        // The result is cached under this task's id even when the view has since moved on to
        // another task.
        if (value != null) {
          CACHE.set(bitmapId, value);
        }
      }
    }

    public boolean workingFor(String otherId) {
      return bitmapId.equals(otherId);
    }

  }

}
