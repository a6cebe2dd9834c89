/*
 * Shows one guide's detail screen: picture, name, snippet, a link to the nearest parent guide that
 * has a manifest, the included sub-guides, and a download bar. The bar either offers an open,
 * resume or download button or shows progress with a cancel button, and updateDownloadBar rebuilds
 * it from the download service's state for this manifest. A download request goes through a
 * connectivity check, a Wi-Fi warning dialog and a free-space check before it is queued. While
 * resumed the activity is registered on the event bus, and start, progress and finish events for
 * its own guide id update the bar. onCreate must resolve the manifest, id and location before
 * onResume, because every later step reads those fields.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.google.common.collect.Lists;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.LinearListView;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.TrackedFragmentActivity;
import com.valvovio.droidguide.world.LocationActivity;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.image.ImageDownloadService;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.image.ImageLoader.BitmapLoadOperation;
import com.valvovio.droidguide.world.image.ImageUtils;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.search.TagManager;

import java.util.Collections;
import java.util.List;

public class GuideDownloadActivity extends TrackedFragmentActivity
    implements MenuUtil.LocationProvider, BitmapLoadOperation {
  public static final String GUIDEID_INTENT_EXTRA = "guideid";
  /**
   * Reached from the download and resume button labels; every download request starts with the
   * connectivity and Wi-Fi checks.
   */
  private final OnClickListener DOWNLOAD_ON_CLICK_LISTENER = new OnClickListener() {
    @Override
    public void onClick(View v) {
      checkForWifiThenMaybeDownloadGuide();
    }
  };
  /**
   * Opens the installed guide's location screen and finishes this activity.
   */
  private final OnClickListener OPEN_ON_CLICK_LISTENER = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = LocationActivity.createLocationIntent(locationId, GuideDownloadActivity.this);
      startActivity(intent);
      finish();
    }
  };
  private LocationStore locationStore;
  private GuideManifest manifest;
  private LocationSnippet location;
  private String locationId;
  private View actionBox;
  private Button downloadButton;
  private View progressBox;
  private ProgressBar downloadProgress;
  private TextView progressMessageView;
  private TextView subGuidesLabel;
  private LinearListView subGuidesView;

  /**
   * Sets up a preview notice box shown elsewhere. Its button opens this activity for the guide
   * with "start" false, so onResume does not queue a download automatically.
   */
  public static void bindDownloadBox(final Context context, View downloadBox,
                                     final String locationId) {
    TextView text = (TextView) downloadBox.findViewById(R.id.text);
    text.setText(Html.fromHtml(context.getString(R.string.preview_notice_html)));
    TextView button = (TextView) downloadBox.findViewById(R.id.button);
    // Re-reads the button's current label as HTML so markup in the label text is rendered.
    button.setText(Html.fromHtml(String.valueOf(button.getText())));
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, GuideDownloadActivity.class);
        intent.putExtra(GUIDEID_INTENT_EXTRA, locationId);
        intent.putExtra("start", false);
        context.startActivity(intent);
      }
    });
  }

  /**
   * Queues the download only when the service reports that no extra space is needed. Otherwise it
   * shows a message whose OK button only closes the dialog.
   */
  private void checkForSpaceThenMaybeDownloadGuide() {
    GuideDownloadService service = GuideDownloadService.get();
    long extraSpaceNeeded = service.extraSpaceNeededFor(manifest);
    if (extraSpaceNeeded > 0) {
      // Bytes are converted to megabytes with a floor of 0.1, e.g. 524288 bytes gives 0.5 and
      // 50000 bytes gives 0.1 instead of about 0.05.
      float neededMegaBytes = Math.max(0.1f, extraSpaceNeeded / (1024f * 1024f));
      String message = getResources().getString(R.string.more_megabytes_required, neededMegaBytes);
      new AlertDialog.Builder(this).setMessage(message).setCancelable(true).setPositiveButton(
          android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
        }
      }).create().show();
    } else {
      downloadGuide();
    }
  }

  /**
   * When checkInternetConnectivity returns false this method does nothing more. Without Wi-Fi the
   * user must confirm before the space check runs, or can jump to the Wi-Fi settings.
   */
  private void checkForWifiThenMaybeDownloadGuide() {
    if (Network.checkInternetConnectivity(this)) {
      if (!Network.hasWifiConnectivity()) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
            R.string.download_guide_without_wifi_warning).setCancelable(true).setPositiveButton(
            R.string.download, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            checkForSpaceThenMaybeDownloadGuide();
          }
        }).setNegativeButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
          }
        }).create();
        dialog.show();
      } else {
        checkForSpaceThenMaybeDownloadGuide();
      }
    }
  }

  /**
   * Refreshes the bar right away so the progress box can appear without waiting for a start event.
   */
  private void downloadGuide() {
    GuideDownloadService service = GuideDownloadService.get();
    service.queueDownload(manifest);
    updateDownloadBar();
  }

  /**
   * Returns the manifest of the last parent that has one, or null when none do or there are no
   * parents. Requires location to be set already.
   */
  private GuideManifest getParentManifest() {
    List<LocationSnippet> parents = Lists.newArrayList(location.getParents());
    if (!parents.isEmpty()) {

      // Look through the parents starting from the last one.
      Collections.reverse(parents);

      for (LocationSnippet parent : parents) {
        GuideManifest parentManifest = locationStore.getGuideManifest(parent.getId());
        if (parentManifest != null) {
          return parentManifest;
        }
      }
    }
    return null;
  }

  private void setDownloadProgress(int downloadedPercent) {
    downloadProgress.setProgress(downloadedPercent);
    // The percentage text is set only while the service still counts this manifest as downloading.
    // The bar's own progress is set either way.
    if (GuideDownloadService.get().isBeingDownloadedOrWillBe(manifest)) {
      String text = getString(R.string.progress_percent, downloadedPercent);
      progressMessageView.setText(text);
    }
    TextView sizeView = (TextView) findViewById(R.id.size);
    sizeView.setText(manifest.getSize());
  }

  /**
   * Called from onResume, so the header and the parent link are rebuilt each time the screen comes
   * back. It ends by refreshing the download bar.
   */
  private void showGuideInfo() {
    ImageView image = (ImageView) findViewById(R.id.image);
    ImageLoader loader = new ImageLoader().setupForTopImageDisplay();
    ImageDownloadService.get().loadImage(location.getPictureUrl(), image, ScaleType.CENTER_CROP,
        loader);
    ((TextView) findViewById(R.id.placeName)).setText(location.getName());
    ((ImageView) findViewById(R.id.starIcon)).setImageResource(location.getUsableIcon());
    String snippet = location.getSnippet();
    TextView snippetTextView = (TextView) findViewById(R.id.content);
    snippetTextView.setText(snippet);

    TextView includedView = (TextView) findViewById(R.id.included);
    int extra = View.GONE;
    // The parent link appears only when some parent has a manifest. Otherwise the view stays GONE.
    final GuideManifest parentManifest = getParentManifest();
    if (parentManifest != null) {
      // The anchor only styles the parent name as a link. The click is handled by the listener set
      // on the whole text view below.
      String link = "<a href=\"fake_url\">" + parentManifest.getName() + "</a>";
      String partOf;
      // A parent manifest with any dropped locations gets the "partially part of" wording.
      if (parentManifest.getDroppedLocs() > 0) {
        partOf = getString(R.string.this_guide_is_partially_part_of, link, location.getName());
      } else {
        partOf = getString(R.string.this_guide_is_part_of, link, location.getName());
      }
      includedView.setText(Html.fromHtml(partOf));
      includedView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(GuideDownloadActivity.this, GuideDownloadActivity.class);
          intent.putExtra(GUIDEID_INTENT_EXTRA, parentManifest.getId());
          intent.putExtra("guide", "world");
          startActivity(intent);
        }
      });
      extra = View.VISIBLE;
    }
    includedView.setVisibility(extra);

    updateDownloadBar();
  }

  /**
   * Loads the included guides off the main thread, and the views are touched only in
   * onPostExecute. Both views start hidden in onCreate and stay hidden when the list is empty.
   */
  private void showSubGuidesInBackground() {
    if (manifest != null) {
      new AsyncTask<Void, Void, List<Pair<GuideManifest, LocationSnippet>>>() {
        @Override
        protected List<Pair<GuideManifest, LocationSnippet>> doInBackground(Void... voids) {
          return locationStore.getIncludedGuideManifests(manifest);
        }

        @Override
        protected void onPostExecute(final List<Pair<GuideManifest, LocationSnippet>> children) {
          int visibility = View.GONE;
          if (!children.isEmpty()) {
            visibility = View.VISIBLE;
            SimpleGuideAdapter adapter = new SimpleGuideAdapter(GuideDownloadActivity.this,
                children);
            subGuidesView.setAdapter(adapter);
            subGuidesView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
              @Override
              public void onItemClick(View linearListView, View viewClicked, int i, long id) {
                Intent intent = new Intent(GuideDownloadActivity.this, GuideDownloadActivity.class);
                // The tapped index selects the pair, and its manifest's id is passed to the next
                // instance of this screen.
                intent.putExtra(GUIDEID_INTENT_EXTRA, children.get(i).first.getId());
                intent.putExtra("guide", "world");
                startActivity(intent);
              }
            });
          }
          subGuidesLabel.setVisibility(visibility);
          // The label text is set even when it stays hidden, choosing the "partially includes"
          // wording when the manifest has dropped locations.
          subGuidesLabel.setText(
              manifest.getDroppedLocs() > 0 ? R.string.this_guide_partially_includes : R.string.this_guide_includes);
          subGuidesView.setVisibility(visibility);
        }
      }.execute();
    }
  }

  /**
   * Recomputes the whole bar from the service state. With a manifest and no active download it
   * shows the action box, and the button is open if installed, resume if partially downloaded,
   * otherwise download. During a download only the progress box shows. Without a manifest both
   * boxes are hidden.
   */
  private void updateDownloadBar() {
    GuideDownloadService service = GuideDownloadService.get();
    boolean isInstalled = service.isInstalled(locationId);
    boolean isManifestAvailable = manifest != null;

    boolean isDownloading =
        isManifestAvailable && service.isBeingDownloadedOrWillBe(manifest);

    // The button is left untouched while downloading because the action box is hidden then.
    if (isManifestAvailable && !isDownloading) {
      int newLabel;
      OnClickListener newOnClickListener;
      if (isInstalled) {
        newLabel = R.string.open_guide_button;
        newOnClickListener = OPEN_ON_CLICK_LISTENER;
      } else if (service.isPartiallyDownloaded(manifest)) {
        newLabel = R.string.resume_guide_button;
        newOnClickListener = DOWNLOAD_ON_CLICK_LISTENER;
      } else {
        newLabel = R.string.download_guide_button;
        newOnClickListener = DOWNLOAD_ON_CLICK_LISTENER;
      }
      downloadButton.setText(newLabel);
      downloadButton.setOnClickListener(newOnClickListener);
    }

    TextView sizeView = (TextView) findViewById(R.id.size);
    if (manifest != null) {
      sizeView.setText(Html.fromHtml(getString(R.string.size_megabytes_html,
          manifest.getSizeMegabytes(), manifest.getUnpackedSizeMegabytes())));
    } else {
      sizeView.setVisibility(View.GONE);
    }

    // The two boxes are never both visible, since actionBox is hidden whenever isDownloading is
    // true.
    actionBox.setVisibility(isDownloading || !isManifestAvailable ? View.GONE : View.VISIBLE);
    progressBox.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
  }

  /**
   * Records a cancel event with the guide id before asking the service to stop, then redraws the
   * bar.
   */
  protected void cancelGuideDownload() {
    trackEvent("Download", "cancel", locationId, 0);
    GuideDownloadService service = GuideDownloadService.get();
    service.cancelDownload(manifest);
    updateDownloadBar();
  }

  /**
   * Loads the location's image from the store at the minimum display size, for image loading code
   * that calls this activity.
   */
  @Override
  public Bitmap getBitmap() {
    return ImageUtils.loadImageAndLogErrors(locationStore, location.getImagePath(),
        ImageUtils.getMinDisplaySize());
  }

  @Override
  public LocationSnippet getLocation() {
    return location;
  }

  @Override
  public LocationStore getLocationStore() {
    return locationStore;
  }

  @Override
  public TagManager getTagManager() {
    return null;
  }

  /**
   * Events for other guides are ignored by comparing ids with this screen's locationId.
   */
  @Subscribe
  public void handleDownloadFinish(GuideDownloadFinishEvent event) {
    if (locationId.equals(event.guide.getId())) {
      updateDownloadBar();
    }
  }

  @Subscribe
  public void handleDownloadProgress(GuideDownloadProgressEvent event) {
    if (locationId.equals(event.guide.getId())) {
      setDownloadProgress(event.percent);
    }
  }

  /**
   * A start event for this guide switches the bar to the progress box.
   */
  @Subscribe
  public void handleDownloadProgress(GuideDownloadStartEvent event) {
    if (locationId.equals(event.guide.getId())) {
      updateDownloadBar();
    }
  }

  /**
   * Any guide list change may alter installed or partial state, so the bar is refreshed without
   * filtering by id.
   */
  @Subscribe
  public void handleGuidesUpdated(GuideListUpdatedEvent event) {
    updateDownloadBar();
  }

  /**
   * The order matters: the manifest is looked up from the extra, then its id replaces locationId,
   * and only then is the location stub loaded with that id.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    locationStore = LocationStore.getBundledStore();
    setContentView(R.layout.guide_download);
    locationId = getIntent().getStringExtra(GUIDEID_INTENT_EXTRA);
    manifest = locationStore.findGuideManifest(locationId);
    locationId = manifest.getId();
    location = locationStore.getLocationStub(locationId);
    MenuUtil.prepareListNavigationMode(this, location, null);
    actionBox = findViewById(R.id.action_box);
    downloadButton = (Button) findViewById(R.id.download);
    progressBox = findViewById(R.id.progress_box);
    // The progress box starts hidden. updateDownloadBar in onResume shows it if a download is
    // running.
    progressBox.setVisibility(View.GONE);
    View cancelProgress = progressBox.findViewById(R.id.cancel);
    cancelProgress.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelGuideDownload();
      }
    });
    downloadProgress = (ProgressBar) findViewById(R.id.progress_bar);
    downloadProgress.setProgressDrawable(getResources().getDrawable(R.drawable.load_progress));
    progressMessageView = (TextView) findViewById(R.id.progress_message);
    subGuidesLabel = (TextView) findViewById(R.id.sub_guides_label);
    subGuidesView = (LinearListView) findViewById(R.id.sub_guides);
    subGuidesLabel.setVisibility(View.GONE);
    subGuidesView.setVisibility(View.GONE);
    showSubGuidesInBackground();
  }

  /**
   * A cancel-all entry is added only if downloads were running when the menu was built.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addCommonMenuItems(this, menu);

    final GuideDownloadService service = GuideDownloadService.get();

    MenuItem map = menu.add(R.string.map);
    map.setIcon(R.drawable.ic_menu_map);
    map.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Opens the map on this guide's location, passing "world" both as an argument and as the
        // "guide" extra.
        Intent intent = MapActivity.getMapIntent(GuideDownloadActivity.this, "loc",
            locationId, null, null, null, null, "world");
        intent.putExtra("guide", "world");
        startActivity(intent);
        return true;
      }
    });
    MenuItemCompat.setShowAsAction(map, MenuItem.SHOW_AS_ACTION_IF_ROOM);

    if (service.areGuidesBeingDownloaded()) {
      MenuItem cancelAll = menu.add(R.string.cancel_all_downloads);
      cancelAll.setIcon(R.drawable.ic_menu_cancel);
      cancelAll.setOnMenuItemClickListener(new OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          GuideDownloadService.get().cancelAllDownloads();
          return true;
        }
      });
      MenuItemCompat.setShowAsAction(cancelAll, MenuItem.SHOW_AS_ACTION_NEVER);
    }
    return true;
  }

  /**
   * Only the intent and locationId are replaced here. The manifest and location fields are not
   * reloaded.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    locationId = intent.getStringExtra(GUIDEID_INTENT_EXTRA);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuUtil.processMenu(this, item);
  }

  /**
   * Unregistering pairs with the registration in onResume, so bus events reach this activity only
   * while it is resumed.
   */
  @Override
  public void onPause() {
    super.onPause();
    TheBus.get().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    TheBus.get().register(this);
    // Registration happens first so a start event from this queueing can reach the handlers. The
    // extra is read on every resume, not only the first.
    if (getIntent().getBooleanExtra("start", false)) {
      downloadGuide();
    }
    showGuideInfo();
  }
}
