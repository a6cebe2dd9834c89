/*
 * Shows a dialog listing the current location's bookmarks sorted by name, with buttons to show
 * them on the map, start a city walk and sync. newInstance passes the TagManager directly because
 * it cannot be saved, and onCreateDialog recovers it from the activity after a restore. onResume
 * registers on the event bus, binds the sync service and rewires the buttons; onPause undoes the
 * bus and service steps. Login and sync-completed events arrive through the bus. They refresh the
 * list, the map button and a spinner that swaps places with the sync button.
 */
package com.valvovio.droidguide.world.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.GuideUrl;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.authentication.LoginEvent;
import com.valvovio.droidguide.world.citywalks.CityWalk;
import com.valvovio.droidguide.world.citywalks.CityWalkService;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.map.MapActivity;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.sync.SynchronizerCompletedEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class BookmarksFragment extends DialogFragment {

  /**
   * The location comes from the tag manager; neither field survives recreation, which
   * onCreateDialog handles.
   */
  public static BookmarksFragment newInstance(TagManager tagManager) {
    Preconditions.checkNotNull(tagManager);
    BookmarksFragment fragment = new BookmarksFragment();
    fragment.location = tagManager.getLocation();
    fragment.tagManager = tagManager;
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    authenticator = Authenticator.get();
    userDatabase = UserDatabase.get();
    setHasOptionsMenu(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (tagManager == null) {
      // For example, when the activity was restored from a saved instance state, the TagManager
      // is null (and cannot be restored from a saved instance state)
      GuideTrackedFragmentActivity activity = (GuideTrackedFragmentActivity) getActivity();
      tagManager = activity.getTagManager();
      location = tagManager.getLocation();
    }

    // The dialog title needs a location, so the recovery above must run first.
    String title = getString(R.string.bookmarks_in_location, location.getName());
    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setView(createView())
        .setPositiveButton(R.string.map, new DialogInterface.OnClickListener() {
          // Only the map button keeps AlertDialog's default dismiss-on-click, because onResume
          // passes it a null listener.
          public void onClick(DialogInterface dialog, int whichButton) {
            showBookmarksOnMap();
          }
        })
        .setNeutralButton(R.string.walk, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // No op since the neutral button dismisses the dialog by default and the
            // button action is modified in onResume()
          }
        })
        .setNegativeButton(R.string.sync_bookmarks, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // No op since the negative button dismisses the dialog by default and the
            // button action is modified in onResume()
          }
        }).setInverseBackgroundForced(true).create();
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    // When login bars were changed, for example by logging in, we want to restore the state as soon
    // as the dialog is closed.
    if (previousLoginBar != null) {
      // previousLoginBar is set only when createView added a login bar.
      authenticator.restoreLoginBar(previousLoginBar);
    }
  }

  @Subscribe
  public void onLoginDone(LoginEvent e) {
    // loginBarView exists only if the user was not authenticated when the view was created.
    if (loginBarView != null) {
      // Hide the login bar now that the user is authenticated.
      loginBarView.setVisibility(View.GONE);
    }
    // Its completion reaches updateContent through the bus.
    SynchronizeService.go();
  }

  @Override
  public void onPause() {
    super.onPause();
    // No bus events reach the fragment while it is paused. serviceConnection is cleared so the
    // next onResume binds a fresh one.
    TheBus.get().unregister(this);

    getActivity().unbindService(serviceConnection);
    serviceConnection = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    TheBus.get().register(this);

    // Bound on every resume and released in onPause.
    serviceConnection = SynchronizeService.getServiceConnection(getActivity());

    // Need to do this here because otherwise the getButton returns null.
    updateButton(DialogInterface.BUTTON_NEGATIVE, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        syncBookmarks();
      }
    });
    updateButton(DialogInterface.BUTTON_NEUTRAL, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doCityWalk();
      }
    });
    // A null listener leaves the map button's default behavior in place.
    updateButton(DialogInterface.BUTTON_POSITIVE, null);
    AlertDialog dialog = (AlertDialog) getDialog();
    mapButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    syncButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

    // The spinner is inserted once at the sync button's position with the same layout params so
    // the two can swap places in updateSyncButton; later resumes reuse it.
    ViewGroup syncButtonContainer = (ViewGroup) syncButton.getParent();
    // The spinner is rebuilt when missing or when the dialog's button bar is a new container.
    if (syncProgress == null || syncProgress.getParent() != syncButtonContainer) {
      syncProgress = getActivity().getLayoutInflater().inflate(R.layout.small_progressbar, null);
      int index = syncButtonContainer.indexOfChild(syncButton);
      syncButtonContainer.addView(syncProgress, index, syncButton.getLayoutParams());
    }

    // Do this to update the "view map" button visibility based on favorite list
    updateMapButtonVisibility();
    // Every resume starts with the sync button showing; only syncBookmarks shows the spinner
    // again.
    updateSyncButton(false);
  }

  @Subscribe
  public void updateContent(SynchronizerCompletedEvent e) {
    Activity activity = getActivity();
    // Only update while the activity is still alive
    if ((activity != null) && !activity.isFinishing()) {
      updateSyncButton(false);
      // Only the spinner is reset when nothing changed, which avoids a list reload.
      if (e.somethingChanged) {
        // Only when something changed we need to update the list.
        updateList();
        updateMapButtonVisibility();
      }
    }
  }

  /**
   * One shared thread for all instances, so city walk calculations run one at a time off the UI
   * thread.
   */
  private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

  protected Button mapButton;
  protected Button syncButton;
  protected Authenticator authenticator;

  protected BaseAdapter adapter;
  protected ListView list;
  protected UserDatabase userDatabase;
  protected LocationSnippet location;
  /**
   * This single list backs the adapter. updateList refills it in place, so the adapter always sees
   * current content.
   */
  protected final List<Bookmark> favorites = Lists.newArrayList();
  protected View noBookmarksView;

  /**
   * The state returned by setupLoginBar, restored in onDismiss; it stays null when the user was
   * already authenticated.
   */
  protected Authenticator.LoginBar previousLoginBar;
  protected View syncProgress;
  protected SynchronizeService.ServiceConnectionWithService serviceConnection;
  protected View loginBarView;

  protected TagManager tagManager;

  private void checkFavoritesExist() {
    boolean isFavoritesEmpty = favorites.isEmpty();
    list.setVisibility(isFavoritesEmpty ? View.GONE : View.VISIBLE);
    noBookmarksView.setVisibility(isFavoritesEmpty ? View.VISIBLE : View.GONE);
  }

  private View createView() {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View root = inflater.inflate(R.layout.bookmarks_fragment, null);
    noBookmarksView = root.findViewById(R.id.noBookmarks);
    list = (ListView) root.findViewById(R.id.list);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        Analytics.getInstance().trackEvent("Bookmark", "click", location.getId());
        Bookmark bookmark = (Bookmark) listView.getAdapter().getItem(position);
        // The login bar footer is added with no data, so its position yields null here and is
        // skipped.
        if (bookmark != null) {
          String url = bookmark.getUrl();
          // City walks and unknown types give no URL and get a toast instead of navigation.
          if (Strings.isNullOrEmpty(url)) {
            Toast.makeText(getActivity(), R.string.cannot_open_bookmark, Toast.LENGTH_SHORT).show();
          } else {
            final GuideUrl guideUrl = new GuideUrl(url);
            UrlDispatcher.dispatchLocal(getActivity(), guideUrl, false);
            dismiss();
          }
        }
      }
    });
    list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The null check skips the login bar footer, as in the click handler.
        final Bookmark bookmark = (Bookmark) list.getAdapter().getItem(info.position);
        if (bookmark != null) {
          createItemContextMenu(menu, bookmark);
        }
      }
    });
    // The footer is added before setAdapter, which older Android versions require for footers.
    if (!authenticator.isAuthenticated()) {
      loginBarView = inflater.inflate(R.layout.login_bar, null);
      list.addFooterView(loginBarView);
      previousLoginBar = authenticator.setupLoginBar(loginBarView, R.string.authenticate_to_sync_bookmarks, getActivity());
    }

    adapter = new BookmarksAdapter(favorites);

    list.setAdapter(adapter);

    // Fills favorites before the bookmark count below is recorded.
    updateList();

    Analytics.getInstance().getTracker().setCustomVar(2, "BookmarkCount", String.valueOf(favorites.size()));

    return root;
  }

  private void doCityWalk() {
    // With fewer than 3 bookmarks, only a toast is shown.
    if (favorites.size() < 3) {
      Toast.makeText(getContext(), "You need at least 3 bookmarks for a city walk.", Toast.LENGTH_LONG).show();
    } else {
      // The tour is computed on the shared executor, and the callback is delivered through
      // HandlerThreadExecutor.
      Futures.addCallback(executor.submit(new Callable<CityWalk>() {
        @Override
        public CityWalk call() throws Exception {
          return CityWalkService.calculateTour(favorites, tagManager);
        }
      }), new FutureCallback<CityWalk>() {
        @Override
        public void onFailure(Throwable t) {
          Log.e("Valvovio", "Failed to create favorites walk", t);
        }

        @Override
        public void onSuccess(CityWalk result) {
          Activity activity = getActivity();
          // onSuccess re-checks the activity because the fragment may have been detached during
          // the calculation. A null walk does nothing.
          if (result != null && activity != null && !activity.isFinishing()) {
            Intent intent = MapActivity.getMapIntentForCityWalk((GuideTrackedFragmentActivity) activity, result);
            activity.startActivity(intent);
            dismiss();
          }
        }
      }, new HandlerThreadExecutor());
    }
  }

  private void showBookmarksOnMap() {
    Analytics.getInstance().trackEvent("ShowMap", "bookmark", location.getId());
    // Opens the POI map for this location; the "favorites" extra asks it to show bookmarks.
    Intent intent = MapActivity.getMapIntent(getActivity(), "poi", null, null, null, null, location.getId(), null);
    intent.putExtra("favorites", true);
    getActivity().startActivity(intent);
  }

  private void syncBookmarks() {
    // The spinner is shown only when a sync actually starts; updateContent hides it when the sync
    // completes.
    if (SynchronizeService.checkSyncingIsPossible(getActivity())) {
      SynchronizeService.go();
      // Activate the busy spinner
      updateSyncButton(true);
    }
  }

  /**
   * A null listener leaves the button untouched, keeping the default dismiss-on-click.
   */
  private void updateButton(int buttonType, View.OnClickListener onClickListener) {
    AlertDialog dialog = (AlertDialog) getDialog();
    Button b = dialog.getButton(buttonType);
    if (onClickListener != null) {
      b.setOnClickListener(onClickListener);
    }
  }

  /**
   * Reloads from the database, sorts, then notifies the adapter before toggling the list or empty
   * view.
   */
  private void updateList() {
    favorites.clear();
    Iterators.addAll(favorites, userDatabase.getFavorites(tagManager));

    Collections.sort(favorites, new Comparator<Bookmark>() {
      @Override
      public int compare(Bookmark lhs, Bookmark rhs) {
        // Sorting is case-insensitive; for example "berlin" sorts before "Cologne".
        return lhs.getName().compareToIgnoreCase(rhs.getName());
      }
    });
    adapter.notifyDataSetChanged();
    checkFavoritesExist();
  }

  private void updateMapButtonVisibility() {
    int visibility;
    if (favorites != null && !favorites.isEmpty()) {
      visibility = View.VISIBLE;
    } else {
      visibility = View.GONE;
    }
    mapButton.setVisibility(visibility);
  }

  /**
   * The spinner and the sync button share one slot in the button bar, so exactly one of them is
   * visible.
   */
  private void updateSyncButton(boolean withProgressBar) {
    if (withProgressBar) {
      syncProgress.setVisibility(View.VISIBLE);
      syncButton.setVisibility(View.GONE);
    } else {
      syncProgress.setVisibility(View.GONE);
      syncButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Removes the bookmark from the database and from the adapter's list. The list keeps its sorted
   * order, so no re-sort is needed.
   */
  public void createItemContextMenu(ContextMenu menu, final Bookmark bookmark) {
    menu.setHeaderTitle(bookmark.getName());
    menu.add(R.string.remove_favorite).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        Analytics.getInstance().trackEvent("Bookmark", "remove", bookmark.getId(), 0);
        userDatabase.removeFavorite(bookmark);
        // Removes the exact instance the adapter shows, since it came from this list.
        favorites.remove(bookmark);
        // Inform adapter that data changed, so list shows update
        adapter.notifyDataSetChanged();

        checkFavoritesExist();

        return true;
      }
    });
  }

  /**
   * Each row shows Bookmark.toString, which is the name, beside the bookmark's type icon.
   */
  private class BookmarksAdapter extends ArrayAdapter<Bookmark> {

    public BookmarksAdapter(List<Bookmark> bookmarks) {
      super(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, bookmarks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = super.getView(position, convertView, parent);

      int padding = getResources().getDimensionPixelSize(R.dimen.dialog_padding);
      v.setPadding(padding, 0, padding, 0);

      TextView tv = (TextView) v.findViewById(android.R.id.text1);
      // getIcon may resolve and cache the bookmark's Place through the tag manager while rows are
      // drawn.
      tv.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIcon(tagManager), 0, 0, 0);
      tv.setCompoundDrawablePadding(Units.dip(8));
      return v;
    }
  }
}
