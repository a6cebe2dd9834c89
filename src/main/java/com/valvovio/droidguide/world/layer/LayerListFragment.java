/*
 * Shows the mini guides (layers) for one location in a list that can be sorted, and offers static
 * helpers that add a layer by its token and report layers that are locked or missing. On the first
 * onStart the fragment reads its arguments and resolves the location. It then waits for that
 * location's TagManager to finish loading before it builds the adapter and sort bar and sorts
 * once. The add dialog looks the token up locally first and only falls back to a background fetch.
 * Either path ends by opening LayerActivity for the layer it found.
 */
package com.valvovio.droidguide.world.layer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.valvovio.droidguide.Feedback;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.SimpleFutureCallback;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.SearchableAdapter;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.account.GoProActivity;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sort.SortToolbar;
import com.valvovio.droidguide.world.sort.SortType;

import java.util.List;

/**
 * Displays a sortable list of the mini guides (layers) that are relevant for the current location.
 */
public class LayerListFragment extends Fragment {

  /**
   * Argument key holding the id of the location whose layers are listed; onStart reads it and
   * resolves it through LocationStore.
   */
  public static final String LOCATION_PARAM_NAME = "location";
  /**
   * Optional argument key; when it is absent, onStart reads it as false.
   */
  public static final String ONLY_PREMIUM_PARAM_NAME = "only_premium";

  private LocationSnippet location;

  private SortToolbar sortToolbar;

  /**
   * Set by the sort toolbar's listener and applied by refresh through its searchable comparator.
   */
  private SortType sort = null;
  private TagManager tagManager;
  /**
   * Stays null until the tag manager has loaded and initList runs, so refresh does nothing before
   * then.
   */
  private SearchableAdapter adapter = null;

  private LocationStore locationStore = null;
  /**
   * Makes onStart do its loading only once per fragment instance, so coming back to the fragment
   * keeps the list that was already built.
   */
  private boolean loaded = false;

  public static void addAddItemToMenu(Menu menu, final GuideTrackedFragmentActivity activity, boolean main) {
    // The order value places the item within the menu: 4 when added for the main screen, 16
    // otherwise, so it sits at a different position in each.
    MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, main ? 4 : 16, R.string.add_mini_guide);
    menuItem.setIcon(R.drawable.ic_menu_new);
    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        LayerListFragment.showAddDialog(activity);
        return true;
      }
    });
    MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }


  /**
   * Tells the user that the layer is not available and maybe they might want to buy Valvovio pro.
   */
  public static void handleLayerNotAccessible(final Layer layer, final GuideTrackedFragmentActivity activity,
                                              final boolean finishActivityOnDismiss) {
    String message = activity.getString(R.string.to_access_this_you_need_valvovio_pro);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity) //
            .setTitle(layer.getName()) //
            .setMessage(message);
    builder.setPositiveButton(R.string.get_valvovio_pro, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        Intent intent = GoProActivity.getGoProIntent(activity);
        activity.startActivity(intent);
      }
    });
    // Only cancelling (back or tapping outside) finishes the activity; tapping the pro button
    // starts GoProActivity without finishing.
    if (finishActivityOnDismiss) {
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          activity.finish();
        }
      });
    }
    builder.create().show();
  }

  /**
   * A null troubleMaker means the token simply was not found, which gives a plain message; an
   * exception puts its info into the message and adds a send-feedback button.
   */
  public static void handleLayerNotAvailable(final String troubleMakerToken, final Exception troubleMaker,
                                             final GuideTrackedFragmentActivity activity,
                                             final boolean finishActivityOnDismiss) {
    String message;
    if (troubleMaker == null) {
      message = activity.getString(R.string.mini_guide_not_found);
    } else {
      String info = Feedback.getInfoAboutThrowable(troubleMaker);
      message = activity.getString(R.string.failed_fetching_mini_guide, info);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity) //
            .setTitle(troubleMakerToken) //
            .setMessage(message) //
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (finishActivityOnDismiss) {
                  activity.finish();
                }
              }
            });
    if (troubleMaker != null) {
      // The feedback listener captures this so the feedback it sends carries the same text the
      // dialog shows.
      final String messageCopy = message;
      builder.setNeutralButton(R.string.send_feedback_label, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Feedback.giveFeedback(activity, messageCopy);
          if (finishActivityOnDismiss) {
            activity.finish();
          }
        }
      });
    }
    if (finishActivityOnDismiss) {
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          activity.finish();
        }
      });
    }
    builder.create().show();
  }

  /**
   * Needs getView() to be non-null, so it may run only after onCreateView. Layers come
   * synchronously from LayerService for this location and the premium-only flag.
   */
  private void initList(boolean onlyPremium) {
    final ListView list = (ListView) getView().findViewById(R.id.sectionList);
    List<Layer> layers =
            LayerService.get().getLayers(location, onlyPremium, false);
    adapter = new SearchableAdapter(getActivity(), tagManager, layers, true);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the adapter holding Layer items; the hosting activity must be a
        // GuideTrackedFragmentActivity for the intent helper.
        Layer l = (Layer) list.getItemAtPosition(position);
        Intent intent = LayerActivity.getLayerIntent((GuideTrackedFragmentActivity) getActivity(), l);
        startActivity(intent);
      }
    });
  }


  /**
   * Time and price sorting are hidden and score is preselected. Picking a sort stores it and sorts
   * the existing adapter again through refresh.
   */
  private void initSortBar() {
    sortToolbar = (SortToolbar) getView().findViewById(R.id.sortToolbar);
    sortToolbar.setOnSortSelectedListener(new SortToolbar.OnSortSelectedListener() {
      @Override
      public void onSortSelected(SortType sort) {
        LayerListFragment.this.sort = sort;
        refresh();
      }
    });
    sortToolbar.hideButton(SortType.TIME);
    sortToolbar.hideButton(SortType.PRICE);
    sortToolbar.setSelectedButton(SortType.SCORE);
  }

  /**
   * Shows a dialogue that lets the user add a miniguide via its ID.
   */
  public static void showAddDialog(final GuideTrackedFragmentActivity activity) {
    // Returns without showing anything when the connectivity check fails.
    if (!Network.checkInternetConnectivity(activity)) {
      return;
    }
    View v = activity.getLayoutInflater().inflate(R.layout.layer_add, null);
    final EditText codeView = (EditText) v.findViewById(R.id.code);
    final Button addButton = (Button) v.findViewById(R.id.add);
    final View progressView = v.findViewById(R.id.progress);

    final AlertDialog dialog = new AlertDialog.Builder(activity) //
            .setTitle(R.string.add_mini_guide).setView(v).create();
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Editable e = codeView.getText();
        String token = (e == null) ? null : e.toString();
        // Empty or missing input is ignored and the dialog stays open.
        if (Strings.isNullOrEmpty(token)) {
          return;
        }
        final LayerService layerService = LayerService.get();
        // Local lookup comes first. An accessible layer is bookmarked as a favorite, opened, and
        // the dialog closed; a locked one shows the pro prompt and leaves this dialog open.
        Layer layer = layerService.getLayer(token);
        if (layer != null) {
          if (!layer.accessibleByUser()) {
            handleLayerNotAccessible(layer, activity, /* finishActivityOnDismiss= */false);
          } else {
            Bookmark sectionBookmark = new Bookmark(layer);
            UserDatabase.get().addFavorite(sectionBookmark);
            Intent intent = LayerActivity.getLayerIntent(activity, layer);
            activity.startActivity(intent);
            dialog.dismiss();
          }
        } else {
          // The remote path checks connectivity again, since the dialog may have stayed open for
          // some time.
          if (!Network.checkInternetConnectivity(activity)) {
            return;
          }
          // Swapping the button for the progress view stops a second submission while the fetch
          // runs.
          addButton.setVisibility(View.GONE);
          progressView.setVisibility(View.VISIBLE);
          final String thisToken = token;
          new AsyncTask<String, Void, List<Layer>>() {
            // Written on the background thread and read in onPostExecute; AsyncTask makes the
            // write visible to the UI thread.
            public Exception exception = null;

            @Override
            protected List<Layer> doInBackground(String... layerTokens) {
              try {
                // Fetches a one-element token list; any exception is kept and null is returned in
                // its place.
                return layerService.fetchAndSaveLayers(Lists.newArrayList(layerTokens));
              } catch (Exception e1) {
                exception = e1;
              }
              return null;
            }

            @Override
            protected void onPostExecute(List<Layer> newLayers) {
              addButton.setVisibility(View.VISIBLE);
              progressView.setVisibility(View.GONE);
              // If the activity is paused, no dialog or activity is started, and the add dialog is
              // left as it is.
              if (activity.isPaused()) {
                return;
              }
              // A null list means the fetch threw, so the exception details appear. An empty list
              // means nothing matched the token, so exception is null and the "not found" message
              // is shown.
              if ((newLayers == null) || newLayers.isEmpty()) {
                handleLayerNotAvailable(thisToken, exception, activity,
                        /* finishActivityOnDismiss= */false);
              } else {
                // Only the first fetched layer is opened.
                Layer layer = newLayers.get(0);
                Intent intent = LayerActivity.getLayerIntent(activity, layer);
                activity.startActivity(intent);
              }
              // Reached on both outcomes, so the add dialog closes once the result has been
              // handled.
              dialog.dismiss();
            }
          }.execute(token);
        }
      }
    });
    dialog.show();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    addAddItemToMenu(menu, (GuideTrackedFragmentActivity) getActivity(), true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without this, the framework would not call onCreateOptionsMenu and the add item would not
    // appear.
    setHasOptionsMenu(true);
    return inflater.inflate(R.layout.section_list, container, false);
  }

  @Override
  public void onStart() {
    super.onStart();

    // don't reload
    if (loaded) {
      return;
    }
    loaded = true;

    locationStore = LocationStore.getStore(getActivity());

    Bundle args = getArguments();
    // Requires an arguments bundle with the location id.
    String locationId = args.getString(LOCATION_PARAM_NAME);
    final boolean onlyPremium = args.getBoolean(ONLY_PREMIUM_PARAM_NAME, false);

    location = locationStore.getSlimLocation(locationId);
    tagManager = TagManager.getManager(location);
    // The list, sort bar and first sort wait for the tag manager's loaded future to succeed,
    // because the adapter is built with that manager.
    Futures.addCallback(tagManager.getLoadedFuture(), new SimpleFutureCallback<TagManager>() {
      @Override public void onSuccess(TagManager result) {
        initList(onlyPremium);
        initSortBar();
        refresh();
      }
    }, new HandlerThreadExecutor());

  }

  public void refresh() {
    // Called by the sort listener before any layers may exist, so it exits until initList has
    // created the adapter.
    if (adapter == null) {
      return;
    }
    adapter.sort(sort.getSearchableComparator());
    adapter.notifyDataSetChanged();
  }
}
