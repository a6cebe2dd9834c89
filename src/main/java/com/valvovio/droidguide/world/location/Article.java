/*
 * Holds one article as its raw JSON text and parses it on demand into a cached JSONObject; only
 * the text survives serialization, and the object is rebuilt on next use. futureOf resolves an
 * article from the provider's local store, from a downloaded location, or from a ".article" JSON
 * download that is parsed on a shared thread pool. getDescriptionHtml and populateView both walk
 * suggestion_json.suggestions: the first flattens the texts into one HTML string, the second
 * builds image and web views from them.
 */
package com.valvovio.droidguide.world.location;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.barone.ScalingImageView;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.InternalWebView;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.WebViewActivity;
import com.valvovio.droidguide.world.article.ArticleProvider;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.Photo;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Serializable {
  /**
   * A cached pool creates threads on demand and reuses idle ones; one pool is shared by every
   * download parse.
   */
  private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

  private String objectJson;
  /**
   * Being transient, this is null after deserialization; getObject re-parses objectJson on first
   * use.
   */
  private transient JSONObject object;

  /**
   * Parsing eagerly makes malformed JSON throw here, so valueOf returns null instead of an Article
   * that would fail later. Null input throws NullPointerException from checkNotNull.
   */
  private Article(String objectJson) throws JSONException {
    Preconditions.checkNotNull(objectJson);
    this.objectJson = objectJson;
    getObject();
  }

  /**
   * There are three paths. A locally stored article completes immediately. A LocationSnippet
   * without one waits for its downloaded location and asks that for the article. Any other
   * provider downloads JSON from its URL.
   */
  public static ListenableFuture<Article> futureOf(ArticleProvider articleProvider, final LocationStore locationStore) {
    final Article localArticle = articleProvider.getArticle(locationStore);
    if (localArticle == null) {
      if (articleProvider instanceof LocationSnippet) {
        ListenableFuture<LocationSnippet> locationFuture = FeatureDownloadService.get().locationFuture(articleProvider.getId());
        return Futures.transform(locationFuture, new Function<LocationSnippet, Article>() {
          @Nullable @Override public Article apply(@Nullable LocationSnippet input) {
            // Runs on the thread that completes locationFuture, because of directExecutor; a null
            // location yields a null article.
            return input == null ? null : input.getArticle(locationStore);
          }
        }, MoreExecutors.directExecutor());
      } else {
        return futureOf(articleProvider.getUrl());
      }
    } else {
      return Futures.immediateFuture(localArticle);
    }
  }

  /**
   * Parsing is submitted to executor rather than run inline, so it stays off the thread that
   * completed the download. A failed download fails the returned future, while empty or invalid
   * JSON completes it with null.
   */
  private static ListenableFuture<Article> futureOf(String url) {
    return Futures.transformAsync(JSONDownloadService.get().getJSONInternalUrl(url + ".article"), new AsyncFunction<String, Article>() {
      @Override
      public ListenableFuture<Article> apply(final String json) {
        return executor.submit(new Callable<Article>() {
          @Override
          public Article call() throws Exception {
            return Article.valueOf(json);
          }
        });
      }
    }, MoreExecutors.directExecutor());
  }

  private JSONObject getObject() throws JSONException {
    if (object == null) {
      object = new JSONObject(objectJson);
    }
    return object;
  }

  /**
   * Swallows the parse error, so callers only need to check for null.
   */
  private @Nullable JSONObject getObjectOrNull() {
    if (object == null) {
      try {
        getObject();
      } catch (JSONException ignored) {
        // pass through
      }
    }
    return object;
  }

  /** Returns "userInfo.field" as a String or null. */
  private String getUserInfoField(JSONObject suggestion, String field) {
    try {
      JSONObject userInfo = suggestion.getJSONObject("userInfo");
      return userInfo.getString(field);
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Each newline gains a preceding "<br>", so "a\nb" becomes "a<br>\nb".
   */
  private String markupToHtml(String string) {
    return string.replace("\n", "<br>\n");
  }

  /** Returns null if JSON fails to be parsed, avoiding further exceptions. */
  public static @Nullable Article valueOf(String json) {
    // A null or empty string returns null without logging; only parse failures are logged,
    // together with the full JSON.
    if (Strings.isNullOrEmpty(json)) {
      return null;
    } else {
      try {
        return new Article(json);
      } catch (JSONException e) {
        Log.e("Valvovio", "Failed to decode article JSON: " + json, e);
        return null;
      }
    }
  }

  /**
   * Entries titled "Details" and entries with empty text are skipped, and each kept text gets a
   * trailing "<br>". An empty suggestions array gives "", while a missing or mistyped
   * suggestion_json or suggestions gives null.
   */
  public @Nullable String getDescriptionHtml() {
    StringBuilder descriptionBuilder = new StringBuilder();
    try {
      JSONObject json = getObject().getJSONObject("suggestion_json");
      JSONArray jsonSuggestions = json.getJSONArray("suggestions");
      for (int i = 0; i < jsonSuggestions.length(); i++) {
        JSONObject sugg = jsonSuggestions.getJSONObject(i);
        if ("Details".equals(Network.optString(sugg, "title"))) {
          continue;
        }
        String text = Network.optString(sugg, "text");
        if (Strings.isNullOrEmpty(text)) {
          continue;
        }
        descriptionBuilder.append(markupToHtml(text));
        descriptionBuilder.append("<br>");
      }
    } catch (JSONException e) {
      Log.e("Valvovio", "Failed to get description from article", e);
      return null;
    }
    return descriptionBuilder.toString();
  }

  public @Nullable String getName() {
    JSONObject object = getObjectOrNull();
    // The has check returns null for an absent key without going through an exception.
    if (object == null || !object.has("name")) {
      return null;
    }
    try {
      return object.getString("name");
    } catch (JSONException jsonException) {
      return null;
    }
  }

  /**
   * For each suggestion, an optional image block is added, then an optional web view for its text.
   * Any JSONException silently ends the loop and keeps the views already added. An empty caption
   * or author hides its TextView, and tapping the image opens the photo's details dialog.
   */
  public void populateView(final Activity activity, LinearLayout ll) {
    try {
      JSONObject json = getObject().getJSONObject("suggestion_json");
      JSONArray suggestions = json.getJSONArray("suggestions");
      for (int i = 0; i < suggestions.length(); i++) {
        JSONObject suggestion = suggestions.getJSONObject(i);

        // Image.
        String pictureUrl = Network.optString(suggestion, "pictureUrl");
        if (!Strings.isNullOrEmpty(pictureUrl)) {
          View v = LayoutInflater.from(activity).inflate(R.layout.image_with_caption, null);
          ll.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

          // Caption.
          TextView captionTv = (TextView) v.findViewById(R.id.caption);
          String caption = Network.optString(suggestion, "pictureCaption");
          if (!Strings.isNullOrEmpty(caption)) {
            captionTv.setText(caption);
          } else {
            captionTv.setVisibility(View.GONE);
          }

          // Author.
          TextView authorTv = (TextView) v.findViewById(R.id.author);
          String author = getUserInfoField(suggestion, "pictureOwnerName");
          if (!Strings.isNullOrEmpty(author)) {
            authorTv.setText(author);
          } else {
            authorTv.setVisibility(View.GONE);
          }

          String license = getUserInfoField(suggestion, "license");
          String pictureSourceUrl = getUserInfoField(suggestion, "pictureSourceUrl");
          final Photo p = new Photo(author, pictureSourceUrl, pictureUrl, pictureUrl, caption, license);
          v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              p.showDetailsDialog(activity);
            }
          });

          ScalingImageView photoView = (ScalingImageView) v.findViewById(R.id.image);
          ImageDownloadService.get().loadImage(pictureUrl, photoView, ImageView.ScaleType.CENTER_CROP);
        }

        // Text.
        String text = Network.optString(suggestion, "text");
        if (Strings.isNullOrEmpty(text)) {
          continue;
        }
        // Each text gets its own web view; the asset base URL lets relative references in the
        // content resolve against the app's bundled article page.
        InternalWebView webView = new InternalWebView(activity);
        ll.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        String html = markupToHtml(text);
        String content = WebViewActivity.prepareContent(html, null);
        webView.loadDataWithBaseURL("file:///android_asset/article.html", content, "text/html", "UTF-8", "");
      }
    } catch (JSONException ignored) {}
  }

  /**
   * Returns the raw JSON text, not a parsed or formatted form.
   */
  @Override public String toString() {
    return objectJson;
  }
}
