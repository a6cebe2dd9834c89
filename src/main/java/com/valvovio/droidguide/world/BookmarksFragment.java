/*
 * Shows a dialog that lists one location's bookmarks, read from UserDatabase and sorted by name.
 * Tapping a row opens its URL and closes the dialog, and long-pressing a row offers to remove it.
 * The neutral button opens the map in favorites mode, and onResume turns the positive button into
 * a sync trigger that shows a spinner until SynchronizeService reports back through
 * onItemsUpdated. onCreate must set userDatabase and authenticator before onCreateDialog builds
 * the view, and onResume relies on the dialog already existing. The location and store are saved
 * as ids and reloaded when the system recreates the fragment.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.location.Bookmark;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Listens for login and logout so it can start a sync or show a toast, and listens to the sync
 * service to learn when a sync has finished.
 */
public class BookmarksFragment extends DialogFragment implements Authenticator.LoginListener,
    Authenticator.LogoutListener, SynchronizeService.Listener {
  /**
   * Null in a fragment the system recreated through the no-argument constructor until
   * onCreateDialog restores it from the saved ids.
   */
  protected LocationSnippet location;
  protected LocationStore locationStore;
  protected UserDatabase userDatabase;
  protected BaseAdapter adapter;
  /**
   * The same list object is wrapped by BookmarksAdapter, so updates clear and refill it in place
   * and then notify the adapter rather than replacing it.
   */
  protected final List<Bookmark> favorites = Lists.newArrayList();
  protected Button mapButton;
  protected Button syncButton;
  /**
   * Bound in onResume and unbound in onPause, so it is non-null only while the fragment is
   * resumed.
   */
  protected SynchronizeService.ServiceConnectionWithService serviceConnection;

  protected ListView list;
  /**
   * Inflated once and inserted into the dialog's button bar beside syncButton, and only one of the
   * two is visible at a time.
   */
  protected View syncProgress;
  protected View noBookmarksView;

  protected Authenticator authenticator;
  /**
   * Returned by setupLoginBar in createView and handed back to the authenticator in onDismiss.
   */
  protected Authenticator.LoginBar previousLoginBar;

  /**
   * Used when the system recreates the fragment, which leaves location and locationStore to be
   * filled from saved state.
   */
  public BookmarksFragment() {}

  /**
   * Reached only through newInstance, and both checks throw NullPointerException so a dialog is
   * never built without a location and store.
   */
  private BookmarksFragment(LocationSnippet location, LocationStore locationStore) {
    Preconditions.checkNotNull(location);
    Preconditions.checkNotNull(locationStore);
    this.location = location;
    this.locationStore = locationStore;
  }

  /**
   * Show a message, if no bookmarks are available.
   */
  final void checkFavoritesExist() {
    // Called after every change to favorites, so that either the list or the empty message is
    // visible, never both.
    final boolean favoritesExist = !favorites.isEmpty();
    list.setVisibility(favoritesExist ? View.VISIBLE : View.GONE);
    noBookmarksView.setVisibility(favoritesExist ? View.GONE : View.VISIBLE);
  }

  private View createView() {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View v = inflater.inflate(R.layout.bookmark_layout, null);
    noBookmarksView = v.findViewById(R.id.NoneView);
    list = (ListView) v.findViewById(R.id.ListView);
    list.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        Analytics.getInstance(getActivity()).trackEvent("Bookmark", "click", location.getId());
        // The footer added below makes the ListView wrap the adapter, and the footer row yields a
        // null item, so the null check ignores taps on the login bar.
        Bookmark bookmark = (Bookmark) av.getAdapter().getItem(position);
        if (bookmark != null) {
          GuideUrl url = new GuideUrl(bookmark.getUrl());
          UrlDispatcher.dispatchLocal(getActivity(), url, false);
          dismiss();
        }
      }
    });
    list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterContextMenuInfo) menuInfo;
        // As with clicks, long-pressing the footer row gives a null item, so no context menu is
        // built for it.
        Bookmark bookmark = (Bookmark) list.getAdapter().getItem(contextMenuInfo.position);
        if (bookmark != null) {
          createItemContextMenu(menu, bookmark);
        }
      }
    });

    View loginView = inflater.inflate(R.layout.login_view, null);
    // The footer is added before setAdapter, which older ListView versions require.
    list.addFooterView(loginView);
    previousLoginBar = authenticator.setupLoginBar(loginView, 2131493066, this, this, getActivity());
    authenticator.updateLoginBar();

    adapter = new BookmarksAdapter(favorites);
    list.setAdapter(adapter);
    // Fills the list before the count below is recorded, so BookmarkCount reflects the bookmarks
    // just loaded.
    updateList();
    Analytics.getInstance(getActivity()).getTracker().setCustomVar(2, "BookmarkCount", String.valueOf(favorites.size()));
    return v;
  }

  public static BookmarksFragment newInstance(LocationSnippet location, LocationStore locationStore) {
    return new BookmarksFragment(location, locationStore);
  }

  final void showBookmarksOnMap() {
    // Tracked with the last used non-world guide id, while the intent itself carries this
    // location's id.
    Analytics.getInstance(getActivity()).trackEvent("ShowMap", "bookmark", LocationStore.getLastUsedNonWorldGuideId());
    Intent intent = MapActivity.getMapIntent(getActivity(), "poi", null, null, location.getId());
    // The favorites flag asks MapActivity to show bookmarks rather than all points of interest.
    intent.putExtra("favorites", true);
    getActivity().startActivity(intent);
  }

  final void syncBookmarks() {
    // Starts a sync only when checkSyncingIsPossible returns true; otherwise the button stays as
    // it is.
    if (SynchronizeService.checkSyncingIsPossible(getActivity(), authenticator, this)) {
      // Update graphic to show that we've started to update.
      SynchronizeService.go(getActivity());
      // The spinner stays visible until onItemsUpdated calls updateSyncButton(false).
      updateSyncButton(true);
    }
  }

  private void updateButton(int buttonId, int resourceId, View.OnClickListener listener) {
    // Works only after the dialog has been created and shown, because getButton returns the
    // buttons of the built dialog.
    Button button = ((AlertDialog) getDialog()).getButton(buttonId);
    button.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);

    if (listener != null) {
      // Setting a listener directly on the dialog's button replaces its built-in handler, so the
      // button no longer dismisses the dialog and runs the given listener instead. A null listener
      // keeps the built-in behavior, as with the map button.
      button.setOnClickListener(listener);
    }
  }

  /**
   * Reloads the whole list from the database each time and needs adapter to be set, so it can run
   * only after createView has made one.
   */
  private void updateList() {
    favorites.clear();
    Iterators.addAll(favorites, userDatabase.getFavorites(locationStore, location));
    Collections.sort(favorites, new Comparator<Bookmark>() {
          @Override
          public int compare(Bookmark b1, Bookmark b2) {
            // Case is ignored, so "apple" sorts before "Bridge".
            return b1.getName().compareToIgnoreCase(b2.getName());
          }
        }
    );
    adapter.notifyDataSetChanged();
    checkFavoritesExist();
  }

  private void updateMapButtonVisibility() {
    // The map button shows only when at least one bookmark is loaded.
    boolean showMapButton = (favorites != null) && (!favorites.isEmpty());
    mapButton.setVisibility(showMapButton ? View.VISIBLE : View.GONE);
  }

  private void updateSyncButton(boolean syncing) {
    if (syncing) {
      syncProgress.setVisibility(View.VISIBLE);
      syncButton.setVisibility(View.GONE);
    } else {
      syncProgress.setVisibility(View.GONE);
      syncButton.setVisibility(View.VISIBLE);
    }
  }

  public void createItemContextMenu(ContextMenu menu, final Bookmark bookmark) {
    menu.setHeaderTitle(bookmark.getName());
    // The menu has a single remove entry; its handler returns true to mark the click as handled.
    MenuItem removeItem = menu.add(R.string.bookmarks_remove);
    removeItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Analytics.getInstance(getActivity()).trackEvent("Bookmark", "remove", bookmark.getId(), 0);
        userDatabase.removeFavorite(bookmark);
        // The row is removed from both the database and the shared in-memory list instead of
        // reloading the list.
        favorites.remove(bookmark);
        adapter.notifyDataSetChanged();
        checkFavoritesExist();
        return true;
      }
    });
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    userDatabase = UserDatabase.get(getActivity());
    // The host activity must be a GuideTrackedFragmentActivity, or this cast throws
    // ClassCastException.
    authenticator = ((GuideTrackedFragmentActivity) getActivity()).getAuthenticator();
    setHasOptionsMenu(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // When recreated from a saved instance state, the locationStore and location is not accessible. Let's use the saved components to recreate it.
    if (locationStore == null) {
      // Reads the keys written in onSaveInstanceState, loading the store first because the
      // location is looked up through it.
      String saveLocationStoreId = savedInstanceState.getString("valvovio_bookmarks_guide");
      locationStore = LocationStore.getStore(getActivity(), saveLocationStoreId);
      String saveLocationId = savedInstanceState.getString("valvovio_bookmarks_location");
      location = locationStore.getLocation(saveLocationId);
    }
    String title = getString(R.string.bookmarks_title, location.getName());
    return new AlertDialog.Builder(getActivity()).setTitle(title).setView(createView())
        .setNeutralButton(R.string.map, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showBookmarksOnMap();
          }
        })
        .setPositiveButton(R.string.ok, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // It's sufficient to close the dialog, which is done automatically.
          }
        }).setIcon(0).setInverseBackgroundForced(true).create();
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Gives back the login bar that was in place before createView set up this dialog's bar.
    authenticator.restoreLoginBar(previousLoginBar);
  }

  @Override
  public void onFacebookLoginDone() {
    // A finished login immediately starts a sync.
    SynchronizeService.go(getActivity());
  }

  @Override
  public void onFacebookLogoutDone(String fullName) {
    // No toast appears when no name is passed.
    if (fullName != null) {
      String message = getString(R.string.logout_message, fullName);
      Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onItemsUpdated(boolean needRefresh) {
    Activity activity = getActivity();
    // Sync results can arrive after the fragment has left its activity, so the UI is touched only
    // while an activity is present and not finishing.
    if (activity != null && !activity.isFinishing()) {
      // The spinner is reset on every report, but the list and map button are reloaded only when
      // needRefresh is true.
      updateSyncButton(false);
      if (needRefresh) {
        updateList();
        updateMapButtonVisibility();
      }
    }
  }

  @Override public void onPause() {
    super.onPause();
    // Unbinds the connection made in onResume so that the pair stays balanced on every pause and
    // resume.
    getActivity().unbindService(serviceConnection);
    serviceConnection = null;
  }

  @Override public void onResume() {
    super.onResume();

    authenticator.restoreSession();
    authenticator.maybeRetrieveUserName(getActivity());
    serviceConnection = SynchronizeService.getServiceConnection(getActivity(), this);
    updateButton(Dialog.BUTTON_NEUTRAL, R.drawable.ic_location_view, null);
    updateButton(Dialog.BUTTON_POSITIVE, R.drawable.ic_action_refresh, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        syncBookmarks();
      }
    });

    // add the spinner under the sync button
    AlertDialog dialog = ((AlertDialog) getDialog());
    mapButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
    syncButton = dialog.getButton(Dialog.BUTTON_POSITIVE);

    ViewGroup parentGroup = (ViewGroup) syncButton.getParent();
    // Prevents a second spinner on each resume, and inflates a new one when the dialog's button
    // bar differs from the one holding the old spinner.
    if (syncProgress == null || syncProgress.getParent() != parentGroup) {
      LayoutInflater inflater = getActivity().getLayoutInflater();
      syncProgress = inflater.inflate(R.layout.sync_progress_view, null);

      int indexOfSyncButton = parentGroup.indexOfChild(syncButton);
      // Inserting at the sync button's index with its layout params lets the spinner occupy the
      // same slot when the two are swapped.
      parentGroup.addView(syncProgress, indexOfSyncButton, syncButton.getLayoutParams());
    }

    // initialize visibilities, where necessary
    updateMapButtonVisibility();
    updateSyncButton(false);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    // These keys must match the ones read in onCreateDialog.
    outState.putString("valvovio_bookmarks_location", location.getId());
    outState.putString("valvovio_bookmarks_guide", locationStore.getGuideId());
  }

  /**
   * ArrayAdapter shows each Bookmark's string form in text1, and this subclass adds the bookmark's
   * icon to the left of the text.
   */
  class BookmarksAdapter extends ArrayAdapter<Bookmark> {

    public BookmarksAdapter(List bookmarks) {
      super(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, bookmarks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      TextView text = (TextView) view.findViewById(android.R.id.text1);
      // The icon resource is set again on every call because row views are recycled between
      // bookmarks.
      text.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIcon(), 0, 0, 0);
      text.setCompoundDrawablePadding(Units.dip(getContext(), 6.0F));
      return view;
    }
  }
}
