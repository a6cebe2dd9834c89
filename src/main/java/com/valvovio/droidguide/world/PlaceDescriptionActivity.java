/*
 * Shows the full description of one POI or location chosen by intent extras, either as HTML in a
 * web view or as an article filled in after an asynchronous load. onCreate resolves the place and
 * finishes the activity with a toast when it cannot be found; the menu callback then returns early
 * instead of using a null place. A Speaker for the description is created alongside the content,
 * is paused and resumed with the activity, receives activity results and adds its own menu items.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.world.article.ArticleProvider;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.location.Article;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.speak.Speaker;

public class PlaceDescriptionActivity extends GuideTrackedFragmentActivity {
  protected Place place;
  private Speaker speaker;
  private InternalWebView placeContent = null;

  /**
   * Returns true when a place was resolved; otherwise shows a short toast and calls finish, so
   * callers must stop their setup on false.
   */
  private boolean checkPlaceExistsAndFinishIfNot() {
    boolean exists = false;

    if (place != null) {
      exists = true;
    } else {
      Toast.makeText(this, R.string.cannot_find_place, Toast.LENGTH_SHORT).show();
      finish();
    }

    return exists;
  }

  /**
   * A null article, as passed after a failed load, leaves the screen unchanged and creates no
   * speaker. A new speaker is resumed right away because the activity's own onResume may already
   * have run before the load finished.
   */
  private void load(Article article) {
    if (article != null) {
      String descriptionHtml = article.getDescriptionHtml();
      speaker = new Speaker(place.getName(), descriptionHtml, this);
      speaker.onResume(this);

      LinearLayout content = (LinearLayout) findViewById(R.id.content);
      content.removeAllViews();
      article.populateView(this, content);
    }
  }

  // //////////////////////////////////////////////////
  // APPLICATION LIFE
  // //////////////////////////////////////////////////
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The speaker is null until content has been set up, so results arriving earlier are not
    // forwarded.
    if (speaker != null) {
      speaker.onActivityResult(requestCode, resultCode, this, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.place_description);

    placeContent = (InternalWebView) findViewById(R.id.placeContent);

    Poi poi = null;
    // A poi extra takes precedence over a location extra; the poi lookup's result is also cast to
    // Poi for the book button.
    String poiId = getIntent().getStringExtra("poi");
    String locationId = getIntent().getStringExtra("location");
    if (poiId != null) {
      place = locationStore.getPoi(poiId);
      poi = (Poi) place;
    } else {
      place = locationStore.getLocation(locationId);
    }

    if (!checkPlaceExistsAndFinishIfNot()) {
      Log.e("Valvovio", "Missing: " + poiId + " " + locationId);
      return;
    }

    // A location snippet is its own location; anything else is placed under its parent.
    setLocation(place instanceof LocationSnippet ? place.getId() : place.getParentId());

    PlaceActivity.setupBookButton(poi, this, null);

    MenuUtil.prepareListNavigationMode(this, getLocation(), place instanceof LocationSnippet ? null : place.getName());

    // Places without an article get their name, icon, image and HTML description loaded at once;
    // article providers are fetched through a future and rendered in load once it completes.
    if (!(place instanceof ArticleProvider) || !((ArticleProvider) place).hasArticle()) {
      ((TextView) findViewById(R.id.placeName)).setText(place.getName());
      ((ImageView) findViewById(R.id.starIcon)).setImageResource(place.getUsableIcon());
      PlaceActivity.showImage(place, null, this);

      String descriptionHtml = place.getDescriptionHtml(locationStore);
      placeContent.loadDataWithBaseURL("file:///android_asset/" + place.getId() + ".html", WebViewActivity.prepareContent(descriptionHtml), "text/html", "UTF-8", "");
      speaker = new Speaker(place.getName(), descriptionHtml, this);
    } else {
      // Callbacks run on a HandlerThreadExecutor; a failure is logged and load(null) then leaves
      // the view as it was.
      Futures.addCallback(Article.futureOf((ArticleProvider) place, locationStore), new FutureCallback<Article>() {
        @Override
        public void onFailure(Throwable t) {
          Log.e("Valvovio", "Failed to load article for place", t);
          load(null);
        }

        @Override
        public void onSuccess(Article article) {
          load(article);
        }
      }, new HandlerThreadExecutor());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // A missing place leads to finish in onCreate, so the menu is skipped rather than built around
    // a null place.
    if (isFinishing()) {
      return false;
    }

    MenuUtil.addDefaultMenuItems(this, menu);

    MenuItem menuItem = menu.add(R.string.map).setIcon(R.drawable.ic_menu_map).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        PlaceActivity.showPoiOnTheMap(place, PlaceDescriptionActivity.this);
        return true;
      }
    });
    MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

    // Nearby places are offered only for POIs; speaker items appear only if the speaker already
    // exists when the menu is built.
    if (place instanceof Poi) {
      menu.add(R.string.nearby_places).setIcon(R.drawable.ic_menu_mylocation).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          showNearbyPlaces();
          return true;
        }
      });
    }

    if (speaker != null) {
      speaker.addMenuItemsToOptionsMenu(menu);
    }
    MenuUtil.addBookmarkMenuItem(new Bookmark(place), this, menu, true);

    return true;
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

  /**
   * Passes the guide, the current location id when there is one, and the place's coordinates
   * marked as the reference point for the nearby search.
   */
  protected void showNearbyPlaces() {
    Intent i = new Intent(this, NearbyPoisActivity.class);
    i.putExtra("guide", LocationStore.getGuideFromActivity(this));
    if (getLocation() != null) {
      i.putExtra("location", getLocation().getId());
    }
    i.putExtra("gpslocation", place.getLocation());
    i.putExtra("gpslocationisreference", true);
    startActivity(i);
  }
}
