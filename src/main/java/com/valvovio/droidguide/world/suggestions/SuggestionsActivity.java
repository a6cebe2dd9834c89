/*
 * Shows a location's suggestions on a pull-to-refresh screen, with full-width headings and the
 * items between them spread over one to three columns. On resume, ShowSuggestionsTask loads stored
 * suggestions in the background, and RequestSuggestionsTask asks the manager to compute new ones.
 * Both end on the UI thread in onFinishSuggesting, which rebuilds all views. The
 * SwipeRefreshLayout's refreshing flag acts as the load-in-progress state: requestSuggestions sets
 * it, onPause clears it, and onFinishSuggesting ignores results while it is off. Non-pro users
 * with connectivity may get one banner inserted into the list.
 */
package com.valvovio.droidguide.world.suggestions;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import android.os.AsyncTask;
import com.valvovio.droidguide.util.GuideActivityWithViews;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.location.UserEvent;

import java.util.List;

import javax.annotation.Nullable;

public class SuggestionsActivity extends GuideActivityWithViews implements SwipeRefreshLayout.OnRefreshListener {
  private LinearLayout container;
  /**
   * Pro status captured in onCreate; onResume compares it with the current status, so a change
   * reloads the list and re-decides whether a banner is inserted.
   */
  private boolean proOnCreate;
  SuggestionManager manager;
  SwipeRefreshLayout pullableContent;
  private ImageLoader imageLoader;
  /**
   * The list currently rendered, banner included. onResume checks it for emptiness, click tracking
   * looks up indexes in it, and RequestSuggestionsTask closes the screen when it is still empty.
   */
  final List<DisplayedSuggestion> suggestions = Lists.newArrayList();

  /**
   * Appends views to container in list order. Each heading goes full width and closes the current
   * row of columns, and the next non-heading item opens a new horizontal row of
   * calculateColumnCount() equal columns. Items fill the columns round-robin: with 2 columns,
   * items a, b, c put a and c in the first column and b in the second. An empty list adds nothing.
   */
  public static void addSuggestionsToView(LinearLayout container, List<DisplayedSuggestion> suggestions, GuideActivityWithViews activity,
                                          ImageLoader imageLoader, Function<DisplayedSuggestion, View.OnClickListener> clickListener, boolean forceLoadAds) {
    int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding);
    LayoutInflater inflater = LayoutInflater.from(activity);
    int columnCount = calculateColumnCount();

    LinearLayout[] columns = null;
    int itemIndexInLane = 0;
    for (DisplayedSuggestion suggestionOrAd : suggestions) {
      // A view is built for every entry, headings included, with whatever listener clickListener
      // returns for it.
      View view = activity.getSuggestionView(suggestionOrAd, activity, imageLoader, clickListener.apply(suggestionOrAd), forceLoadAds);
      if (suggestionOrAd.isHeading()) {
        addToMain(container, view);
        // Resetting columns forces the items after this heading into a fresh row below it instead
        // of the row above.
        columns = null;
        itemIndexInLane = 0;
      } else {
        if (columns == null) {
          columns = new LinearLayout[columnCount];
          LinearLayout columnContainer = new LinearLayout(activity);
          columnContainer.setOrientation(LinearLayout.HORIZONTAL);
          addToMain(container, columnContainer);
          for (int columnNr = 0; columnNr < columns.length; columnNr++) {
            LinearLayout column = (LinearLayout) inflater.inflate(R.layout.suggestions_column, null);
            // Width 0 with weight 1 splits the row's width equally among the columns.
            columnContainer.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            columns[columnNr] = column;
          }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins on the left, top and bottom only, so neighbouring columns are separated by one
        // padding width.
        params.setMargins(padding, padding, 0, padding);
        columns[itemIndexInLane % columns.length].addView(view, params);
        itemIndexInLane++;
      }
    }
  }

  private static void addToMain(LinearLayout container, View view) {
    container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Returns the index of the second heading, so the banner lands right before it. With fewer than
   * two headings it returns the list size, so the banner is appended. For heading, a, b, heading,
   * c the result is 3; for heading, a it is 2; for an empty list it is 0.
   */
  private int calculateBannerIndex(List<DisplayedSuggestion> suggestions) {
    int index = 0;
    int indexOfFirstHeading = -1;
    for (DisplayedSuggestion suggestion : suggestions) {
      if (suggestion.isHeading()) {
        if (indexOfFirstHeading != -1) {
          return index;
        } else {
          indexOfFirstHeading = index;
        }
      }
      index++;
    }
    return index;
  }

  /**
   * One column, plus one in landscape and one more on a tablet, so a landscape tablet gets 3.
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

  private static final String RECTANGLE_AD_SPACE_ID = "YOUR_RECTANGLE_AD_SPACE_ID";

  /**
   * Returns the manager's stored suggestions unchanged for pro users, when offline, or when the ad
   * space id is null or empty. Otherwise it returns a new list with a banner entry at
   * calculateBannerIndex, leaving the manager's list as it was.
   */
  private List<DisplayedSuggestion> getSuggestionsAndAds() {
    List<DisplayedSuggestion> organicSuggestions = manager.getPreviouslyCalculatedSuggestions();
    if (!AccountOptionsData.getInstance().isPro() && Network.hasInternetConnectivity()
        && !Strings.isNullOrEmpty(RECTANGLE_AD_SPACE_ID)) {
      int bannerIndex = calculateBannerIndex(organicSuggestions);
      if (bannerIndex >= 0) {
        List<DisplayedSuggestion> suggestionsAndAds = Lists.newArrayList(organicSuggestions);
        suggestionsAndAds.add(bannerIndex, DisplayedSuggestion.createBanner());
        return suggestionsAndAds;
      }
    }
    return organicSuggestions;
  }

  private void initSugestionsView() {
    imageLoader = new ImageLoader().hideImageWhenFail();
    pullableContent = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
    pullableContent.setOnRefreshListener(this);
  }

  private boolean loadingSuggestions() {
    return pullableContent.isRefreshing();
  }

  /**
   * The indicator is turned on before the task starts because onFinishSuggesting accepts a result
   * only while it is on.
   */
  final void requestSuggestions(TriggerReason triggerReason) {
    pullableContent.setRefreshing(true);
    new RequestSuggestionsTask(this, triggerReason).execute();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.suggestions);
    container = (LinearLayout) findViewById(R.id.container);
    setLocation();
    manager = SuggestionManager.get(getLocation(), getLocationStore());
    MenuUtil.prepareListNavigationMode(this, getSupportActionBar(), getLocation(), getString(R.string.nav_suggestions), locationStore);
    initSugestionsView();
    proOnCreate = AccountOptionsData.getInstance().isPro();
  }

  /**
   * Rebuilds the screen from the manager's stored suggestions. It does nothing unless the refresh
   * indicator is on, so a result arriving after onPause cleared the indicator is dropped.
   */
  public void onFinishSuggesting() {
    if (!loadingSuggestions()) {
      return;
    }

    pullableContent.setRefreshing(false);
    suggestions.clear();
    // Reads from the manager rather than from a task's result, so both task kinds show the same
    // stored list plus any banner.
    suggestions.addAll(getSuggestionsAndAds());
    Function<DisplayedSuggestion, View.OnClickListener> clickListener = new Function<DisplayedSuggestion, View.OnClickListener>() {
      @Nullable
      @Override
      public View.OnClickListener apply(@Nullable final DisplayedSuggestion suggestion) {
        // Entries without a URL get a null listener.
        return suggestion == null || !suggestion.hasUrl() ? null : new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The index is looked up at click time in the list shown then, so headings and the
            // banner count toward it.
            trackEvent("Suggestions", "click", suggestions.indexOf(suggestion));
            suggestion.open(SuggestionsActivity.this);
          }
        };
      }
    };
    container.removeAllViews();
    addSuggestionsToView(container, suggestions, this, imageLoader, clickListener, true);
    // Entries are marked seen only after rendering; ShowSuggestionsTask reads the unseen count
    // before calling this method.
    manager.markAllSeen();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Clearing the indicator here makes onFinishSuggesting ignore any task that finishes while the
    // screen is paused.
    pullableContent.setRefreshing(false);
  }

  @Override
  public void onRefresh() {
    Log.i("Valvovio", "The user pulled to refresh");
    UserEvent.addUserEvent("Suggestions", "pullToRefresh", this, null);
    requestSuggestions(TriggerReason.PullToRefresh);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // If nothing is shown yet, or pro status changed since onCreate, stored suggestions are
    // reloaded, which re-decides the banner. Otherwise new suggestions are requested unless
    // isResumedAtLeastTwice reports true.
    if (suggestions.isEmpty() || proOnCreate != AccountOptionsData.getInstance().isPro()) {
      try {
        // A NullPointerException here is only logged, and the load still starts.
        pullableContent.setRefreshing(true);
      } catch (NullPointerException ex) {
        Log.e("Valvovio", "NPE when setRefreshing(true)", ex);
      }
      new ShowSuggestionsTask(this).execute();
    } else if (!isResumedAtLeastTwice()) {
      requestSuggestions(TriggerReason.SuggestionPageNavigated);
    }
  }

  /**
   * Asks the manager for new suggestions off the UI thread; the Long is the number
   * requestNewSuggestions returns, and 0 means nothing new.
   */
  public static class RequestSuggestionsTask extends AsyncTask<Void, Void, Long> {
    final SuggestionsActivity activity;

    private final TriggerReason reason;

    public RequestSuggestionsTask(SuggestionsActivity activity, TriggerReason reason) {
      this.activity = activity;
      this.reason = reason;
    }

    @Override
    protected Long doInBackground(Void... v) {
      try {
        return activity.manager.requestNewSuggestions(reason);
      } catch (OutOfMemoryError e) {
        Log.w("Valvovio", "OOME when requesting suggestions", e);
      } catch (RuntimeException e) {
        Log.w("Valvovio", "Failed to request suggestions", e);
      }
      // Out-of-memory and runtime failures are logged and reported as 0, the same as no new
      // suggestions.
      return 0L;
    }

    @Override
    protected void onPostExecute(Long completed) {
      // On 0 the indicator is turned off here because onFinishSuggesting is not called on this
      // path.
      if (completed == 0) {
        activity.pullableContent.setRefreshing(false);
        // With nothing displayed and nothing new, the screen closes after a short toast.
        if (activity.suggestions.isEmpty()) {
          Toast.makeText(activity, R.string.no_saved_suggestions, Toast.LENGTH_SHORT).show();
          activity.finish();
        } else if (TriggerReason.PullToRefresh.equals(reason)) {
          // If user pulled to refresh, give a message
          Toast.makeText(activity, R.string.no_new_suggestions, Toast.LENGTH_SHORT).show();
        }
      }
      else {
        // A count of 1 uses the singular string; any other count, such as 3, is formatted into the
        // plural string.
        String message = completed == 1L ? activity.getString(R.string.one_completed_suggestion)
            : activity.getString(R.string.n_completed_suggestions, completed);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        // The indicator is still on here, so onFinishSuggesting rebuilds the views and then turns
        // it off.
        activity.onFinishSuggesting();
      }
    }
  }

  /**
   * Loads the manager's stored suggestions off the UI thread, yielding null if loading fails.
   */
  public static class ShowSuggestionsTask extends AsyncTask<Void, Void, List<DisplayedSuggestion>> {
    final SuggestionsActivity activity;

    protected ShowSuggestionsTask(SuggestionsActivity activity) {
      this.activity = activity;
    }

    @Override
    protected List<DisplayedSuggestion> doInBackground(Void... v) {
      try {
        return activity.manager.getPreviouslyCalculatedSuggestions();
      } catch (OutOfMemoryError e) {
        Log.w("Valvovio", "OOME when requesting suggestions", e);
      } catch (RuntimeException e) {
        Log.w("Valvovio", "Failed to request suggestions", e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(List<DisplayedSuggestion> suggestions) {
      // The unseen count is read before onFinishSuggesting marks everything seen. If nothing was
      // unseen, new suggestions are requested after the stored ones are shown.
      boolean wereNoUnseenSuggestions = activity.manager.unseenSuggestionsCount() == 0;
      // The returned list only decides whether to render; onFinishSuggesting reads the manager's
      // list again.
      if (suggestions != null && !suggestions.isEmpty()) {
        activity.onFinishSuggesting();
      }
      if (wereNoUnseenSuggestions) {
        activity.requestSuggestions(TriggerReason.SuggestionPageNavigated);
      }
    }
  }
}
