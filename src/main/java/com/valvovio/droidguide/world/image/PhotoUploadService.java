package com.valvovio.droidguide.world.image;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.Network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the user's photos (those of check-ins) to the app's server, so that a check-in can be
 * synced with the photo's remote URL instead of a local file.
 *
 * <p>The upload is an authenticated POST of the JPEG itself (Content-Type image/jpeg) to
 * {@link #UPLOAD_URL}; the server answers {@code {"guid": "<name>", ...}} and then serves the
 * photo at {@link #getRemoteFileUrl(String)}. Photos larger than {@link #MAX_SIDE} pixels on a side are
 * scaled down first. Calls block and must run off the UI thread (the sync adapters run them in
 * the sync task).
 */
public class PhotoUploadService {
  static final String UPLOAD_URL = "https://api.travelguide.example/photo/upload";
  private static final String PHOTO_URL_PREFIX = "https://api.travelguide.example/photo/";
  private static final MediaType JPEG = MediaType.parse("image/jpeg");
  /** Longest side of an uploaded photo, in pixels. */
  static final int MAX_SIDE = 1600;
  /**
   * JPEG quality on the 0–100 scale of Bitmap.compress.
   */
  private static final int JPEG_QUALITY = 85;

  private static PhotoUploadService instance;

  private PhotoUploadService() {
  }

  public static synchronized PhotoUploadService getInstance() {
    if (instance == null) {
      instance = new PhotoUploadService();
    }
    return instance;
  }

  /**
   * The URL the server serves an uploaded photo at; null when there is no guid (nothing was
   * uploaded).
   */
  @Nullable
  public static String getRemoteFileUrl(@Nullable String guid) {
    if (Strings.isNullOrEmpty(guid)) {
      return null;
    }
    // The guid is encoded so that it stays a single path segment. For example, "abc" gives
    // PHOTO_URL_PREFIX + "abc.jpg".
    return PHOTO_URL_PREFIX + Network.urlEncode(guid) + ".jpg";
  }

  /**
   * Uploads the image file at path and returns the guid the server gave it.
   *
   * @throws IOException when the file is not a readable image, the request fails, or the server
   *     refuses the photo or answers without a guid.
   */
  public String uploadPhoto(String path) throws IOException {
    File file = new File(path);
    // Checked first, so a missing path fails with its own message instead of a decoding error.
    if (!file.isFile()) {
      throw new IOException("No photo at " + path);
    }
    byte[] jpeg = readAsJpeg(file);
    Response response = Network.makeRequest(UPLOAD_URL, RequestBody.create(JPEG, jpeg), true);
    // The body is read before the status check, so it is consumed whether or not the upload
    // succeeded.
    String content = Network.getResponseAndClose(response);
    if (!response.isSuccessful()) {
      throw new IOException("Photo upload refused: " + response.code() + " " + response.message());
    }
    String guid;
    try {
      // nullToEmpty turns a missing body into a JSONException, which is then reported as an
      // IOException.
      guid = new JSONObject(Strings.nullToEmpty(content)).getString("guid");
    } catch (JSONException e) {
      throw new IOException("Unexpected photo upload response: " + content, e);
    }
    // An empty guid would give no remote URL, because getRemoteFileUrl returns null for it, so it
    // is refused here.
    if (Strings.isNullOrEmpty(guid)) {
      throw new IOException("Photo upload response without a guid: " + content);
    }
    Log.i("Valvovio", "Uploaded photo " + path + " as " + guid);
    return guid;
  }

  /**
   * Decodes the image, upright and scaled down to at most {@link #MAX_SIDE} on its longest side,
   * and encodes it as JPEG.
   */
  private static byte[] readAsJpeg(File file) throws IOException {
    Bitmap bitmap = ImageUtils.loadImageWithSize(file, MAX_SIDE, true);
    if (bitmap == null) {
      throw new IOException("Cannot decode image: " + file);
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
        throw new IOException("Cannot encode image: " + file);
      }
      return out.toByteArray();
    } finally {
      // Frees the pixel memory at once, also when encoding fails.
      bitmap.recycle();
    }
  }
}
