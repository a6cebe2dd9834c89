/*
 * Loads pictures from the network, from a per-URL file cache and from database-provided bitmaps
 * into ImageViews, choosing the order of sources by which inputs are present. A lazily created
 * singleton builds a Picasso instance with an OkHttp-backed downloader whose disk cache is 2% of
 * the picture directory's file system, clamped to 5–50 MiB. Network pictures are downloaded into a
 * temporary file, then renamed to a path derived from the URL. BitmapLoader wraps that step as a
 * load operation for ImageLoader, sometimes paired with a database operation in
 * CompoundBitmapLoadOperation. Checkin pictures go through Picasso, and the first load saves a
 * low-resolution JPEG as the thumbnail.
 */
package com.valvovio.droidguide.world.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.tip.Checkin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Abstracts image downloading from its storage, displaying, and caching behaviors.
 */
public class ImageDownloadService {
  /**
   * Files shorter than this many bytes are treated as not downloaded; BitmapLoader deletes them
   * before trying again.
   */
  private static final int MINIMUM_VALID_IMAGE_SIZE = 49;
  private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
  private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;

  private static ImageDownloadService singleton;
  private UserDatabase userDatabase = UserDatabase.get();

  private ImageLoader imageLoader = new ImageLoader();

  private Picasso picasso;

  /**
   * Single instance. Created on first call.
   */
  public static synchronized ImageDownloadService get() {
    if (singleton == null) {
      singleton = new ImageDownloadService();
    }
    return singleton;
  }

  private ImageDownloadService() {
    OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

    File savePath = ImageUtils.getExternalStoragePrivatePictureDir();

    // Control the maximum disk space used by OkHttpClient.
    long cacheSize = calculateDiskCacheSize(savePath);
    // Example: a 16 GiB file system gives about 327 MiB, which is clamped to 50 MiB; a failed
    // StatFs gives 0, which becomes 5 MiB.
    cacheSize = Math.max(MIN_DISK_CACHE_SIZE, Math.min(cacheSize, MAX_DISK_CACHE_SIZE));
    Cache okCache = new Cache(savePath, cacheSize);
    okHttpClient.cache(okCache);

    // Each request made through this builder's client gets its user agent set by
    // Network.setUserAgent before it proceeds.
    okHttpClient.addInterceptor(new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        Network.setUserAgent(builder);
        return chain.proceed(builder.build());
      }
    });

    okHttpClient.build().dispatcher().setMaxRequests(2);

    // Control the maximum disk space used by Picasso, independently of OkHttpClient.
    Downloader downloader = new OkHttp3Downloader(savePath, cacheSize);

    Picasso.Builder builder = new Picasso.Builder(App.get());
    // Picasso is given the same memory cache object that ImageLoader.getCache() returns.
    builder.memoryCache(ImageLoader.getCache());
    builder.downloader(downloader);

    picasso = builder.build();
  }

  /**
   * Uses the total size of the file system (block count times block size), not the free space, and
   * returns 0 if StatFs rejects the path. The long cast keeps the product from overflowing int on
   * large volumes.
   */
  static long calculateDiskCacheSize(File dir) {
    long size = 0;
    try {
      StatFs statFs = new StatFs(dir.getAbsolutePath());
      long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
      // 2% of the total space of the file system.
      size = available / 50;
    } catch (IllegalArgumentException ignored) {
    }
    return size;
  }

  private File getPictureUrlDownloadPath(String pictureUrl) {
    // The same URL always maps to the same file, so the existence of that file serves as the
    // download cache checked by copyImageTo, loadImage and BitmapLoader.
    String imageFilePathGuess = "IMG_" + String.valueOf(pictureUrl.hashCode());
    File dir = ImageUtils.getExternalStoragePrivatePictureDir();
    return new File(dir, imageFilePathGuess);
  }

  private static void downloadImageToFile(String image, File target)
      throws IOException {
    File targetDir = target.getParentFile();
    targetDir.mkdirs();
    try {
      // Failure to mark the directory is only logged; the download still proceeds.
      ImageUtils.makeDirectoryNomedia(targetDir);
    } catch (IOException e) {
      Log.e("Valvovio", "Can't make dir nomedia", e);
    }
    Log.d("Valvovio", "Downloading picture " + image + " to " + target);

    // Writing to a timestamp-named temporary file and renaming it afterwards keeps the target path
    // from appearing while a copy is still in progress.
    File tmpName = new File(targetDir, "tmp_" + new Date().getTime());
    OutputStream outputStream = new FileOutputStream(tmpName);
    try {
      downloadImageToStream(image, outputStream);
    } catch (IOException e) {
      // On an I/O error the partial file is removed and the error is rethrown; the finally block
      // closes the stream in both cases.
      tmpName.delete();
      throw e;
    } finally {
      try {
        outputStream.close();
      } catch (IOException ignored) {
      }
    }
    tmpName.renameTo(target);
  }

  /**
   * The given {@link OutputStream} will not be closed.
   */
  public static void downloadImageToStream(String image, OutputStream outputStream)
      throws IOException {
    // A null or empty URL writes nothing and returns normally.
    if (Strings.isNullOrEmpty(image)) {
      return;
    }
    HttpURLConnection connection = openConnection(image);
    // A null connection means the redirect limit was hit, and nothing is written, without an
    // error.
    if (connection != null) {
      InputStream is = connection.getInputStream();
      int firstChar = is.read();
      // A response starting with '<' (markup rather than image data) is rejected before any byte
      // is written to the output.
      if (firstChar == ((int) ('<'))) {
        throw new IOException("Unexpected < first char");
      }
      outputStream.write(firstChar);

      ByteStreams.copy(is, outputStream);
    }
  }

  private static HttpURLConnection openConnection(String url) throws IOException {
    // Redirects are followed by hand for up to five hops, with each Location header passed back
    // through Network.serverUrl. Any response code that is not 3xx, including error codes, returns
    // the connection, and getInputStream then throws for error codes.
    for (int loop = 0; loop < 5; ++loop) {
      URL u = new URL(Network.serverUrl(url));
      HttpURLConnection connection = (HttpURLConnection) u.openConnection();
      connection.setConnectTimeout(30 * 1000);
      connection.setReadTimeout(30 * 1000);
      connection.setInstanceFollowRedirects(true);

      int responseCode = connection.getResponseCode();
      if (responseCode >= 300 && responseCode < 400) {
        url = connection.getHeaderField("Location");
      } else {
        return connection;
      }
    }
    return null;
  }

  public void copyImageTo(String pictureUrl, OutputStream outputStream)
      throws IOException {
    // The cached file is reused if present; otherwise it is downloaded first. The output stream is
    // closed here unless the download throws.
    File dlPath = getPictureUrlDownloadPath(pictureUrl);
    if (!dlPath.exists()) {
      // Download it!
      downloadImageToFile(pictureUrl, dlPath);
    }

    if (dlPath.exists()) {
      ByteSource source = Files.asByteSource(dlPath);
      source.copyTo(outputStream);
    }
    outputStream.close();
  }

  /**
   * Example: filename "abc" with fullSize false produces a URL ending in thumb/abc.jpg under the
   * fixed base.
   */
  public static String createPictureUrl(String filename, boolean fullSize) {
    StringBuilder sb = new StringBuilder("http://pic.images.example/ios/urchin_5/");

    if (fullSize) {
      sb.append("pic/");
    } else {
      sb.append("thumb/");
    }
    sb.append(filename);
    sb.append(".jpg");
    return sb.toString();
  }

  public void loadCheckinImage(final Checkin checkin, final ImageView view) {
    // A view that has no context is skipped entirely.
    if (view.getContext() == null) {
      return;
    }
    File pathToThumbnail = checkin.getThumbnailFile();
    if (pathToThumbnail != null) {
      // If the checkin already has a thumbnail file, Picasso shows it directly. Otherwise the full
      // picture is loaded, from the local URI if there is one or from the server URL, through the
      // Target below.
      picasso.load(pathToThumbnail).into(view);
    } else {
      final File lowResFile = checkin.createLowResImagePath();

      // No thumbnail yet: show the loaded image and save a low-resolution copy of it.
      Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          if (bitmap != null) {
            view.setImageBitmap(bitmap);

            try {
              FileOutputStream stream = new FileOutputStream(lowResFile);
              // The loaded bitmap is saved as a quality-90 JPEG, which becomes the checkin's
              // thumbnail.
              bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
              stream.close();
            } catch (Exception e) {
              Log.w("Valvovio", "Failed to create low resolution file for checkin " + checkin
                      .getId(),
                  e);
              // Returning before the thumbnail path is set keeps the database unchanged when the
              // file could not be written.
              return;
            }
            checkin.setThumbnailPath(lowResFile.getAbsolutePath());
            userDatabase.updateCheckinImages(checkin);
          }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
      };
      Uri imagePath = checkin.getLocalImageUri();
      if (imagePath == null) {
        picasso.load(Network.serverUrl(checkin.getPictureUrl())).into(target);
      } else {
        picasso.load(imagePath).into(target);
      }
    }
  }

  /* Loads an image from the given URL only, without a database image. */
  public void loadImage(String externalImageUrl, ImageView imageView, ImageView.ScaleType scaleType) {
    loadImage(externalImageUrl, imageView, scaleType, imageLoader);
  }

  public void loadImage(String externalImageUrl, ImageView imageView, ImageView.ScaleType scaleType,
      ImageLoader loader) {
    loadImage(null, null, externalImageUrl, imageView, scaleType, loader);
  }

  /**
   * No URL and no id clears the view. An id alone loads from the database. With a URL whose file
   * is cached, the file is tried first and the database is the fallback. With a URL and no cached
   * file, the database is tried first, with download as the fallback. When there is no id, the URL
   * itself serves as the loader key.
   */
  public void loadImage(String databaseImageId,
      ImageLoader.BitmapLoadOperation databaseImageLoadOperation, String externalImageUrl,
      ImageView imageView, ImageView.ScaleType scaleType, ImageLoader loader) {
    if (Strings.isNullOrEmpty(externalImageUrl)) {
      if (Strings.isNullOrEmpty(databaseImageId)) {
        // Nothing to load.
        imageView.setImageBitmap(null);
      } else {
        // Load from DB.
        loader.loadFullImage(imageView, scaleType, databaseImageId, databaseImageLoadOperation);
      }
    } else {
      // Load from network.
      File saveTo = getPictureUrlDownloadPath(externalImageUrl);
      ImageLoader.BitmapLoadOperation downloadOperation = new BitmapLoader(externalImageUrl, saveTo);

      if (saveTo.exists()) {
        // Load from file, then fallback to DB.
        if (Strings.isNullOrEmpty(databaseImageId)) {
          loader.loadFullImage(imageView, scaleType, externalImageUrl, downloadOperation);
        } else {
          loader.loadFullImage(imageView, scaleType, databaseImageId,
              new CompoundBitmapLoadOperation(downloadOperation, databaseImageLoadOperation));
        }
      } else {
        // Load from DB, then fallback to download.
        if (Strings.isNullOrEmpty(databaseImageId)) {
          // With no cached file and no database id, nothing is attempted offline and the view is
          // cleared.
          if (Network.hasInternetConnectivity()) {
            loader.loadFullImage(imageView, scaleType, externalImageUrl, downloadOperation);
          } else {
            imageView.setImageBitmap(null);
          }
        } else {
          // If the database returns a bitmap, the full download is started after half a second.
          // This happens only on Wi-Fi and only while the view is still loading this id.
          CompoundBitmapLoadOperation compoundLoadingOperation =
              new CompoundBitmapLoadOperation(databaseImageLoadOperation, downloadOperation)
                  .withSuccessRunnable(new Runnable() {
                    @Override
                    public void run() {
                      if (Network.hasWifiConnectivity()) {
                        loader.loadImage(imageView, scaleType, externalImageUrl, downloadOperation,
                            true);
                      }
                    }
                  }).onlyIfStillOn(imageView, databaseImageId);
          loader.loadFullImage(imageView, scaleType, databaseImageId, compoundLoadingOperation);
        }
      }
    }
  }

  /**
   * Always uses THUMBNAIL_LOADER. A database operation is built only when both an id and a
   * LocationStore are given. With a URL, the database is tried before the download whether or not
   * the file is cached, because BitmapLoader checks the file itself.
   */
  public void loadThumbnailImage(String databaseImageId, final LocationStore locationStore, String externalImageUrl,
      ImageView imageView, ImageView.ScaleType scaleType) {
    ImageLoader loader = ImageLoader.THUMBNAIL_LOADER;
    final ImageLoader.BitmapLoadOperation databaseImageLoadOperation;
    if (!Strings.isNullOrEmpty(databaseImageId) && locationStore != null) {
      databaseImageLoadOperation = new ImageLoader.BitmapLoadOperation() {
        @Override
        public Bitmap getBitmap() {
          return ImageUtils.loadThumbnailImageAndLogErrors(locationStore, databaseImageId);
        }
      };
    } else {
      databaseImageLoadOperation = null;
    }
    if (Strings.isNullOrEmpty(externalImageUrl)) {
      if (databaseImageLoadOperation == null) {
        imageView.setImageBitmap(null);
      } else {
        // Load from DB.
        loader.loadThumbnailImage(imageView, scaleType, databaseImageId, databaseImageLoadOperation);
      }
    } else {
      // Load from network.
      File saveTo = getPictureUrlDownloadPath(externalImageUrl);
      BitmapLoader downloadOperation = new BitmapLoader(externalImageUrl, saveTo);

      if (databaseImageLoadOperation == null) {
        loader.loadFullImage(imageView, scaleType, externalImageUrl, downloadOperation);
      } else {
        loader.loadFullImage(imageView, scaleType, databaseImageId,
              new CompoundBitmapLoadOperation(databaseImageLoadOperation, downloadOperation));
      }
    }
  }

  /**
   * Returns a bitmap decoded from the cached file, downloading the file first if it is missing or
   * too short. It returns null when offline, when the download fails, or when the downloaded file
   * is still too short.
   */
  private class BitmapLoader implements ImageLoader.BitmapLoadOperation {
    private String url;
    final File file;

    public BitmapLoader(String url, File saveTo) {
      this.url = url;
      this.file = saveTo;
    }

    @Override
    public Bitmap getBitmap() {
      Bitmap result = null;
      boolean imageDownloaded = file.exists();
      // length() is 0 for a missing file, so this check also covers non-existence. For example, a
      // 10-byte file is deleted and downloaded again.
      if (file.length() < MINIMUM_VALID_IMAGE_SIZE) {
        file.delete();
        imageDownloaded = false;
      }
      if (!imageDownloaded) {
        if (!Network.hasInternetConnectivity()) {
          return result;
        }

        try {
          downloadImageToFile(url, file);
        } catch (Exception e) {
          Log.e("Valvovio", "Cannot download image: " + e.toString());
          return result;
        }
        if (file.length() < MINIMUM_VALID_IMAGE_SIZE) {
          // No image
          Log.e("Valvovio", "Download failed, length=" + file.length());
          return result;
        }
      }
      result = ImageUtils.loadImageAndLogErrors(file);
      return result;
    }
  }
}
