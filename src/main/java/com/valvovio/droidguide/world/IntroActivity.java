/*
 * Shows a category's overview screen: it resolves the category from the intent extras through the
 * location store, then either hosts an ArticleFragment or renders the description HTML in an
 * InternalWebView inside a ScrollView. Only the description path creates a Speaker. The result,
 * menu, pause and resume callbacks forward to that Speaker and do nothing extra when the article
 * path ran.
 */
package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.valvovio.droidguide.util.GuideTrackedFragmentActivity;
import com.valvovio.droidguide.world.article.ArticleFragment;
import com.valvovio.droidguide.world.location.ActivityData;
import com.valvovio.droidguide.world.speak.Speaker;

/**
 * The overview of a category: its article, or its description when it has none. The category
 * comes from extra "activity" (the Activity row's _id) or "activity_id" (its id within extra
 * "location").
 */
public class IntroActivity extends GuideTrackedFragmentActivity {
  private Speaker speaker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The guide isn't ready: the wait screen took over.
    if (isFinishing()) {
      return;
    }
    setLocation();
    String rowId = getIntent().getStringExtra("activity");
    String activityId = getIntent().getStringExtra("activity_id");
    ActivityData activity = null;
    // The row id wins when both extras are set; if neither finds a category, the screen shows a
    // toast and closes.
    if (!Strings.isNullOrEmpty(rowId)) {
      activity = locationStore.getActivity(rowId);
    } else if (!Strings.isNullOrEmpty(activityId)) {
      activity = locationStore.getActivity(getLocation().getId(), activityId);
    }
    if (activity == null) {
      Log.w("Valvovio", "No activity intro: " + rowId + " " + activityId);
      Toast.makeText(this, R.string.cannot_find_section, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    MenuUtil.prepareListNavigationMode(this, getLocation(), activity.getName());

    if (activity.hasArticle()) {
      // Only on a fresh start: a recreated screen gets its fragment back from the fragment
      // manager, so adding it again would stack a second copy.
      if (savedInstanceState == null) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putSerializable("provider", activity);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
            .commit();
      }
    } else {
      // A missing description becomes an empty page, and the speaker gets the same text.
      String html = Strings.nullToEmpty(activity.getDescriptionHtml(locationStore));
      InternalWebView webView = new InternalWebView(this);
      ScrollView scroll = new ScrollView(this);
      scroll.addView(webView);
      setContentView(scroll);
      webView.loadHtml(html);
      speaker = new Speaker(activity.getName(), html, this);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The speaker is null when the article is shown, so each of these forwards is skipped then.
    if (speaker != null) {
      speaker.onActivityResult(requestCode, resultCode, this, data);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    if (speaker != null) {
      speaker.addMenuItemsToOptionsMenu(menu);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (speaker != null) {
      speaker.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (speaker != null) {
      speaker.onResume(this);
    }
  }
}
