/*
 * Shows one HtmlPage section, looked up by the "pageid" intent extra, and finishes with a toast if
 * the store has no such page. onCreate fills in the title and icon and picks the parent location,
 * then takes one of two paths. A page with an article loads it asynchronously and renders it into
 * the native article view, hiding the web view. Any other page shows an optional top image, gets
 * its HTML loaded into the web view in onStart, and gets a Speaker built from its contents. The
 * speaker field stays null until one of these paths sets it, so each lifecycle and menu hook
 * checks it before forwarding to it.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.Article;
import com.valvovio.droidguide.world.location.HtmlPage;
import com.valvovio.droidguide.world.speak.Speaker;

public class SectionActivity extends GuideTrackedFragmentActivity {
  private HtmlPage htmlPage;
  private InternalWebView webView;
  private LinearLayout articleView;
  private Speaker speaker = null;

  /**
   * Returns false after showing a short toast and calling finish when the page was not found, and
   * callers must then stop their setup.
   */
  private boolean checkSectionExistsAndFinishIfNot() {
    if (htmlPage != null) {
      return true;
    }
    Toast.makeText(SectionActivity.this, R.string.cannot_find_section, Toast.LENGTH_SHORT).show();
    finish();
    return false;
  }

  /**
   * Runs through the HandlerThreadExecutor after the article future succeeds. onResume is called
   * here directly because the activity's own onResume may already have run while speaker was still
   * null, and it would have skipped the speaker then.
   */
  private void load(Article article) {
    article.populateView(this, articleView);
    webView.setVisibility(View.GONE);
    speaker = new Speaker(htmlPage.getName(), article.getDescriptionHtml(), this);
    speaker.onResume(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (speaker != null) {
      speaker.onActivityResult(requestCode, resultCode, this, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.section);

    articleView = (LinearLayout) findViewById(R.id.content);
    webView = (InternalWebView) findViewById(R.id.html_content);
    findViewById(R.id.progress).setVisibility(View.GONE);

    String pageId = getIntent().getStringExtra("pageid");
    htmlPage = locationStore.getHtmlPage(pageId);

    if (!checkSectionExistsAndFinishIfNot()) {
      Log.w("Valvovio", "Section missing: " + pageId);
      return; // We can't do anything.
    }

    // An id from the intent wins. Otherwise the page's own parent is used if the store contains
    // it, and if not, the intent value is used again.
    String parentId = getLocationFromIntent(this);
    if (Strings.isNullOrEmpty(parentId)) {
      parentId = htmlPage.getParentId();
      if (!locationStore.containsLocation(parentId)) {
        parentId = getLocationFromIntent(this);
      }
    }
    // Only a null parent id falls back to the root location; any other value is resolved through
    // getSlimLocation.
    setLocation((parentId == null) ? locationStore.getRootLocation() : locationStore.getSlimLocation(parentId));

    final TextView name = (TextView) findViewById(R.id.placeName);
    name.setText(htmlPage.getName());

    ImageView icon = (ImageView) findViewById(R.id.starIcon);
    icon.setImageResource(Icons.iconForActivity(htmlPage.getIcon()));

    if (htmlPage.hasArticle()) {
      FutureCallback<Article> callback = new FutureCallback<Article>() {
        @Override
        public void onSuccess(Article article) {
          load(article);
        }

        @Override
        public void onFailure(Throwable t) {
          finish();
        }
      };
      // If the article cannot be produced, the activity simply finishes, with no message shown.
      Futures.addCallback(Article.futureOf(htmlPage, locationStore), callback, new HandlerThreadExecutor());
    } else {

      String imageId = htmlPage.getImageId();
      if (!Strings.isNullOrEmpty(imageId)) {
        findViewById(R.id.image_container).setVisibility(View.VISIBLE);
        ImageView image = (ImageView) findViewById(R.id.image);
        ImageLoader imageLoader = new ImageLoader().setupForTopImageDisplay();
        ImageLoader.BitmapLoadOperation bitmapLoadOperation = new ImageLoader.BitmapLoadOperation() {
          @Override
          public Bitmap getBitmap() {
            // The bitmap is read from the location store at the minimum display size. The picture
            // URL is handed to the download service alongside it.
            return ImageUtils.loadImageAndLogErrors(locationStore, htmlPage.getImageId(),
                ImageUtils.getMinDisplaySize());
          }
        };
        ImageDownloadService.get().loadImage(imageId, bitmapLoadOperation,
            htmlPage.getPictureUrl(), image, image.getScaleType(), imageLoader);
      }

      // On this path the speaker's resume is left to onResume, which the lifecycle calls after
      // onCreate.
      speaker = new Speaker(htmlPage.getName(), htmlPage.getContents(locationStore), this);
    }

    MenuUtil.prepareListNavigationMode(this, getLocation(), htmlPage.getName());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // When the section was missing, the activity is finishing and htmlPage is null, so the menu is
    // not built and no Bookmark is made from it.
    if (isFinishing()) {
      return false;
    }
    MenuUtil.addDefaultMenuItems(this, menu);
    MenuUtil.addBookmarkMenuItem(new Bookmark(htmlPage), this, menu);
    if (speaker != null) {
      speaker.addMenuItemsToOptionsMenu(menu, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (speaker != null) {
      speaker.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (speaker != null) {
      speaker.onResume(this);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (!htmlPage.hasArticle()) {
      String content = WebViewActivity.prepareContent(htmlPage.getContents(locationStore));
      webView.loadDataWithBaseURL("file:///android_asset/" + htmlPage.getId() + ".html", content,
          "text/html", "UTF-8", "");
    }
  }
}
