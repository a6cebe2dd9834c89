/*
 * Handles the app's search intent. When a suggestion was picked, it dispatches that suggestion's
 * url and closes. Otherwise it runs the query through the location's TagManager and shows tags,
 * searchable snippets and, in the world guide, location stubs in one list. The bundle from
 * SearchManager.APP_DATA supplies the guide and location ids, and a missing guide ends the
 * activity at once. Tapping a row turns it into a url for UrlDispatcher, and unless the activity
 * was opened from a suggestion, onDestroy reports the query as an abandoned search.
 */
package com.valvovio.droidguide.world.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.MenuUtil;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.location.Tag;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.util.List;

public class SearchableActivity extends GuideTrackedFragmentActivity {
  /**
   * App data bundle attached by the search UI; its "guide" and "location" strings are read by
   * onCreate, doSearch and the tag urls.
   */
  private Bundle searchContext;
  /**
   * Set only on the suggestion path; onDestroy tracks an abandoned search whenever it is still
   * false.
   */
  private boolean searchUsed = false;

  /**
   * Returns false only when a manager exists and the adapter ends up empty. When getManagerIf
   * returns null, it hands off to the wait activity and returns true, so no "nothing found" toast
   * appears.
   */
  private boolean doSearch(String query) {
    boolean nonEmpty = true;
    ListView list = (ListView) findViewById(android.R.id.list);
    TagManager tagManager = TagManager.getManagerIf(searchContext.getString("location"));
    if (tagManager == null) {
      finishToWaitActivity();
    } else {
      tagManager.search(query);
      // The adapter copies the manager's results when it is constructed, so it must be built after
      // search(query).
      SearchResultAdapter adapter = new SearchResultAdapter(tagManager, query);
      list.setAdapter(adapter);
      list.setOnItemClickListener(adapter);
      nonEmpty = !list.getAdapter().isEmpty();
    }
    return nonEmpty;
  }

  private void goToResult(String url) {
    UrlDispatcher.dispatch(this, url);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    searchContext = intent.getBundleExtra(SearchManager.APP_DATA);
    String guide = searchContext.getString("guide");
    if (Strings.isNullOrEmpty(guide)) {
      // The base class is still created before finish(); this overload is the one used when there
      // is no guide.
      super.onCreate(savedInstanceState, false);
      finish();
    } else {
      // Puts the guide into the intent's extras before super.onCreate runs, so it is available
      // there under "guide".
      intent.putExtra("guide", guide);
      super.onCreate(savedInstanceState);
      // ACTION_VIEW is treated as a picked suggestion; the intent's data string is the url to
      // open, such as "/activity/<location>/<activity>".
      if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        searchUsed = true;
        goToResult(intent.getDataString());
        finish();
      } else {
        setContentView(R.layout.search);
        setLocation(searchContext.getString("location"));
        String query = intent.getStringExtra(SearchManager.QUERY);
        String title = "Search: " + query;
        MenuUtil.prepareListNavigationMode(this, getLocation(), title);
        // Zero results show a toast and close the activity instead of showing an empty list.
        if (!doSearch(query)) {
          Toast.makeText(this, R.string.nothing_found, Toast.LENGTH_SHORT).show();
          finish();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuUtil.addCommonMenuItems(this, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    if (!searchUsed) {
      String query = getIntent().getStringExtra(SearchManager.QUERY);
      // The last used non-world guide id is sent with the query, not the guide of this search.
      Analytics.getInstance().trackEvent("AbandonSearch", query, LocationStore.getLastUsedNonWorldGuideId());
    }
    super.onDestroy();
  }

  /**
   * Presents three result lists as one list in a fixed order: tags, then searchables, then
   * location stubs, with positions running across them in that order.
   */
  class SearchResultAdapter extends BaseAdapter implements ListView.OnItemClickListener {
    private final List<Tag> matchingTags = Lists.newArrayList();
    private final List<SearchSnippet> matchingSearchables = Lists.newArrayList();
    private final List<Place> matchingLocationStubs = Lists.newArrayList();
    private LayoutInflater inflater;

    public SearchResultAdapter(TagManager tagManager, String query) {
      if (tagManager.getMatchingTags() != null) {
        matchingTags.addAll(tagManager.getMatchingTags());
      }
      if (tagManager.getMatchingSearchables() != null) {
        matchingSearchables.addAll(tagManager.getMatchingSearchables());
      }
      // few results so far: also look into the location stubs
      if (getCount() < 13) {
        if (LocationStoreInstaller.isWorldGuide()) {
          matchingLocationStubs.addAll(LocationStore.getBundledStore().searchLocationStub(query));
        }
      }
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void bindView(TextView view, Place location) {
      view.setCompoundDrawablesWithIntrinsicBounds(location.getUsableIcon(), 0, 0, 0);
      view.setText(location.getName());
    }

    private void bindView(TextView view, Tag tag) {
      view.setCompoundDrawablesWithIntrinsicBounds(Icons.iconForActivity(tag.getIcon(), R.drawable.ic_logo), 0, 0, 0);
      view.setText(tag.getName());
    }

    private void bindView(TextView view, SearchSnippet result) {
      view.setCompoundDrawablesWithIntrinsicBounds(result.getIcon(), 0, 0, 0);
      view.setText(result.getSnippet());
    }

    private TextView createView(ViewGroup parent) {
      return (TextView) inflater.inflate(R.layout.search_result_item, parent, false);
    }

    @Override
    public int getCount() {
      return matchingTags.size() + matchingSearchables.size() + matchingLocationStubs.size();
    }

    /**
     * Example: with 2 tags and 3 searchables, position 4 becomes 2 and returns searchables[2];
     * position 6 becomes 4, then 1, and returns stubs[1].
     */
    @Override
    public Object getItem(int position) {
      final int tagsSize = matchingTags.size();
      Object item;
      if (position < tagsSize) {
        item = matchingTags.get(position);
      } else {
        position -= tagsSize;
        final int searchablesSize = matchingSearchables.size();
        if (position < searchablesSize) {
          item = matchingSearchables.get(position);
        } else {
          item = matchingLocationStubs.get(position - searchablesSize);
        }
      }
      return item;
    }

    @Override
    public long getItemId(int position) {
      // Positions serve as ids, since the adapter's lists do not change after construction.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView view;
      // Every row uses the same search_result_item layout, so any recycled view can be rebound to
      // any result type.
      if (convertView != null) {
        view = (TextView) convertView;
      } else {
        view = createView(parent);
      }
      Object object = getItem(position);
      if (object instanceof Tag) {
        bindView(view, (Tag) object);
      } else if (object instanceof SearchSnippet) {
        bindView(view, (SearchSnippet) object);
      } else if (object instanceof Place) {
        bindView(view, (Place) object);
      }
      return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      String url = null;
      Object object = getItem(position);
      if (object instanceof Tag) {
        Tag tag = (Tag) object;
        // Built from the search context's location, in the same form the suggestion provider gives
        // tag rows.
        url = "/activity/" + searchContext.getString("location") + "/" + tag.getActivityId();
      } else if (object instanceof SearchSnippet) {
        url = ((SearchSnippet) object).getUrl();
      } else if (object instanceof Place) {
        url = ((Place) object).getUrl();
      }
      goToResult(url);
    }
  }
}
