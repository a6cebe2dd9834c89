/*
 * Describes one downloadable guide: id, name, path, archive and unpacked sizes, a UTC timestamp in
 * seconds, and format and version fields. It is filled either from JSON by Gson or through the
 * @Column mapping. Equality depends on the id alone, and the download service's queue relies on
 * that. BY_NAME orders guides by name, ignoring case. Helpers derive the download URL, sizes in
 * megabytes and an HTML size label.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.google.common.collect.Ordering;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.mapper.Column;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public class GuideManifest {
  public static final Ordering<GuideManifest> BY_NAME = new Ordering<GuideManifest>() {
    @Override
    public int compare(GuideManifest left, GuideManifest right) {
      // Case-insensitive; a guide with a null name makes the comparison throw.
      return left.getName().compareToIgnoreCase(right.getName());
    }
  };

  private static final Gson gson = new Gson();

  @Column("_id")
  private String id;

  @Column("uncompressed")
  private int sizeUncompressed;

  @Column("sizebytes")
  private int sizeBytes;

  /**
   * UTC timestamp in seconds
   */
  @Column("timestamp")
  private long timestamp;

  @SerializedName("tiles_format")
  private String tilesFormat;

  @Column("dropped_locs")
  private int droppedLocs;

  @Column("name")
  private String name;

  @Column("path")
  private String path;

  @SerializedName("suggestions_version")
  private int suggestionsVersion;

  @Nullable
  public static GuideManifest fromJson(File file) throws IOException {
    // Reads the whole file as UTF-8 before parsing.
    String json = Files.asCharSource(file, Charset.forName("UTF-8")).read();
    try {
      return gson.fromJson(json, GuideManifest.class);
    } catch (IllegalStateException | JsonParseException e) {
      Log.w("Valvovio", "Manifest not JSON: " + json);
      throw new IOException("Manifest not JSON");
    }
  }

  @Nullable
  public static GuideManifest fromJson(InputStream inputStream) throws IOException {
    try {
      return fromJson(CharStreams.toString(new InputStreamReader(inputStream, "UTF-8")));
    } finally {
      // The stream is closed even when reading fails; passing true logs a close failure instead of
      // throwing it.
      Closeables.close(inputStream, true);
    }
  }

  @Nullable
  public static GuideManifest fromJson(String json) {
    // Unlike the File overload, parse errors here propagate as unchecked exceptions.
    return gson.fromJson(json, GuideManifest.class);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GuideManifest && ((GuideManifest) o).getId().equals(getId());
  }

  public String getDownloadUrl() {
    // The id plus ".zip" is appended to a fixed base URL, e.g. id "paris" ends in "/paris.zip".
    return String.format(
        "http://data.guides.example/ios/urchin_5/offline/%s",
        getId() + ".zip");
  }

  public int getDroppedLocs() {
    return droppedLocs;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }

  public Spanned getSize() {
    return Html.fromHtml(App.get().getString(
        R.string.size_megabytes_html,
        getSizeMegabytes(),
        getUnpackedSizeMegabytes()
    ));
  }

  public int getSizeBytes() {
    return sizeBytes;
  }

  public float getSizeMegabytes() {
    // Divides by 1024 twice, e.g. 5,242,880 bytes gives 5.0.
    return getSizeBytes() / 1024f / 1024f;
  }

  public int getSuggestionsVersion() {
    return suggestionsVersion;
  }

  public String getTilesFormat() {
    return tilesFormat;
  }

  /**
   * UTC timestamp in seconds
   */
  public long getTimestamp() {
    return timestamp;
  }

  public int getUnpackedSizeBytes() {
    return sizeUncompressed;
  }

  public float getUnpackedSizeMegabytes() {
    return getUnpackedSizeBytes() / 1024f / 1024f;
  }

  @Override
  public String toString() {
    // The timestamp is in seconds, so it is multiplied by 1000 to get the milliseconds the
    // formatter expects, e.g. 1000 becomes 1,000,000.
    return "id: " + id + ", timestamp: " + getTimestamp()
        + ", time: " + Network.DATE_FORMAT_ISO8601.format(getTimestamp() * 1000);
  }
}
