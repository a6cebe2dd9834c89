/*
 * Shows one layer, found by the token in the "layer" intent extra. When LayerService already holds
 * it, onCreate picks a location store and waits for the tag manager to load. Then, through
 * HandlerThreadExecutor, displayLayer builds a header, the elements laid out in columns, and a
 * bottom button row. When the layer is missing, fetchLayer downloads it in the background, starts
 * the intent from getLayerIntent and finishes, so nothing is rendered in place. The bookmark
 * buttons of both button rows share one listener and the bookmarked flag, which are rebound after
 * display and on every resume.
 */
package com.valvovio.droidguide.world.layer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.valvovio.droidguide.util.GuideActivityWithViews;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.SimpleFutureCallback;
import com.valvovio.droidguide.world.DialogActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.PlaceActivity;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Show a layer.
 */
public class LayerActivity extends GuideActivityWithViews {
  /**
   * Stays null on the fetch path, which is why the options menu returns false and the bookmark
   * stays unset there.
   */
  private Layer layer;
  /**
   * Kept after onCreate so the refresh menu item can fetch the same layer again.
   */
  private String token;
  private View progressView;
  private LinearLayout container;
  /**
   * Set by addTitleAndInfo and read by addBottomButtons for its side padding, so the header must
   * be built first.
   */
  private View topContainer;
  private Bookmark bookmark;
  /**
   * Mirrors the favorite state: read from UserDatabase in bindBookmarkButtons and flipped by each
   * click.
   */
  private boolean bookmarked;
  /**
   * Holds the bookmark view of the header row and of the bottom row, one per setupButtons call,
   * hence room for two.
   */
  private List<View> saveButtons = Lists.newArrayListWithCapacity(2);

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.layer);

    token = getIntent().getStringExtra("layer");
    layer = LayerService.get().getLayer(token);
    
    // An inaccessible layer is handed to LayerListFragment and onCreate returns before any view or
    // bookmark is set up.
    if (layer != null && !layer.accessibleByUser()) {
      LayerListFragment.handleLayerNotAccessible(layer, this, true);
      return;
    }
    
    container = (LinearLayout) findViewById(R.id.main_container);
    progressView = findViewById(R.id.progress);
    // The spinner shows only while the layer has to be fetched; onPostExecute hides it.
    progressView.setVisibility(layer == null ? View.VISIBLE : View.GONE);

    if (layer == null) {
      // False means no connectivity, so no fetch was started and there is nothing to wait for.
      boolean hadInternet = fetchLayer(token);
      if (!hadInternet) {
        // Stops the activity.
        finish();
      }
    } else {
      // If it cannot be found in the store.
      String actualId = LocationStoreInstaller.getOfflineGuideContaining(layer.getParentId());
      // A null or empty id means no offline guide holding the layer's parent was found; the world
      // guide app then uses the parent id itself as the store id, and any other app offers a
      // market download and finishes.
      if (Strings.isNullOrEmpty(actualId)) {
        // This app has no world guide.
        if (!LocationStoreInstaller.isWorldGuide()) {
          // TODO: write method from this common pattern.
          Uri marketUri = Uri.parse(UrlDispatcher.getMarketUrl("com.valvovio.droidguide.world"));
          Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
          startActivity(DialogActivity.getDialogActivityIntent(this, getString(R.string.oops),
              getString(R.string.layer_displayable_in_a_different_app),
              getString(R.string.download), marketIntent));
          finish();
          return;
        } else {
          actualId = layer.getParentId();
        }
      }
      // The store is set before the location, which is set from the same parent id.
      setLocationStore(LocationStore.getStore(actualId));
      setLocation(layer.getParentId());
      String title = getString(layer.isCityWalk() ? R.string.city_walks : R.string.layers);
      MenuUtil.prepareListNavigationMode(this, getLocation(), title);
      // Creating the bookmark here makes bindBookmarkButtons (run at the end of displayLayer and
      // on every resume) wire the bookmark buttons. It stays null on the fetch path, so they are
      // skipped there.
      bookmark = new Bookmark(layer);
      // displayLayer needs a loaded tagManager because layer.getElements takes it.
      ListenableFuture<TagManager> tagManagerFuture = tagManager.getLoadedFuture();
      Futures.addCallback(tagManagerFuture, new SimpleFutureCallback<TagManager>() {
        @Override public void onSuccess(TagManager tagManager) {
          displayLayer();
        }
      }, new HandlerThreadExecutor());
    }
  }

  /**
   * Builds the message from the current location, the layer name and its website URL.
   */
  private String getShareMessage() {
    return PlaceActivity.getShareMessage(getLocation(), layer.getName(), layer.getWebsiteUrl());
  }

  /**
   * Called for both the header and the bottom row, so each call adds one bookmark view to
   * saveButtons.
   */
  private void setupButtons(View container) {
    // Bookmark buttons are only collected here. Their click listeners come from
    // bindBookmarkButtons, which reuses this list.
    saveButtons.add(container.findViewById(R.id.bookmark));
    setupCityWalkButton(container.findViewById(R.id.city_walk));
    setupShareButton(container.findViewById(R.id.share));
  }

  /**
   * Opens the layer map with no element id and the last flag true, unlike the menu map item and
   * element dialogs, which pass false.
   */
  private void setupCityWalkButton(View view) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = MapActivity.getMapIntentForLayer(LayerActivity.this, layer, null, true);
        startActivity(intent);
      }
    });
  }

  private void setupShareButton(View view) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UrlDispatcher.shareText(layer.getName(), getShareMessage(), R.string.share_via,
            LayerActivity.this);
      }
    });
  }

  private void updateBookmarkViews() {
    for (View bookmarkView : saveButtons) {
      PlaceActivity.updateBookmarkView(bookmarkView, bookmarked);
    }
  }

  /**
   * Wraps the token intent with getGuideGuaranteedIntent for the layer's parent id.
   */
  public static Intent getLayerIntent(Activity activity, Layer layer) {
    Intent layerIntent = getLayerIntent(activity, layer.getToken());
    return LocationStoreInstaller.getGuideGuaranteedIntent(layer.getParentId(), layerIntent, activity);
  }

  /**
   * Header first, then elements, then the bottom row, whose padding depends on the header;
   * bookmark binding comes last, once both bookmark views exist.
   */
  private void displayLayer() {
    addTitleAndInfo();

    List<Element> elements = layer.getElements(tagManager);

    // Makes one click listener per element; a null element gets no listener.
    Function<Element, View.OnClickListener> listenerGenerator = new Function<Element, View.OnClickListener>() {
      @Override @Nullable public View.OnClickListener apply(@Nullable final Element element) {
        if (element == null) {
          return null;
        }

        return new View.OnClickListener() {
          @Override public void onClick(View v) {
            DialogInterface.OnClickListener showMapListener = null;

            // A "show on map" action is offered only for elements with a location; otherwise
            // showAsDialog receives null.
            if (element.getLocation() != null) {
              showMapListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  Intent intent = MapActivity.getMapIntentForLayer(LayerActivity.this, layer, element.getId(), false);
                  startActivity(intent);
                }
              };
            }
            element.showAsDialog(LayerActivity.this, showMapListener);
          }
        };
      }
    };

    addElementsToView(container, elements, this, new ImageLoader(), listenerGenerator, false);

    addBottomButtons();
    bindBookmarkButtons();
  }

  private void addBottomButtons() {
    LayoutInflater inflater = getLayoutInflater();
    View buttons = inflater.inflate(R.layout.layer_buttons, null);
    // The side padding matches the header, with 10 dip above and 13 dip below.
    buttons.setPadding(topContainer.getPaddingLeft(), Units.dip(10), topContainer.getPaddingRight(), Units.dip(13));
    setupButtons(buttons);
    container.addView(buttons);
  }

  private void addTitleAndInfo() {
    LayoutInflater inflater = getLayoutInflater();
    View top = inflater.inflate(R.layout.layer_top, null);

    TextView nameView = (TextView) top.findViewById(R.id.name);
    nameView.setText(layer.getName());

    TextView byView = (TextView) top.findViewById(R.id.by);
    String by = layer.getUserName();
    // With no user name the by line keeps whatever the layout gives it.
    if (!Strings.isNullOrEmpty(by)) {
      byView.setText(getString(R.string.by_name, by));
    }
    View userIconContainer = top.findViewById(R.id.userIconContainer);
    userIconContainer.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UrlDispatcher.openUrl(layer.getUserUrl(), LayerActivity.this);
      }
    });
    ImageView userIcon = (ImageView) userIconContainer.findViewById(R.id.userIcon);
    // If the download fails, the icon is left blank.
    ImageDownloadService.get().loadImage(layer.getUserImageUrl(), userIcon, ImageView.ScaleType.CENTER_CROP, new ImageLoader().blankImageWhenFail());

    TextView descriptionView = (TextView) top.findViewById(R.id.description);
    descriptionView.setText(layer.getDescription());

    setupButtons(top.findViewById(R.id.buttons));
    topContainer = top; // So we can pick up the margins later and use it at the bottom as well.
    container.addView(top);
  }

  /**
   * Headings span the full width and close the current column group; other elements go round-robin
   * into a horizontal row of columnCount equal columns, created at need. With 2 columns and
   * elements A, B, C, heading H, D: A and C go in column 0, B in column 1, H spans the width, and
   * D starts column 0 of a new row.
   */
  public static void addElementsToView(final LinearLayout container, List<Element> elements,
      GuideActivityWithViews activity, ImageLoader imageLoader,
      Function<Element, View.OnClickListener> listenerGenerator,
      boolean advanced) {
    int padding = activity.getResources().getDimensionPixelSize(R.dimen.element_margin);

    LayoutInflater inflater = LayoutInflater.from(activity);

    LinearLayout[] columns = null;
    int columnCount = calculateColumnCount();

    int column = 0;

    for (Element element : elements) {
      View elementView = activity.getLayerElementView(element, imageLoader, listenerGenerator.apply(element), advanced);

      if (element.isHeading()) {
        addToMain(container, elementView);
        // Resetting both makes the next non-heading element open a new row and start again at
        // column 0.
        columns = null;
        column = 0;
        continue;
      }

      if (columns == null) {
        columns = new LinearLayout[columnCount];
        LinearLayout columnsContainer = new LinearLayout(activity);
        columnsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addToMain(container, columnsContainer);
        for (int c = 0; c < columnCount; c++) {
          LinearLayout realColumn = (LinearLayout) inflater.inflate(R.layout.element_column, null);
          // Width 0 with weight 1 gives every column an equal share of the row.
          columnsContainer.addView(realColumn, new LinearLayout.LayoutParams(
              0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
          columns[c] = realColumn;
        }
      }

      LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      // Margins on the left, top and bottom but none on the right.
      viewLayoutParams.setMargins(padding, padding, 0, padding);
      // The counter wraps with the modulo, so with 3 columns the 4th element goes back to column
      // 0.
      columns[column++ % columns.length].addView(elementView, viewLayoutParams);
    }
  }

  private static void addToMain(LinearLayout container, View elementView) {
    container.addView(elementView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Gives 1, plus one for landscape and one for a tablet: 1 to 3 columns, with a landscape tablet
   * getting 3.
   */
  public static int calculateColumnCount() {
    int columnCount = 1;
    if (Units.isLandscape()) {
      columnCount++;
    }
    if (Units.isTablet()) {
      columnCount++;
    }
    return columnCount;
  }

  private boolean fetchLayer(final String token) {
    boolean internet = Network.checkInternetConnectivity(this, R.string.retry_with_internet);
    if (internet) {
      new AsyncTask<String, Void, List<Layer>>() {

        // Kept for handleLayerNotAvailable when the fetch fails.
        public Exception exception = null;

        @Override protected List<Layer> doInBackground(String... tokens) {
          LayerService layerService = LayerService.get();
          List<Layer> layers = null;
          try {
            // Any exception is caught and stored, leaving layers null so onPostExecute takes the
            // not-available branch.
            layers = layerService.fetchAndSaveLayers(Lists.newArrayList(tokens));
          } catch (Exception e) {
            exception = e;
          }
          return layers;
        }

        @Override protected void onPostExecute(List<Layer> layers) {
          progressView.setVisibility(View.GONE);
          // Null or empty results both count as the layer not being available.
          if (layers == null || layers.isEmpty()) {
            LayerListFragment.handleLayerNotAvailable(token, exception, LayerActivity.this, true);
          } else {
            // Only the first layer is used; a new activity is started through getLayerIntent and
            // this one finishes, rather than the view being built here.
            final Layer layer = layers.get(0);
            Intent intent = getLayerIntent(LayerActivity.this, layer);
            startActivity(intent);
            finish();
          }
        }
      }.execute(token);
    }
    // Reports connectivity, not the fetch outcome, which arrives later in onPostExecute.
    return internet;
  }

  public static Intent getLayerIntent(Activity activity, String token) {
    Intent intent = new Intent(activity, LayerActivity.class);
    // The guide extra is taken from the calling activity, beside the layer token.
    intent.putExtra("guide", LocationStore.getGuideFromActivity(activity));
    intent.putExtra("layer", token);
    return intent;
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // No menu is shown while finishing or before the layer is known, as on the fetch path.
    if (isFinishing()) return false;
    if (layer == null) return false;
    MenuUtil.addDefaultMenuItems(this, menu);

    MenuItem mapMenuItem = menu.add(R.string.map);
    mapMenuItem.setIcon(R.drawable.ic_menu_map);
    mapMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        Intent intent = MapActivity.getMapIntentForLayer(LayerActivity.this, layer, null, false);
        startActivity(intent);
        return true;
      }
    });
    MenuItemCompat.setShowAsAction(mapMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

    MenuItem refreshMenuItem = menu.add(R.string.refresh);
    refreshMenuItem.setIcon(R.drawable.ic_menu_refresh);
    refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        // A refresh that succeeds replaces this activity, just as the first fetch does.
        fetchLayer(token);
        return true;
      }
    });
    MenuItemCompat.setShowAsAction(refreshMenuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);

    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item);
  }

  @Override public void onResume() {
    super.onResume();
    // Rereads the favorite state on every resume, so a change made elsewhere shows when the user
    // returns.
    bindBookmarkButtons();
  }

  private void bindBookmarkButtons() {
    // Null on the fetch path, so no bookmark buttons are bound there.
    if (bookmark != null) {
      UserDatabase userDb = UserDatabase.get();
      bookmarked = userDb.isFavorite(bookmark);

      View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
          UserDatabase userDb = UserDatabase.get();
          // The flag is flipped first, then the database is updated to match.
          bookmarked = !bookmarked;
          if (bookmarked) {
            userDb.addFavorite(bookmark);
          } else {
            userDb.removeFavorite(bookmark);
          }
          updateBookmarkViews();
        }
      };
      for (View bookmarkView : saveButtons) {
        bookmarkView.setOnClickListener(bookmarkClickListener);
      }
      // Shows the state just read from the database on both bookmark views.
      updateBookmarkViews();
    }
  }
}
