/*
 * Static image helpers that pick storage folders, size images against the display and thumbnail
 * dimensions, decode bitmaps from files, streams and a LocationStore, and launch camera and viewer
 * intents. Decoding goes through loadImageWithSize, which either subsamples to a minimum size or
 * also scales down exactly to a maximum. The loadImageAndLogErrors overloads wrap it, log failures
 * and return null instead of throwing. PhotoCaptureHelper fixes a timestamped output file when it
 * is built, hands that file to the camera in takePhoto, and reports it in addPicture when the
 * matching result comes back.
 */
package com.valvovio.droidguide.world.image;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.locationstore.SdCardNotAvailableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.time.FastDateFormat;

public class ImageUtils {
  public static final String FOLDER_CHECKINS = "Valvovio";
  private static final String JPEG_MIME_TYPE = "image/jpeg";
  private static FastDateFormat PHOTO_CAPTURE_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd_HHmmss", Locale.US);

  /**
   * Only the three rotation tags map to an angle; every other orientation value gives 0.
   */
  private static int exifOrientationToDegrees(int exifOrientation) {
    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
      return 90;
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
      return 180;
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
      return 270;
    }
    return 0;
  }

  public static File getExternalStorageCacheDir() {
    return App.get().getExternalCacheDir();
  }

  public static File getExternalStoragePrivatePictureDir() {
    final File dir;
    final Context context = App.get();
    // From KitKat on there can be several external volumes. Unmounted ones appear as null and are
    // skipped, and because of >= a tie goes to the later entry.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      File bestDir = null;
      final String stringHome = LocationStoreInstaller.getHomeDirectory().getAbsolutePath();

      int longestCommonPrefix = -1;
      // Pick the pictures directory sharing the longest path prefix with the home directory.
      final File[] allDirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
      for (File d : allDirs) {
        if (d == null) {
          continue;
        }
        final String stringPath = d.getAbsolutePath();
        final int prefixLength = longestCommonPrefixLength(stringPath, stringHome);
        if (prefixLength >= longestCommonPrefix) {
          bestDir = d;
          longestCommonPrefix = prefixLength;
        }
      }
      dir = bestDir;
    } else {
      dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    if (dir == null) {
      throw new SdCardNotAvailableException("Cannot use the SD card to save photos");
    }

    // Creates only the last folder level, and its result is not checked.
    dir.mkdir();
    return dir;
  }

  public static File getExternalStoragePublicPictureDir(String albumName) {
    // albumName is not used
    final File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    storageDir.mkdirs();
    return storageDir;
  }

  public static int getMaxWH(File imageFile) throws IOException {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the bounds are decoded, so no pixel memory is allocated.
    options.inJustDecodeBounds = true;
    final InputStream inputStream = new FileInputStream(imageFile);
    try {
      BitmapFactory.decodeStream(inputStream, null, options);
    } finally {
      inputStream.close();
    }
    return Math.max(options.outWidth, options.outHeight);
  }


  public static int getMinDisplaySize() {
    final DisplayMetrics displayMetrics = App.get().getResources().getDisplayMetrics();
    return Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
  }

  public static int getMinDisplaySizeDp() {
    final Context context = App.get();
    float divider = context.getResources().getDisplayMetrics().density;
    if (divider <= 0) {
      // Avoid dividing by zero.
      divider = 1;
    }
    // Example: 1080 px at density 3.0 gives 360 dp.
    return (int) (getMinDisplaySize() / divider);
  }

  private static File getOutputMediaFile(String albumName) {
    // The name changes only once per second, so two captures within the same second get the same
    // file name.
    final String fileName = "IMG_" + PHOTO_CAPTURE_DATE_FORMAT.format(new Date()) + ".jpg";
    return new File(getExternalStoragePublicPictureDir(albumName), fileName);
  }

  protected static int getThumbnailHeight() {
    final Context context = App.get();
    // getDimension returns pixels as a float, and the cast truncates them.
    return (int) context.getResources().getDimension(R.dimen.thumbnail_height);
  }

  public static int getThumbnailMaxWidthHeight() {
    return Math.max(getThumbnailWidth(), getThumbnailHeight());
  }

  protected static int getThumbnailWidth() {
    final Context context = App.get();
    return (int) context.getResources().getDimension(R.dimen.thumbnail_width);
  }

  public static boolean isDisplayLarge() {
    final DisplayMetrics displayMetrics = App.get().getResources().getDisplayMetrics();
    final float max = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
    // The longer side is measured in dp; for example, 1920 px at density 2.0 is 960 dp, which
    // exceeds 640, so the display counts as large.
    return (max / displayMetrics.density) > 640;
  }

  private static
  @Nullable
  Bitmap loadImageAndLogErrors(ByteSource byteSource, int maxWidthHeight) {
    try {
      // Always non-strict here: the image is only subsampled and may stay larger than
      // maxWidthHeight.
      return loadImageWithSize(byteSource, maxWidthHeight, false);
    } catch (OutOfMemoryError e) {
      Log.w("Valvovio", "OOME loading: " + byteSource, e);
    } catch (IOException e) {
      Log.e("Valvovio", "Image failed to load: " + byteSource, e);
    } catch (SQLiteException e) {
      Log.e("Valvovio", "Db problems loading: " + byteSource, e);
    }
    return null;
  }

  /**
   * Swallows IOExceptions, and critical exceptions.
   */
  @Nullable
  public static Bitmap loadImageAndLogErrors(LocationStore store, String imageName, int maxWidthHeight) {
    final ByteSource byteSource;
    try {
      byteSource = store.getImageSource(imageName);
      if (byteSource == null) {
        return null;
      }
    } catch (FileNotFoundException e) {
      Log.w("Valvovio", "LocationStore missing image: " + imageName);
      return null;
    } catch (IllegalStateException e) {
      Log.w("Valvovio", "LocationStore closed when loading image: " + imageName);
      return null;
    } catch (SQLiteException e) {
      Log.w("Valvovio", "LocationStore not available when loading image: " + imageName);
      return null;
    }
    return loadImageAndLogErrors(byteSource, maxWidthHeight);
  }

  /**
   * Swallows IOExceptions, and critical exceptions.
   */
  public static Bitmap loadImageAndLogErrors(File file) {
    // Uses the shorter display side as the size bound.
    return loadImageAndLogErrors(file, ImageUtils.getMinDisplaySize());
  }

  @Nullable
  public static Bitmap loadImageAndLogErrors(File file, int maxWidthHeight) {
    return loadImageAndLogErrors(file, maxWidthHeight, false);
  }

  /**
   * Swallows IOExceptions and critical exceptions.
   */
  @Nullable
  public static Bitmap loadImageAndLogErrors(File file, int maxWidthHeight, boolean strict) {
    try {
      return loadImageWithSize(file, maxWidthHeight, strict);
    } catch (OutOfMemoryError e) {
      Log.w("Valvovio", "OOME loading: " + file, e);
    } catch (IOException e) {
      Log.w("Valvovio", "Image failed to load: " + file, e);
    }
    return null;
  }

  /**
   * Swallows IOExceptions.
   */
  public static Bitmap loadImageAndLogErrors(InputStream inputStream, int maxWidthHeight) {
    final byte[] bytes;
    try {
      // The whole stream is buffered because decoding opens the source twice, once for bounds and
      // once for pixels, which a single InputStream cannot provide; the stream is not closed here.
      bytes = ByteStreams.toByteArray(inputStream);
    } catch (IOException e) {
      return null;
    }
    return loadImageAndLogErrors(ByteSource.wrap(bytes), maxWidthHeight);
  }

  @Nullable
  private static Bitmap loadImageWithMaxSize(ByteSource byteSource, int maxWidthHeight) throws IOException {
    Bitmap value = loadImageWithMinSize(byteSource, maxWidthHeight);
    if (value == null) {
      return null;
    }
    final int width = value.getWidth();
    final int height = value.getHeight();
    if (width > maxWidthHeight || height > maxWidthHeight) {
      final int newWidth, newHeight;
      if (width > height) {
        newWidth = maxWidthHeight;
        newHeight = height * newWidth / width;
      } else {
        newHeight = maxWidthHeight;
        newWidth = width * newHeight / height;
      }
      final Bitmap scaled;
      try {
        scaled = Bitmap.createScaledBitmap(value, newWidth, newHeight, false);
      } finally {
        // The subsampled bitmap is recycled even if scaling throws, so only the scaled copy
        // survives.
        value.recycle();
      }
      value = scaled;
    }
    return value;
  }

  @Nullable
  private static Bitmap loadImageWithMinSize(ByteSource byteSource, int minWidthHeight) throws IOException {
    // Only decode the file's bounds
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    InputStream inputStream = byteSource.openStream();
    try {
      BitmapFactory.decodeStream(inputStream, null, options);
    } finally {
      inputStream.close();
    }
    int widthR = options.outWidth;
    int heightR = options.outHeight;
    int scale = 1;

    // Example: 3000x2000 with minimum 1000 halves once to 1500x1000 (scale 2) and stops at 750;
    // 800x600 never halves and keeps scale 1.
    while (widthR / 2 >= minWidthHeight && heightR / 2 >= minWidthHeight) {
      widthR /= 2;
      heightR /= 2;
      scale *= 2;
    }

    // Now actually load the smaller image.
    final BitmapFactory.Options options2 = new BitmapFactory.Options();
    options2.inSampleSize = scale;
    inputStream = byteSource.openStream();
    try {
      return BitmapFactory.decodeStream(inputStream, null, options2);
    } finally {
      inputStream.close();
    }
  }

  private static Bitmap loadImageWithSize(ByteSource byteSource, int maxWidthHeight, boolean strict) throws IOException {
    if (strict) {
      return loadImageWithMaxSize(byteSource, maxWidthHeight);
    } else {
      return loadImageWithMinSize(byteSource, maxWidthHeight);
    }
  }

  @Nullable
  public static Bitmap loadImageWithSize(File file, int maxWidthHeight, boolean strict) throws IOException {
    Bitmap value;
    // A missing file yields null rather than an exception.
    if (!file.exists()) {
      value = null;
    } else {
      Log.i("Valvovio", "Loading image: " + file);
      final ByteSource byteSource = Files.asByteSource(file);
      value = loadImageWithSize(byteSource, maxWidthHeight, strict);

      // rotate image if exist orientation attribute
      final int angle = rotationForImage(file);
      if (angle != 0 && value != null) {
        value = rotateBitmap(value, angle);
      }
    }
    return value;
  }

  /**
   * Swallows IOExceptions, and critical exceptions.
   */
  @Nullable
  public static Bitmap loadThumbnailImageAndLogErrors(LocationStore store, String imageName) {
    return loadImageAndLogErrors(store, imageName, getThumbnailMaxWidthHeight());
  }

  /**
   * Counts the equal leading characters of the two strings, up to the length of the shorter one.
   */
  private static int longestCommonPrefixLength(String stringPath, String stringHome) {
    final int n = Math.min(stringPath.length(), stringHome.length());
    for (int i = 0; i < n; i++) {
      if (stringPath.charAt(i) != stringHome.charAt(i)) {
        return i;
      }
    }
    return n;
  }

  public static void makeDirectoryNomedia(File dir) throws IOException {
    // createNewFile returns false when the marker already exists, and that result is ignored.
    new File(dir, ".nomedia").createNewFile();
  }

  private static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
    final int width = bitmap.getWidth();
    final int height = bitmap.getHeight();
    final Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    try {
      // The input is recycled in all cases; callers must use only the returned rotated bitmap.
      return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    } finally {
      bitmap.recycle();
    }
  }

  private static int rotationForImage(File f) {
    final ExifInterface exifInterface;
    int rotation = 0;
    try {
      exifInterface = new ExifInterface(f.getPath());
      // The default, normal orientation, maps to no rotation.
      final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      rotation = exifOrientationToDegrees(orientation);
    } catch (IOException e) {
      Log.e("Valvovio", "Error checking exif", e);
    }
    return rotation;
  }

  public static void viewImage(Activity activity, Uri targetUri) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    intent.setDataAndType(targetUri, JPEG_MIME_TYPE);
    // The type is always JPEG, and an ActivityNotFoundException propagates to the caller.
    activity.startActivity(intent);
  }

  public interface AddPictureActivity {
    void addPicture(File picture);

    void startActivityForResult(Intent imageCapture, int takePictureRequestCode);
  }

  /**
   * Its only state is the target file, fixed at construction, so takePhoto and the later
   * addPicture both refer to the same file.
   */
  public static class PhotoCaptureHelper implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File tempImageFile;

    public PhotoCaptureHelper(String albumName) {
      tempImageFile = getOutputMediaFile(albumName);
    }

    public void addPicture(int requestCode, int resultCode, AddPictureActivity activity) {
      // 2202 must match the request code passed in takePhoto; any other result, or a cancelled
      // capture, is ignored.
      if (requestCode == 2202 && resultCode == Activity.RESULT_OK) {
        Log.d("Valvovio", "Using saved photo: " + tempImageFile);
        final Context context = App.get();
        final String absolutePath = tempImageFile.getAbsolutePath();
        Toast.makeText(context, context.getString(R.string.picture_saved_to, absolutePath), Toast.LENGTH_LONG).show();
        // The scan registers the new JPEG with the media store.
        MediaScannerConnection.scanFile(context, new String[]{absolutePath}, new String[]{JPEG_MIME_TYPE}, null);
        activity.addPicture(tempImageFile);
      }
    }

    public void takePhoto(AddPictureActivity activity) {
      Log.d("Valvovio", "Taking photo into: " + tempImageFile);
      final Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      imageCapture.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      // EXTRA_OUTPUT tells the camera app to write the full-size image to the temporary file, not
      // to return a small preview.
      imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));

      try {
        activity.startActivityForResult(imageCapture, 2202);
      } catch (ActivityNotFoundException anfe) {
        // Without a camera app installed, the user only sees a short toast and no file is added.
        Toast.makeText(App.get(), R.string.cannot_start_image_capture, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
