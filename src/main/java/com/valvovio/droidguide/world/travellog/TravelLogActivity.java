/*
 * Shows the user's checkins in an expandable list, one group per calendar day with the newest day
 * first, and lets the user add, edit, remove, refresh and share them. updateGroups reloads
 * checkins from UserDatabase, and updateAdapterData regroups them into checkinsSortedByDay. The
 * adapter holds that same list object, so the list is refilled in place and then
 * notifyDataSetChanged is called. Login, logout and sync callbacks either reload the list or drop
 * unsynced data. onResume obtains a SynchronizeService connection, and onPause unbinds it.
 */
package com.valvovio.droidguide.world.travellog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.location.Checkin;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.PublishService;
import com.valvovio.droidguide.world.sync.SynchronizeService;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class TravelLogActivity extends GuideTrackedFragmentActivity implements Authenticator.LoginListener,
    Authenticator.LogoutListener, SynchronizeService.Listener {
  /**
   * Built in onCreate over checkinsSortedByDay itself, so getGroupCount and getChild always read
   * the current contents of that list.
   */
  TravelLogAdapter adapter;
  protected Authenticator authenticator;
  ProgressDialog dialog;
  private View emptyTravelLog;
  protected ExpandableListView list;
  /**
   * False until the first onResume, because onCreate has already loaded the list; every later
   * resume reloads it.
   */
  private boolean reloadOnResume;
  /**
   * Replaced on each onResume and unbound then nulled in onPause, so one connection exists per
   * resumed period.
   */
  protected SynchronizeService.ServiceConnectionWithService serviceConnection;
  UserDatabase userDatabase;
  /**
   * Flat list that updateGroups reassigns and updateAdapterData sorts in place, newest first.
   */
  List<Checkin> checkins = Lists.newArrayList();
  /**
   * Must never be reassigned: the adapter keeps this exact reference.
   */
  List<CheckinsGroup> checkinsSortedByDay = Lists.newArrayList();

  /**
   * Passed to every EditCheckinFragment opened here, so a save from add or edit triggers a full
   * reload.
   */
  EditCheckinFragment.UpdateListener updateListener = new EditCheckinFragment.UpdateListener() {
    @Override
    public void onUpdate() {
      updateGroups();
    }
  };

  private void clearSyncData() {
    // Drop unsynced checkins and reset the remembered sync time.
    UserDatabase database = UserDatabase.get(this);
    database.removeAllUnsyncedCheckins();
    // With this UTC pattern, new Date(0) formats as 1970-01-01T00:00:00.000, the epoch instant.
    FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone
        .getTimeZone("UTC"), Locale.US);
    final SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("synchronize_service",
        Context.MODE_PRIVATE);
    String previousSyncTime = dateFormat.format(new Date(0));
    prefs.edit().putString("previous_sync_time", previousSyncTime).commit();
  }

  /**
   * Uses the generic title when the user name is null or empty, otherwise the title built around
   * the name.
   */
  private String getShareSubject() {
    String username = authenticator.getUserName();
    return Strings.isNullOrEmpty(username) ? getString(R.string.my_valvovio_travel_log) : getString(
        R.string.username_s_travel_log, username);
  }

  private String getTripLogUrl() {
    return "http://valvovio.com/c/" + authenticator.getUserId();
  }

  /**
   * Does nothing when there is no connectivity. When checkAuthenticated returns false, no intent
   * is sent. createChooser gets a null title.
   */
  final void shareTravelLog() {
    if (Network.checkInternetConnectivity(this)) {
      if (authenticator.checkAuthenticated(this, R.string.login_required_text_triplog, this)) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getShareSubject());
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_travel_log, getTripLogUrl()));
        startActivity(Intent.createChooser(intent, null));
      }
    }
  }

  /**
   * Sorting newest first makes each day's checkins contiguous, so a single pass can split them.
   * Example: day A 18:00, day A 09:00, day B 20:00 gives [A: 18:00, 09:00] and then [B: 20:00].
   * Each group's date is the first checkin seen for that day, which is its latest. With no
   * checkins, the group list is only cleared and the adapter notified.
   */
  private void updateAdapterData() {
    checkinsSortedByDay.clear();
    if (!checkins.isEmpty()) {
      Collections.sort(checkins, new Comparator<Checkin>() {
        @Override
        public int compare(Checkin o1, Checkin o2) {
          return o2.getDateCreated().compareTo(o1.getDateCreated());
        }
      });
      Date currentDate = checkins.get(0).getDateCreated();
      List<Checkin> currentCheckinsList = Lists.newArrayList();
      for (int i = 0; i < checkins.size(); i++) {
        Checkin checkin = checkins.get(i);
        if (DateUtils.isSameDay(checkin.getDateCreated(), currentDate)) {
          currentCheckinsList.add(checkin);
        } else {
          // A day change closes the running group and starts a new one seeded with this checkin.
          checkinsSortedByDay.add(new CheckinsGroup(currentCheckinsList, currentDate));
          currentCheckinsList = Lists.newArrayList();
          currentCheckinsList.add(checkin);
          currentDate = checkin.getDateCreated();
        }
      }
      // The loop only closes a group on a day change, so the last (oldest) day is added here.
      checkinsSortedByDay.add(new CheckinsGroup(currentCheckinsList, currentDate));
      // Expand all
      for (int i = 0; i < adapter.getGroupCount(); i++) {
        list.expandGroup(i);
      }
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * When logged out, unsynced checkins are deleted before reading, so they never appear.
   */
  final void updateGroups() {
    if (!authenticator.isAuthenticated()) {
      userDatabase.removeAllUnsyncedCheckins();
    }
    checkins = userDatabase.getCheckinsNotDeleted(getLocation());
    // Removed first every time, so repeated reloads never attach the empty-state view twice.
    list.removeFooterView(emptyTravelLog);
    if (checkins.isEmpty()) {
      list.addFooterView(emptyTravelLog);
    }
    updateAdapterData();
  }

  /**
   * Adds Remove and Edit items for one checkin row.
   */
  public void createItemContextMenu(ContextMenu menu, final Checkin checkin) {
    menu.setHeaderTitle(getString(R.string.options));
    menu.add(R.string.remove_from_trips).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(android.view.MenuItem item) {
        trackEvent("Checkin", "remove", checkin.getPoiId());
        // Removal updates the database, the flat list and the first day group holding the checkin.
        // The loop stops after the first hit.
        userDatabase.removeCheckin(checkin.getId());
        checkins.remove(checkin);
        // remove from its day group
        for (CheckinsGroup group : checkinsSortedByDay) {
          boolean removed = group.getCheckins().remove(checkin);
          if (removed) {
            break;
          }
        }
        // Removing the last checkin closes the activity instead of redrawing.
        if (checkins.isEmpty()) {
          finish();
        } else {
          adapter.notifyDataSetChanged();
        }
        return true;
      }
    });
    menu.add(R.string.edit).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(android.view.MenuItem item) {
        FragmentManager manager = getSupportFragmentManager();
        // Editing an existing checkin passes its guide id and checkin id. A new checkin, added
        // elsewhere, passes null for the id.
        EditCheckinFragment
            .newInstance(checkin.getGuideId(), null, checkin.getId(), updateListener)
            .show(manager, "edit_checkin");
        return true;
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Shown only by the Refresh menu item and dismissed in onItemsUpdated.
    dialog = new ProgressDialog(this);
    dialog.setMessage(getString(R.string.loading_travel_log));
    dialog.setCancelable(true);

    SynchronizeService.go(getApplicationContext());
    setContentView(R.layout.travel_log);
    setLocationStore();
    setLocationIfAvailable();
    userDatabase = UserDatabase.get(this);
    authenticator = getAuthenticator();
    if (!authenticator.isAuthenticated()) {
      clearSyncData();
    }
    // It may or may not have location.
    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), getLocation(), null, locationStore);
    getSupportActionBar().setIcon(R.drawable.logo_valvovio);
    list = (ExpandableListView) findViewById(R.id.travel_log_list);

    list.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // do nothing
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Focus is requested only when scrolling comes to rest.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          list.requestFocusFromTouch();
        }
      }
    });

    list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returns true in every case, so the click is always consumed. Null or non-Checkin
        // children are ignored.
        Object child = adapter.getChild(groupPosition, childPosition);
        if (child == null || !(child instanceof Checkin)) {
          return true;
        }
        Checkin checkin = (Checkin) child;
        // Shared checkins open their POI via UrlDispatcher. Other checkins open the edit dialog.
        if (checkin.isShare()) {
          UrlDispatcher.dispatch(TravelLogActivity.this, locationStore.getPoi(checkin.getPoiId()), false);
        } else {
          FragmentManager manager = getSupportFragmentManager();
          EditCheckinFragment.newInstance(checkin.getGuideId(), null, checkin.getId(),
              updateListener).show(manager, "edit_checkin");
        }
        return true;
      }
    });
    list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info =
            (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // Only checkin rows get a menu. Group headers and header or footer views fall through with
        // none.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
          int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
          int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
          Checkin checkin = (Checkin) adapter.getChild(groupPosition, childPosition);
          createItemContextMenu(menu, checkin);
        }
      }
    });

    // This footer holds the ad container and, through setupLoginBar, the login bar.
    View footer = getLayoutInflater().inflate(R.layout.travel_log_footer, null);
    // Transparent background.
    footer.findViewById(R.id.ad_view_container).setBackgroundColor(Color.TRANSPARENT);

    list.addFooterView(footer);

    // Inflated once and reused. updateGroups attaches it only while there are no checkins.
    emptyTravelLog = getLayoutInflater().inflate(R.layout.travel_log_no_check_in, null);
    Button createBtn = (Button) emptyTravelLog.findViewById(R.id.create_trip_button);
    createBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Same rule as the Add menu item: a last-used non-world guide is required, otherwise a
        // toast is shown and no dialog opens.
        String guideId = LocationStore.getLastUsedNonWorldGuideId();
        if (Strings.isNullOrEmpty(guideId)) {
          Toast.makeText(getApplicationContext(), R.string.cannot_add_checkin_with_no_guide,
              Toast.LENGTH_SHORT).show();
        } else {
          FragmentManager manager = getSupportFragmentManager();
          EditCheckinFragment.newInstance(guideId, null, null, updateListener)
              .show(manager, "edit_checkin");
        }
      }
    });

    ImageView dummyHeader = new ImageView(this);
    list.addHeaderView(dummyHeader);
    adapter = new TravelLogAdapter(this, checkinsSortedByDay);
    list.setAdapter(adapter);
    // Set before the first onResume so that call skips a reload that would repeat updateGroups
    // here.
    reloadOnResume = false;
    // Must run after setAdapter, because updateAdapterData expands groups on list and notifies
    // adapter.
    updateGroups();
    authenticator.setupLoginBar(footer, R.string.login_dialog_reason_triplog, this, this, this);

    // Set user's checkin count to Google Analytics
    Analytics.getInstance(this).getTracker().setCustomVar(2, "CheckinCount", String.valueOf(checkins.size()));

    super.onCreate(savedInstanceState);

    PublishService.go(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addCommonMenuItems(this, menu);

    menu.add(R.string.add_place_to_travel_log).setIcon(R.drawable.ic_menu_add)
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

          @Override
          public boolean onMenuItemClick(MenuItem item) {
            String guideId = LocationStore.getLastUsedNonWorldGuideId();
            if (Strings.isNullOrEmpty(guideId)) {
              Toast.makeText(getApplicationContext(), R.string.cannot_add_checkin_with_no_guide,
                  Toast.LENGTH_SHORT).show();
            } else {
              FragmentManager manager = getSupportFragmentManager();
              EditCheckinFragment.newInstance(guideId, null, null, updateListener)
                  .show(manager, "edit_checkin");
            }
            return true;
          }
        }).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    menu.add(R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh)
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // The dialog is shown and a sync started only when checkSyncingIsPossible returns
            // true.
            if (SynchronizeService.checkSyncingIsPossible(TravelLogActivity.this, authenticator,
                TravelLogActivity.this)) {
              dialog.show();
              SynchronizeService.go(getApplicationContext());
            }
            return true;
          }
        }).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    menu.add(R.string.share_travel_log).setIcon(R.drawable.ic_menu_share)
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            shareTravelLog();
            return true;
          }
        }).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    return true;
  }

  @Override
  public void onFacebookLoginDone() {
    SynchronizeService.go(getApplicationContext());
  }

  @Override
  public void onFacebookLogoutDone(String error) {
    userDatabase.removeAllUnsyncedCheckins();
    if (error != null) {
      Toast.makeText(this, getString(R.string.http_error_reason, error), Toast.LENGTH_LONG).show();
    } else {
      // Reset our data of the last sync.
      clearSyncData();
    }
  }

  @Override
  public void onItemsUpdated(boolean componentsUpdated) {
    // Skips work for an activity that is closing.
    if (isFinishing()) {
      return;
    }
    if (componentsUpdated) {
      // Show updates
      updateGroups();
    }
    // The dialog is dismissed whether or not anything changed, ending a refresh started from the
    // menu.
    if (dialog != null) {
      dialog.dismiss();
    }
    // When logged in, the database is checked on a background thread. Any checkin still needing
    // sync produces a toast.
    if (authenticator.isAuthenticated()) {
      new AsyncTask<Void, Void, Boolean>() {

        @Override
        protected Boolean doInBackground(Void... params) {
          List<Checkin> remainingCheckins = userDatabase.getCheckinsNeedingSync();
          // Whatever remains are checkins that were not sent to server.
          return !remainingCheckins.isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean hasFailedCheckins) {
          if (hasFailedCheckins) {
            Toast.makeText(getApplicationContext(),
                TravelLogActivity.this.getString(R.string.all_checkins_could_not_be_uploaded),
                Toast.LENGTH_SHORT).show();
          }
        };
      }.execute();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pairs with the connection obtained in onResume.
    unbindService(serviceConnection);
    serviceConnection = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    authenticator.restoreSession();
    authenticator.maybeRetrieveUserName(this);
    authenticator.updateLoginBar();
    // The first resume after onCreate only arms the flag, and later resumes reload.
    if (reloadOnResume) {
      updateGroups();
    } else {
      reloadOnResume = true;
    }
    serviceConnection = SynchronizeService.getServiceConnection(this, this);
  }

  /**
   * One day's checkins with the date of that day's latest checkin. Its list is held by reference,
   * so the context-menu removal changes the rows shown.
   */
  public class CheckinsGroup {

    private List<Checkin> checkins;

    private Date date;

    private final FastDateFormat dateDateFormat;

    CheckinsGroup(List<Checkin> checkins, Date date) {
      // Medium date style, using the default locale and time zone.
      this.dateDateFormat = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM);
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
};
