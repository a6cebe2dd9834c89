package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.Feedback;
import com.valvovio.droidguide.world.account.AccountActivity;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.bookmark.BookmarksFragment;
import com.valvovio.droidguide.world.connect.ConversationActivity;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.tip.AddTipFragment;
import com.valvovio.droidguide.world.tip.OwnTipListActivity;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The action bar and the menu items the screens share. The items with ids are handled by
 * {@link #processMenu(Activity, MenuItem)}; the bookmark and new place items handle their own
 * clicks.
 */
public class MenuUtil {

  /**
   * A screen that shows a location of a guide.
   */
  public interface LocationProvider {
    @Nullable
    LocationSnippet getLocation();

    LocationStore getLocationStore();

    @Nullable
    TagManager getTagManager();
  }

  /**
   * Parents further up than this are left out of the navigation list.
   */
  private static final int MAX_PARENTS = 8;

  /**
   * Sets up the action bar of a guide screen, see
   * {@link #prepareListNavigationMode(Activity, ActionBar, LocationSnippet, String, LocationStore)};
   * the parents are looked up in the screen's guide.
   */
  public static void prepareListNavigationMode(AppCompatActivity activity,
      @Nullable LocationSnippet location, @Nullable String title) {
    prepareListNavigationMode(activity, activity.getSupportActionBar(), location, title,
        location == null ? null : LocationStore.getStore(activity));
  }

  /**
   * Sets up the action bar of a guide screen. Up leads home. With a location, the bar shows the
   * title (the location's name when there is no title) over the location's name, as a list that
   * also holds the location's parents, closest first; picking a parent opens it. Without a
   * location, it shows just the title (the screen's own when there is none).
   */
  public static void prepareListNavigationMode(final Activity activity,
      @Nullable final ActionBar actionBar, @Nullable LocationSnippet location,
      @Nullable String title, @Nullable LocationStore locationStore) {
    if (actionBar == null) {
      return;
    }
    if (location == null) {
      // There is no subtitle, and a null title falls back to the screen's own.
      prepareListNavigationMode(activity, actionBar, title, (String) null);
      return;
    }
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    // Index 0 is always the screen's own location; the adapter and the listener below rely on
    // that.
    final List<LocationSnippet> places = Lists.newArrayList(location);
    places.addAll(getParents(location, locationStore));
    // The list item draws the title, so the bar's own title is hidden.
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    actionBar.setListNavigationCallbacks(
        new NavigationAdapter(actionBar.getThemedContext(), title, places),
        new ActionBar.OnNavigationListener() {
          @Override
          public boolean onNavigationItemSelected(int position, long id) {
            // Picking the screen's own place does nothing.
            if (position == 0) {
              return false;
            }
            // Back on this screen, the list shows this screen's place again.
            actionBar.setSelectedNavigationItem(0);
            UrlDispatcher.dispatchLocal(activity, new GuideUrl(places.get(position).getUrl()), true);
            return true;
          }
        });
  }

  /**
   * Sets up the action bar of a screen that isn't about one location: a title over a subtitle,
   * and up leading home.
   */
  public static void prepareListNavigationMode(Activity activity, @Nullable ActionBar actionBar,
      @Nullable String title, @Nullable String subtitle) {
    if (actionBar == null) {
      return;
    }
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setDisplayShowTitleEnabled(true);
    // The subtitle is always set, so a null here clears one left from earlier.
    actionBar.setTitle(title == null ? activity.getTitle() : title);
    actionBar.setSubtitle(subtitle);
  }

  /**
   * The parents of the location, closest first, from the given guide or else the bundled one.
   */
  private static List<LocationSnippet> getParents(LocationSnippet location,
      @Nullable LocationStore locationStore) {
    List<LocationSnippet> parents = Lists.newArrayList();
    // The location's own id is seen from the start, so a parent chain that comes back to it, or
    // repeats any id, stops there.
    Set<String> seen = Sets.newHashSet(location.getId());
    String parentId = location.getParentId();
    // The walk stops at an empty parent id, a repeated id, or MAX_PARENTS parents.
    while (!Strings.isNullOrEmpty(parentId) && seen.add(parentId) && parents.size() < MAX_PARENTS) {
      LocationSnippet parent = locationStore == null ? null : locationStore.getSlimLocation(parentId);
      if (parent == null) {
        // A parent missing from the given guide is looked for in the bundled guide.
        parent = LocationStore.getBundledStore().getSlimLocation(parentId);
      }
      if (parent == null) {
        // A parent found in neither guide ends the chain; the parents found so far are kept.
        break;
      }
      parents.add(parent);
      parentId = parent.getParentId();
    }
    return parents;
  }

  /**
   * The items of a guide screen: search, the location's bookmarks, the map, and the common items.
   */
  public static void addDefaultMenuItems(Activity activity, Menu menu) {
    MenuItem search = menu.add(Menu.NONE, R.id.menu_util_search, Menu.NONE, R.string.menu_util_search);
    search.setIcon(android.R.drawable.ic_menu_search);
    MenuItemCompat.setShowAsAction(search, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    // The bookmarks item is added only where showBookmarks can act: a LocationProvider that is a
    // FragmentActivity and has a location.
    if (activity instanceof LocationProvider && activity instanceof FragmentActivity
        && ((LocationProvider) activity).getLocation() != null) {
      menu.add(Menu.NONE, R.id.menu_util_bookmarks, Menu.NONE, R.string.menu_util_bookmarks)
          .setIcon(android.R.drawable.ic_menu_agenda);
    }
    menu.add(Menu.NONE, R.id.menu_util_map, Menu.NONE, R.string.menu_util_map)
        .setIcon(android.R.drawable.ic_menu_mapmode);
    menu.add(Menu.NONE, R.id.menu_util_own_tips, Menu.NONE, R.string.menu_util_own_tips)
        .setIcon(android.R.drawable.ic_menu_edit);
    addCommonMenuItems(activity, menu);
  }

  /**
   * The items of every screen: the account (except on the account screen), the chat, about, and
   * feedback.
   */
  public static void addCommonMenuItems(Activity activity, Menu menu) {
    // The account screen gets no item that opens itself.
    if (!(activity instanceof AccountActivity)) {
      menu.add(Menu.NONE, R.id.menu_util_account, Menu.NONE, R.string.menu_util_account)
          .setIcon(android.R.drawable.ic_menu_myplaces);
    }
    menu.add(Menu.NONE, R.id.menu_util_chat, Menu.NONE, R.string.menu_util_chat)
        .setIcon(android.R.drawable.sym_action_chat);
    menu.add(Menu.NONE, R.id.menu_util_about, Menu.NONE, R.string.menu_util_about)
        .setIcon(android.R.drawable.ic_menu_info_details);
    menu.add(Menu.NONE, R.id.menu_util_feedback, Menu.NONE, R.string.menu_util_feedback)
        .setIcon(android.R.drawable.ic_menu_send);
  }

  public static void addBookmarkMenuItem(Bookmark bookmark, Activity activity, Menu menu) {
    addBookmarkMenuItem(bookmark, activity, menu, false);
  }

  /**
   * An item that bookmarks the page, or removes its bookmark, and shows which it will do.
   *
   * @param alwaysShow whether the item always stands in the action bar, rather than when there
   *     is room
   */
  public static void addBookmarkMenuItem(final Bookmark bookmark, final Activity activity,
      Menu menu, boolean alwaysShow) {
    // The title and icon show the state when the menu is built. The click invalidates the menu, so
    // it is rebuilt showing the new state.
    boolean bookmarked = UserDatabase.get().isFavorite(bookmark);
    MenuItem item = menu.add(Menu.NONE, R.id.menu_util_bookmark, Menu.NONE,
        bookmarked ? R.string.menu_util_remove_bookmark : R.string.menu_util_add_bookmark);
    item.setIcon(bookmarked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    MenuItemCompat.setShowAsAction(item, alwaysShow ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS
        : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        toggleBookmark(bookmark);
        activity.invalidateOptionsMenu();
        return true;
      }
    });
  }

  /**
   * Bookmarks the page, or removes its bookmark, as the user database has it now (it may have
   * changed on another screen); returns whether the page is bookmarked afterwards.
   */
  public static boolean toggleBookmark(Bookmark bookmark) {
    UserDatabase userDatabase = UserDatabase.get();
    // The state is read again instead of taken from the menu item, which may be stale.
    boolean bookmarked = userDatabase.isFavorite(bookmark);
    if (bookmarked) {
      userDatabase.removeFavorite(bookmark);
      Analytics.getInstance().trackEvent("Bookmark", "remove", bookmark.getId(), 0);
    } else {
      userDatabase.addFavorite(bookmark);
      Analytics.getInstance().trackEvent("Bookmark", "add", bookmark.getId());
    }
    return !bookmarked;
  }

  /**
   * An item that adds a tip about a place the guide doesn't list, in the given location.
   */
  public static void addNewPlaceMenuItem(final FragmentActivity activity, Menu menu,
      @Nullable final LocationSnippet location) {
    MenuItem item = menu.add(Menu.NONE, R.id.menu_util_add_place, Menu.NONE, R.string.menu_util_add_place);
    item.setIcon(android.R.drawable.ic_menu_add);
    MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        String guideId = LocationStore.getGuideFromActivity(activity);
        // Without a location, the tip is made with no location id.
        AddTipFragment.newInstance(guideId, location == null ? null : location.getId(), null)
            .show(activity.getSupportFragmentManager(), "edit_checkin");
        return true;
      }
    });
  }

  /**
   * Handles up and the items of this class.
   *
   * @return whether the item was one of them
   */
  public static boolean processMenu(Activity activity, MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Screens opened as a detail of the one below go back to it.
      if (activity.getIntent().getBooleanExtra("up_is_back", false)) {
        activity.finish();
      } else {
        UrlDispatcher.dispatchLocal(activity, GuideUrl.createHomeUrl(activity), true);
      }
    } else if (id == R.id.menu_util_search) {
      activity.onSearchRequested();
    } else if (id == R.id.menu_util_bookmarks) {
      // When the bookmarks can't be shown this returns false, so the screen's own handler may
      // still take the item.
      return showBookmarks(activity);
    } else if (id == R.id.menu_util_map) {
      UrlDispatcher.dispatch(activity, "/android_map");
    } else if (id == R.id.menu_util_account) {
      UrlDispatcher.dispatch(activity, "/android_account");
    } else if (id == R.id.menu_util_chat) {
      activity.startActivity(ConversationActivity.getConversationIntent(activity));
    } else if (id == R.id.menu_util_about) {
      UrlDispatcher.dispatch(activity, "/android_about");
    } else if (id == R.id.menu_util_own_tips) {
      activity.startActivity(new Intent(activity, OwnTipListActivity.class)
          .putExtra("guide", LocationStore.getGuideFromActivity(activity)));
    } else if (id == R.id.menu_util_feedback) {
      Feedback.giveFeedback(activity);
    } else {
      // Ids that are not among these return false, so the screen handles the item itself.
      return false;
    }
    return true;
  }

  /**
   * Shows the bookmarks of the screen's location, once its tags are there.
   */
  private static boolean showBookmarks(Activity activity) {
    // The same condition as the bookmarks item in addDefaultMenuItems.
    if (!(activity instanceof LocationProvider) || !(activity instanceof FragmentActivity)) {
      return false;
    }
    TagManager tagManager = ((LocationProvider) activity).getTagManager();
    // A missing tag manager means the location's tags aren't there yet.
    if (tagManager == null) {
      Log.w("Valvovio", "No location to show bookmarks of");
      return false;
    }
    BookmarksFragment.newInstance(tagManager)
        .show(((FragmentActivity) activity).getSupportFragmentManager(), "bookmarks");
    return true;
  }

  /**
   * Shows the terms and conditions of bookings made in the app.
   */
  public static void showTAndC(Activity activity) {
    new AlertDialog.Builder(activity)
        .setTitle(R.string.menu_util_terms_title)
        .setMessage(R.string.menu_util_terms_text)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }

  /**
   * The navigation list: the closed bar shows the title over the screen's place; the open list
   * shows the place and its parents.
   */
  private static class NavigationAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    @Nullable
    private final String title;
    private final List<LocationSnippet> places;

    NavigationAdapter(Context context, @Nullable String title, List<LocationSnippet> places) {
      this.inflater = LayoutInflater.from(context);
      this.title = title;
      this.places = places;
    }

    @Override
    public int getCount() {
      return places.size();
    }

    @Override
    public LocationSnippet getItem(int position) {
      return places.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Positions serve as ids; the navigation listener looks places up by position.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled view is reused as is; its text is always set again below.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.menu_util_navigation, parent, false);
      }
      TextView titleView = (TextView) convertView.findViewById(R.id.menu_util_navigation_title);
      TextView subtitleView = (TextView) convertView.findViewById(R.id.menu_util_navigation_subtitle);
      // The closed bar always shows the screen itself, whatever is selected.
      String placeName = places.get(0).getName();
      // Without a title the name stands alone and the subtitle line is hidden; a recycled view
      // makes it visible again in the other branch.
      if (Strings.isNullOrEmpty(title)) {
        titleView.setText(placeName);
        subtitleView.setVisibility(View.GONE);
      } else {
        titleView.setText(title);
        subtitleView.setText(placeName);
        subtitleView.setVisibility(View.VISIBLE);
      }
      return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
      }
      ((TextView) convertView).setText(places.get(position).getName());
      return convertView;
    }
  }
}
