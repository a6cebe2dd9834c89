package com.valvovio.droidguide.world.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.R;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture with its credits: who took it, where it comes from and under which licence it may be
 * shown.
 *
 * <p>The guide stores pictures (a poi's best picture, gallery and dish pictures) as JSON objects
 * of the form {@code {"picture_url": ..., "thumbnail_url": ..., "author": ..., "source_url": ...,
 * "caption": ..., "license": ...}}; only picture_url is required, and a missing thumbnail_url
 * falls back to the picture itself. A licence is either a Creative Commons short form such as
 * "by-sa/3.0", a URL, or free text.
 */
public class Photo {
  /**
   * Matches lowercase short forms such as "by-nc-sa/4.0". The match holds only letters, hyphens,
   * digits and dots, so it can go into a link without escaping.
   */
  private static final Pattern CREATIVE_COMMONS = Pattern.compile("([a-z]+(?:-[a-z]+)*)/(\\d+(?:\\.\\d+)*)");

  @Nullable public final String author;
  @Nullable public final String sourceUrl;
  public final String pictureUrl;
  public final String thumbnailUrl;
  @Nullable public final String caption;
  @Nullable public final String license;

  public Photo(@Nullable String author, @Nullable String sourceUrl, String pictureUrl,
      String thumbnailUrl, @Nullable String caption, @Nullable String license) {
    this.author = author;
    this.sourceUrl = sourceUrl;
    this.pictureUrl = pictureUrl;
    this.thumbnailUrl = thumbnailUrl;
    this.caption = caption;
    this.license = license;
  }

  /**
   * Parses one picture object.
   *
   * @throws JSONException when the text is not a JSON object or has no picture_url.
   */
  public static Photo fromJson(String json) throws JSONException {
    return fromJson(new JSONObject(json));
  }

  /**
   * Parses every element of the array, in order.
   *
   * @throws JSONException when an element is not a picture object.
   */
  public static List<Photo> listFromJson(JSONArray array) throws JSONException {
    List<Photo> photos = Lists.newArrayListWithCapacity(array.length());
    for (int i = 0; i < array.length(); i++) {
      photos.add(fromJson(array.getJSONObject(i)));
    }
    return photos;
  }

  private static Photo fromJson(JSONObject json) throws JSONException {
    // picture_url is required, since getString throws when it is absent. An empty thumbnail_url
    // counts the same as a missing one.
    String pictureUrl = json.getString("picture_url");
    String thumbnailUrl = Network.optString(json, "thumbnail_url");
    if (Strings.isNullOrEmpty(thumbnailUrl)) {
      thumbnailUrl = pictureUrl;
    }
    return new Photo(Network.optString(json, "author"), Network.optString(json, "source_url"),
        pictureUrl, thumbnailUrl, Network.optString(json, "caption"),
        Network.optString(json, "license"));
  }

  /**
   * Shows the caption and credits of the picture; links in the text open in the browser, and
   * when the source is known a button opens it.
   */
  public void showDetailsDialog(final Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(Strings.isNullOrEmpty(caption) ? activity.getString(R.string.photo_details) : caption)
        .setMessage(Html.fromHtml(getCreditsHtml(activity)))
        .setPositiveButton(android.R.string.ok, null);
    if (!Strings.isNullOrEmpty(sourceUrl)) {
      builder.setNeutralButton(R.string.photo_view_source, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            // A device may have no app for the URL's scheme. In that case the button only logs.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)));
          } catch (ActivityNotFoundException e) {
            Log.w("Valvovio", "No app to open the photo source " + sourceUrl);
          }
        }
      });
    }
    AlertDialog dialog = builder.create();
    // The message view is looked up only after show(), when the dialog's views exist.
    dialog.show();
    // Makes the licence link in the message clickable.
    TextView message = (TextView) dialog.findViewById(android.R.id.message);
    if (message != null) {
      message.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  private String getCreditsHtml(Activity activity) {
    StringBuilder html = new StringBuilder();
    // Everything here becomes HTML through Html.fromHtml, so every user-supplied text is escaped
    // before it is appended.
    if (!Strings.isNullOrEmpty(author)) {
      html.append(activity.getString(R.string.photo_by, TextUtils.htmlEncode(author)));
    } else {
      html.append(TextUtils.htmlEncode(activity.getString(R.string.photo_author_unknown)));
    }
    if (!Strings.isNullOrEmpty(license)) {
      // getLicenseHtml returns markup that is already escaped, so it is not escaped again.
      html.append("<br>").append(activity.getString(R.string.photo_license, getLicenseHtml()));
    }
    if (!Strings.isNullOrEmpty(sourceUrl)) {
      // The link shows only the source's host, e.g. "commons.wikimedia.org".
      String host = Uri.parse(sourceUrl).getHost();
      html.append("<br>").append(activity.getString(R.string.photo_source,
          "<a href=\"" + TextUtils.htmlEncode(sourceUrl) + "\">"
              + TextUtils.htmlEncode(Strings.isNullOrEmpty(host) ? sourceUrl : host) + "</a>"));
    }
    return html.toString();
  }

  /**
   * "by-sa/3.0" links to the Creative Commons deed as "CC BY-SA 3.0", a URL links to itself, and
   * other text is shown as it is.
   */
  private String getLicenseHtml() {
    // This is only reached with a non-empty licence, because getCreditsHtml checks that first.
    String trimmed = license.trim();
    Matcher matcher = CREATIVE_COMMONS.matcher(trimmed);
    if (matcher.matches()) {
      String url = "https://creativecommons.org/licenses/" + trimmed + "/";
      String name = "CC " + matcher.group(1).toUpperCase(Locale.US) + " " + matcher.group(2);
      return "<a href=\"" + url + "\">" + name + "</a>";
    }
    if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
      String encoded = TextUtils.htmlEncode(trimmed);
      return "<a href=\"" + encoded + "\">" + encoded + "</a>";
    }
    return TextUtils.htmlEncode(trimmed);
  }
}
