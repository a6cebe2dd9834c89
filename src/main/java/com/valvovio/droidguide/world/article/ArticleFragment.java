/*
 * Shows an article inside a vertical scrolling layout and, when the article has HTML description,
 * attaches a Speaker built from its title and that HTML. On the first onStart the article is
 * loaded asynchronously from the serializable ArticleProvider in the arguments and the host
 * activity's LocationStore. The load callback fills the layout created in onCreateView. Lifecycle,
 * menu and activity-result events reach the speaker only after it has been created.
 */
package com.valvovio.droidguide.world.article;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.util.HandlerThreadExecutor;
import com.valvovio.droidguide.world.location.Article;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.speak.Speaker;

import javax.annotation.Nullable;

public class ArticleFragment extends Fragment {
  @Nullable
  private Speaker speaker = null;
  private LinearLayout layout;
  /**
   * Stops the article from reloading on every onStart. It is reset to false when a result arrives
   * after the fragment has lost its activity, so the next start tries again.
   */
  private boolean loaded = false;

  public ArticleFragment() {
    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (speaker != null) {
      speaker.onActivityResult(requestCode, resultCode, getActivity(), data);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Speaker menu items are added only once a speaker exists; before that the menu gets no items
    // from this fragment.
    if (speaker != null) {
      speaker.addMenuItemsToOptionsMenu(menu, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ScrollView scroll = new ScrollView(getActivity());
    layout = new LinearLayout(getActivity());
    layout.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(layout);
    return scroll;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (speaker != null) {
      speaker.onPause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (speaker != null) {
      speaker.onResume(getActivity());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (!loaded) {
      loaded = true;
      // The host activity must be a GuideTrackedFragmentActivity; any other activity makes this
      // cast throw ClassCastException.
      GuideTrackedFragmentActivity activity = (GuideTrackedFragmentActivity) getActivity();
      LocationStore locationStore = activity.getLocationStore();

      ArticleProvider provider = (ArticleProvider) getArguments().getSerializable("provider");
      ListenableFuture<Article> future = Article.futureOf(provider, locationStore);

      Futures.addCallback(future, new FutureCallback<Article>() {

        @Override
        public void onFailure(Throwable throwable) {

        }

        @Override
        public void onSuccess(Article article) {
          if (getActivity() == null) {
            loaded = false;
            return;
          }
          article.populateView(getActivity(), layout);

          String html = article.getDescriptionHtml();
          if (!Strings.isNullOrEmpty(html)) {
            String title = article.getName();
            // The speaker can be created after this fragment's onResume has already run, so it is
            // resumed here when the activity is not paused; otherwise the next onResume resumes
            // it.
            speaker = new Speaker(title, html, ArticleFragment.this);
            FragmentActivity activity = getActivity();
            if (activity instanceof GuideTrackedFragmentActivity && !((GuideTrackedFragmentActivity)activity).isPaused()) {
              speaker.onResume(getActivity());
            }
          }
        }

      }, new HandlerThreadExecutor());
    }
  }
}
