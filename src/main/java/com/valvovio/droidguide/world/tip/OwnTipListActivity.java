/*
 * Shows the user's own non-deleted checkins for the current location in an expandable list,
 * grouped by calendar day with the newest first. onCreate wires the list handlers and hands
 * checkinsSortedByDay to CheckinsAdapter by reference, so each reload regroups that same list in
 * place and then notifies the adapter. onResume reloads from the user database on every resume
 * after the first, binds the sync service and registers on the bus; onPause undoes those three
 * steps. A sync-completed event reloads the list only when the event reports a change.
 */
package com.valvovio.droidguide.world.tip;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;
import com.valvovio.droidguide.world.sync.SynchronizeService;
import com.valvovio.droidguide.world.sync.SynchronizerCompletedEvent;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class OwnTipListActivity extends GuideTrackedFragmentActivity {
  private UserDatabase userDatabase;
  private CheckinsAdapter adapter;
  /**
   * Flat list of checkins for the location. updateAdapterData sorts it in place, and the remove
   * action deletes from it directly.
   */
  private List<Checkin> checkins = Lists.newArrayList();
  /**
   * The adapter holds this exact instance, so it is cleared and refilled, never reassigned.
   */
  private List<CheckinsGroup> checkinsSortedByDay = Lists.newArrayList();
  protected SynchronizeService.ServiceConnectionWithService serviceConnection;
  /**
   * Stays false until the first onResume, because onCreate has already loaded the data by then.
   */
  private boolean reloadOnResume;
  private ProgressDialog dialog;
  protected ExpandableListView list;

  /**
   * Sorts newest first, then cuts the list into runs of the same calendar day. Each group's date
   * is the date of its newest checkin. For example, checkins at 10:00 and 08:00 on one day and
   * 21:00 on the day before become two groups: [10:00, 08:00] and [21:00].
   */
  private void updateAdapterData() {
    // Cleared before the empty check, so an empty input leaves no stale groups.
    checkinsSortedByDay.clear();
    if (!checkins.isEmpty()) {
      Collections.sort(checkins, new Comparator<Checkin>() {
        @Override
        public int compare(Checkin lhs, Checkin rhs) {
          // Compares rhs to lhs to give descending order. The grouping below relies on checkins of
          // the same day sitting next to each other.
          return rhs.getDateCreated().compareTo(lhs.getDateCreated());
        }
      });

      // Starts the first run with the newest date; the list is known to be non-empty here.
      Date currentDate = checkins.get(0).getDateCreated();
      List<Checkin> checkinsOnCurrentDate = Lists.newArrayList();
      for (int i = 0; i < checkins.size(); ++i) {
        Checkin checkin = checkins.get(i);
        // DateUtils.isSameDay compares calendar day fields using the default time zone, not a
        // 24-hour window.
        if (DateUtils.isSameDay(checkin.getDateCreated(), currentDate)) {
          checkinsOnCurrentDate.add(checkin);
        } else {
          // Closes the current run and starts a fresh list, so the finished group keeps its own
          // checkins.
          checkinsSortedByDay.add(new CheckinsGroup(checkinsOnCurrentDate, currentDate));
          checkinsOnCurrentDate = Lists.newArrayList();
          checkinsOnCurrentDate.add(checkin);
          currentDate = checkin.getDateCreated();
        }
      }
      // The last run is never closed inside the loop, so it is added here.
      checkinsSortedByDay.add(new CheckinsGroup(checkinsOnCurrentDate, currentDate));
      // Expands each group the adapter reports, so every checkin is visible without tapping the
      // headers.
      for (int i = 0; i < adapter.getGroupCount(); ++i) {
        list.expandGroup(i);
      }
    }
    // Runs even when there are no checkins, so the list visibly empties.
    adapter.notifyDataSetChanged();
  }

  private void updateGroups() {
    // Replaces the flat list with the database's current not-deleted checkins for this location,
    // then regroups it.
    checkins = userDatabase.getCheckinsNotDeleted(getLocation());
    updateAdapterData();
  }

  /**
   * Builds the menu for a child row with two actions, remove and edit.
   */
  public void createItemContextMenu(ContextMenu menu, final Checkin checkin) {
    menu.setHeaderTitle(getString(R.string.tip));
    MenuItem delete = menu.add(R.string.remove);
    delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        trackEvent("Checkin", "remove", checkin.getPoiId());

        // Deletes the checkin in the database first. The in-memory lists are then trimmed to
        // match, with no reload.
        userDatabase.removeCheckin(checkin.getId());

        checkins.remove(checkin);
        // A checkin sits in only one group, so the loop stops at the first group that held it.
        for (CheckinsGroup group : checkinsSortedByDay) {
          boolean removed = group.getCheckins().remove(checkin);
          if (removed) {
            break;
          }
        }
        // When the last checkin is removed, the activity closes instead of showing an empty list.
        if (checkins.isEmpty()) {
          finish();
        } else {
          adapter.notifyDataSetChanged();
        }
        return true;
      }
    });

    MenuItem edit = menu.add(R.string.edit);
    edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        FragmentManager fm = getSupportFragmentManager();
        // Create and show the dialog.
        AddTipFragment newFragment = AddTipFragment.newInstance(checkin.getGuideId(), null, checkin.getId());
        newFragment.show(fm, "edit_checkin");
        return true;
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Cancelable progress dialog; updateContent dismisses it when a sync completes.
    dialog = new ProgressDialog(this);
    dialog.setMessage(getString(R.string.syncing));
    dialog.setCancelable(true);

    SynchronizeService.go();
    setContentView(R.layout.travel_log_activity);
    // The location store and location must be set before getLocation is used by the navigation
    // menu and by updateGroups.
    setLocationStore();
    setLocationIfAvailable();

    userDatabase = UserDatabase.get();
    MenuUtil.prepareListNavigationMode(this, getLocation(), null);
    getSupportActionBar().setIcon(R.drawable.ic_act_sightseeing);

    list = (ExpandableListView) findViewById(R.id.list);
    list.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
          list.requestFocusFromTouch();
        }
      }
    });
    list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, final long id) {
        // Opens the POI only if the checkin has a poi id, an offline guide contains its location,
        // and that guide's store has the POI. Every path returns true, so the click is always
        // consumed.
        final Object object = adapter.getChild(groupPosition, childPosition);
        if (object == null || !(object instanceof Checkin)) {
          return true;
        }
        Checkin checkin = (Checkin) object;

        if (Strings.isNullOrEmpty(checkin.getPoiId())) {
          return true;
        }
        String guideId = LocationStoreInstaller.getOfflineGuideContaining(checkin.getLocId());
        if (guideId == null) {
          return true;
        }
        Poi poi = LocationStore.getStore(guideId).getSlimPoi(checkin.getPoiId());
        if (poi != null) {
          UrlDispatcher.dispatch(OwnTipListActivity.this, poi);
        }
        return true;
      }
    });
    list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only child rows get a menu; a long press on a group header adds nothing.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
          int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
          int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
          Object checkin = adapter.getChild(groupPos, childPos);
          createItemContextMenu(menu, (Checkin) checkin);
        } else {
          // Do nothing when user selected group header
        }
      }
    });
    // The footer and header views are added before setAdapter, which older Android versions
    // require.
    View loginBox = getLayoutInflater().inflate(R.layout.login_bar, null);
    loginBox.findViewById(R.id.login_bar).setBackgroundColor(Color.TRANSPARENT);
    list.addFooterView(loginBox);
    list.addHeaderView(new ImageView(this));

    adapter = new CheckinsAdapter(this, checkinsSortedByDay);
    list.setAdapter(adapter);

    // Prevents the first onResume from repeating the load that updateGroups does on the next line.
    reloadOnResume = false;
    updateGroups();

    // Custom variable slot 2 records how many checkins were loaded when the screen opened.
    Analytics.getInstance().getTracker().setCustomVar(2, "CheckinCount", String.valueOf(checkins.size()));
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Releases the connection made in onResume and stops bus events while the screen is not in the
    // foreground.
    unbindService(serviceConnection);
    serviceConnection = null;
    TheBus.get().unregister(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (reloadOnResume) {
      updateGroups();
    } else {
      // On the first resume we want to be lazy and avoid touching the db.
      reloadOnResume = true;
    }
    // A new connection is made on each resume and paired with the unbind in onPause.
    serviceConnection = SynchronizeService.getServiceConnection(this);
    // Sync results reach updateContent while the list is shown.
    TheBus.get().register(this);
  }

  @Subscribe
  public void updateContent(SynchronizerCompletedEvent event) {
    // Ignores events once the activity is finishing. Otherwise the dialog is dismissed whether or
    // not anything changed.
    if (!isFinishing()) {
      if (event.somethingChanged) {
        updateGroups();
      }
      if (dialog != null) {
        dialog.dismiss();
      }
    }
  }

  /**
   * Group describing all the tips on a particular date.
   */
  public class CheckinsGroup {
    /**
     * Medium date style in the default locale, used by getDateString for the group header.
     */
    private final FastDateFormat dateDateFormat = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM);
    private List<Checkin> checkins;
    private Date date;

    /**
     * Keeps the list by reference, so removing an item through getCheckins changes this group
     * directly.
     */
    private CheckinsGroup(List<Checkin> checkins, Date date) {
      this.checkins = checkins;
      this.date = date;
    }

    public List<Checkin> getCheckins() {
      return checkins;
    }

    public Date getDate() {
      return date;
    }

    public String getDateString() {
      return dateDateFormat.format(date);
    }
  }
}
