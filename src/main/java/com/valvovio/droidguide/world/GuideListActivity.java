/*
 * Loading and showing happen in two steps. onResume registers on the bus and starts a
 * LoadGuidesTask, which reads installed guides, the catalogue and update flags off the main thread
 * into its own collections. onPostExecute copies these into the activity's cached lists and calls
 * showGuides, which filters them by the typed text and hands the result to the GuideAdapter.
 * Typing refilters only the cached lists, while a GuideListUpdatedEvent from the bus starts a full
 * reload. onPause unregisters and cancels the running load, so loading happens only while the
 * screen is in front.
 */
package com.valvovio.droidguide.world;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.squareup.otto.Subscribe;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.guidedownload.DownloadOnlineGuideActivity;
import com.valvovio.droidguide.world.guidedownload.GuideAdapter;
import com.valvovio.droidguide.world.guidedownload.GuideDownloadActivity;
import com.valvovio.droidguide.world.guidedownload.GuideDownloadService;
import com.valvovio.droidguide.world.guidedownload.GuideGroup;
import com.valvovio.droidguide.world.guidedownload.GuideListUpdatedEvent;
import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The guide list, the app's home in the world guide (extra "guide" = "world"): the world guide's
 * own entry on top, then the user's installed guides and the guides available for download, both
 * filtered by the text typed above them. An installed guide opens on its location screen; an
 * available one opens its download screen, and can be browsed online from its long-press menu.
 */
public class GuideListActivity extends GuideTrackedFragmentActivity {
  /**
   * The rows of the bundled guide's Location_Stub table that are guides of their own.
   */
  private static final String GUIDES_WHERE = "_id IN (SELECT _id FROM Guides)";

  private GuideAdapter adapter;
  private ExpandableListView listView;
  private EditText filterView;
  private View worldEntry;

  /**
   * Cached results of the last successful load; showGuides filters these, so each keystroke in the
   * filter works without rereading the store.
   */
  private final List<LocationSnippet> downloadedGuides = Lists.newArrayList();
  private final List<LocationSnippet> availableGuides = Lists.newArrayList();
  /**
   * Installed guides with a newer version, read by the long-press menu to decide whether to offer
   * Update.
   */
  private final Set<LocationSnippet> updateableGuides = Sets.newHashSet();
  /**
   * The load in flight, if any; replaced on each reload and dropped in onPause.
   */
  private LoadGuidesTask loadTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the base class is already finishing this activity, no views are set up; listView and
    // filterView then stay null, which onPostExecute and onCreateOptionsMenu guard against by
    // checking isFinishing.
    if (isFinishing()) {
      return;
    }
    if (!LocationStoreInstaller.isWorldGuide()) {
      // A single guide has no list of guides: its home is its own location screen.
      startActivity(LocationActivity.createLocationIntent(locationStore.getRootLocation().getId(), this));
      finish();
      return;
    }
    setContentView(R.layout.guide_list);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.guide_list_title);
    }

    listView = (ExpandableListView) findViewById(R.id.guide_list_guides);
    // Inflated against the list for its layout params but not attached; as a header it scrolls
    // with the groups while staying outside the adapter's group and child positions.
    worldEntry = getLayoutInflater().inflate(R.layout.guide_list_world, listView, false);
    listView.addHeaderView(worldEntry);
    bindWorldEntry();

    adapter = new GuideAdapter(this);
    // Empty groups let the list be bound at once; real data arrives through showGuides after the
    // first load.
    adapter.setGroups(Lists.<LocationSnippet>newArrayList(), Lists.<LocationSnippet>newArrayList(),
        Sets.<LocationSnippet>newHashSet(), null);
    listView.setAdapter(adapter);
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
          int childPosition, long id) {
        GuideGroup group = (GuideGroup) adapter.getGroup(groupPosition);
        LocationSnippet guide = group.getGuide(childPosition);
        // A row without a guide declines the click by returning false.
        if (guide == null) {
          return false;
        }
        if (group.getType() == GuideGroup.DOWNLOADED_TYPE) {
          openGuide(guide);
        } else {
          showDownload(guide, false);
        }
        return true;
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Item positions count the header view too; getExpandableListPosition maps them to a
        // packed group/child value, and the header or a group title is not a child row, so it gets
        // no menu.
        long packed = listView.getExpandableListPosition(position);
        if (ExpandableListView.getPackedPositionType(packed)
            != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
          return false;
        }
        GuideGroup group = (GuideGroup) adapter.getGroup(
            ExpandableListView.getPackedPositionGroup(packed));
        LocationSnippet guide = group.getGuide(ExpandableListView.getPackedPositionChild(packed));
        if (guide == null) {
          return false;
        }
        showGuideOptions(guide, group.getType() == GuideGroup.DOWNLOADED_TYPE);
        return true;
      }
    });

    filterView = (EditText) findViewById(R.id.guide_list_filter);
    filterView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Refilters the cached lists only; nothing is reloaded.
        showGuides();
      }
    });
  }

  private void bindWorldEntry() {
    final LocationSnippet world = locationStore.getRootLocation();
    // Without a root location the world entry is hidden rather than bound.
    if (world == null) {
      worldEntry.setVisibility(View.GONE);
      return;
    }
    GuideAdapter.loadListItemView(worldEntry, world, false, false);
    worldEntry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openGuide(world);
      }
    });
  }

  /**
   * Opens an installed guide, or the world guide, on its location screen.
   */
  private void openGuide(LocationSnippet guide) {
    trackEvent("GuideList", "open", guide.getId());
    startActivity(LocationActivity.createLocationIntent(guide.getId(), this));
  }

  /**
   * Opens a guide that is not installed on its location screen, read from its online database,
   * which the download screen of online guides fetches first.
   */
  private void browseOnline(LocationSnippet guide) {
    Intent location = new Intent(this, LocationActivity.class);
    location.putExtra("guide", guide.getId());
    location.putExtra("location", guide.getId());
    // The location intent is passed as extra "intent" for the online-download screen to start once
    // it has fetched the database; "guide" and "location" both hold the guide's id.
    Intent intent = new Intent(this, DownloadOnlineGuideActivity.class);
    intent.putExtra("intent", location);
    startActivity(intent);
  }

  /**
   * Opens the download screen of a guide.
   *
   * @param start whether the download starts at once
   */
  private void showDownload(LocationSnippet guide, boolean start) {
    Intent intent = new Intent(this, GuideDownloadActivity.class);
    intent.putExtra(GuideDownloadActivity.GUIDEID_INTENT_EXTRA, guide.getId());
    // Extra "guide" names the world guide, whose list this is, while the guide to fetch travels in
    // GUIDEID_INTENT_EXTRA.
    intent.putExtra("guide", LocationStore.WORLD_GUIDE_ID);
    intent.putExtra("start", start);
    startActivity(intent);
  }

  /**
   * An installed guide can be opened, updated when a newer one is out, or deleted; an available
   * one downloaded or browsed online (its database is fetched first, through the download screen
   * of online guides).
   */
  private void showGuideOptions(final LocationSnippet guide, boolean downloaded) {
    // Options are stored as string ids so a choice maps back by id, not index: for an installed
    // guide without an update the list is Open, Delete, so which = 1 yields guide_list_delete.
    final List<Integer> options = Lists.newArrayList();
    if (downloaded) {
      options.add(R.string.guide_list_open);
      if (updateableGuides.contains(guide)) {
        options.add(R.string.guide_list_update);
      }
      options.add(R.string.guide_list_delete);
    } else {
      options.add(R.string.guide_list_download);
      options.add(R.string.guide_list_browse_online);
    }
    CharSequence[] labels = new CharSequence[options.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = getString(options.get(i));
    }
    new AlertDialog.Builder(this)
        .setTitle(guide.getName())
        .setItems(labels, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            int option = options.get(which);
            if (option == R.string.guide_list_open) {
              openGuide(guide);
            } else if (option == R.string.guide_list_browse_online) {
              browseOnline(guide);
            } else if (option == R.string.guide_list_update) {
              showDownload(guide, true);
            } else if (option == R.string.guide_list_download) {
              showDownload(guide, false);
            } else if (option == R.string.guide_list_delete) {
              confirmDelete(guide);
            }
          }
        })
        .show();
  }

  private void confirmDelete(final LocationSnippet guide) {
    new AlertDialog.Builder(this)
        .setMessage(getString(R.string.guide_list_delete_confirm, guide.getName()))
        .setPositiveButton(R.string.guide_list_delete, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            trackEvent("GuideList", "delete", guide.getId());
            // The store for this guide is reset before the service deletes it.
            LocationStore.resetStore(guide.getId());
            // Posts the list update, which reloads this list.
            GuideDownloadService.get().deleteGuide(guide.getId());
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /**
   * Reads the guides again, off the main thread, and then shows them.
   */
  private void loadGuides() {
    // A replaced load is cancelled without interrupting it; its results are then dropped in
    // onPostExecute, so an older, slower load cannot overwrite a newer one.
    if (loadTask != null) {
      loadTask.cancel(false);
    }
    loadTask = new LoadGuidesTask(locationStore);
    loadTask.execute();
  }

  /**
   * Shows the guides whose name matches the filter.
   */
  private void showGuides() {
    // Trimmed, so a filter of only spaces shows every guide; an empty filter reaches the adapter
    // as null.
    String filterText = filterView.getText().toString().trim();
    List<LocationSnippet> downloaded = filter(downloadedGuides, filterText);
    List<LocationSnippet> available = filter(availableGuides, filterText);
    // A fresh copy of the set is passed, so the next load clearing and refilling updateableGuides
    // cannot change what the adapter holds.
    adapter.setGroups(downloaded, available, Sets.newHashSet(updateableGuides),
        Strings.emptyToNull(filterText));
    adapter.notifyDataSetChanged();
    // All groups are expanded again after each refresh, so both lists show their guides without a
    // tap.
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      listView.expandGroup(i);
    }
  }

  private static List<LocationSnippet> filter(List<LocationSnippet> guides, String filterText) {
    // Even unfiltered, a copy is returned, so the adapter never holds the cached list itself.
    if (filterText.isEmpty()) {
      return Lists.newArrayList(guides);
    }
    List<LocationSnippet> result = Lists.newArrayList();
    for (LocationSnippet guide : guides) {
      if (guide.matches(filterText)) {
        result.add(guide);
      }
    }
    return result;
  }

  /**
   * Delivered only while registered, between onResume and onPause; a delete posts such an event,
   * which reloads the list.
   */
  @Subscribe
  public void handleGuidesUpdated(GuideListUpdatedEvent event) {
    loadGuides();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (isFinishing()) {
      return false;
    }
    MenuUtil.addDefaultMenuItems(this, menu);
    return true;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent current when this instance is reused; onResume, which follows, reloads the
    // list.
    setIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering before the load starts means an update posted while the load runs still triggers
    // another load.
    TheBus.get().register(this);
    loadGuides();
  }

  @Override
  public void onPause() {
    super.onPause();
    TheBus.get().unregister(this);
    // Results of a load still running are dropped; onResume starts a fresh one.
    if (loadTask != null) {
      loadTask.cancel(false);
      loadTask = null;
    }
  }

  /**
   * The installed guides (other than the world guide), the guides of the world guide not
   * installed, and the installed guides that have a newer version, each list by name.
   */
  private class LoadGuidesTask extends AsyncTask<Void, Void, Boolean> {
    private final LocationStore store;
    private final List<LocationSnippet> downloaded = Lists.newArrayList();
    private final List<LocationSnippet> available = Lists.newArrayList();
    private final Set<LocationSnippet> updateable = Sets.newHashSet();

    LoadGuidesTask(LocationStore store) {
      this.store = store;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        Set<String> installedIds = Sets.newHashSet();
        GuideDownloadService service = GuideDownloadService.get();
        // The world guide is skipped here because it has its own header entry; ids the service
        // does not report installed, or with no stub in the store, are left out too.
        for (String guideId : LocationStoreInstaller.downloadedGuides()) {
          if (LocationStore.WORLD_GUIDE_ID.equals(guideId) || !service.isInstalled(guideId)) {
            continue;
          }
          LocationSnippet guide = store.getLocationStub(guideId);
          if (guide == null) {
            continue;
          }
          // installedIds then keeps these guides out of the catalogue loop below, so each guide
          // appears in at most one group.
          installedIds.add(guideId);
          downloaded.add(guide);
          GuideManifest manifest = store.getGuideManifest(guideId);
          if (service.isUpdatable(manifest)) {
            updateable.add(guide);
          }
        }
        // The catalogue comes from the store, limited by GUIDES_WHERE to rows that are guides.
        Iterator<LocationSnippet> guides = store.getLocationStubsIterator(GUIDES_WHERE);
        while (guides.hasNext()) {
          LocationSnippet guide = guides.next();
          if (!installedIds.contains(guide.getId())
              && !LocationStore.WORLD_GUIDE_ID.equals(guide.getId())) {
            available.add(guide);
          }
        }
        Collections.sort(downloaded, LocationSnippet.CASE_INSENSITIVE_ORDER);
        Collections.sort(available, LocationSnippet.CASE_INSENSITIVE_ORDER);
        return true;
      } catch (RuntimeException e) {
        Log.e("Valvovio", "Could not read the guides", e);
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // isFinishing covers both a closing screen and one whose onCreate returned early with null
      // views, so showGuides is never reached then.
      if (isCancelled() || isFinishing() || !success) {
        return;
      }
      // The task builds its results in its own collections and they are copied here on the main
      // thread, so showGuides never sees half-filled lists.
      downloadedGuides.clear();
      downloadedGuides.addAll(downloaded);
      availableGuides.clear();
      availableGuides.addAll(available);
      updateableGuides.clear();
      updateableGuides.addAll(updateable);
      showGuides();
    }
  }
}
