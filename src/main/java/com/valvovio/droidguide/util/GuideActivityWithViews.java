package com.valvovio.droidguide.util;

import android.view.View;

import com.valvovio.droidguide.world.image.ImageLoader;
import com.valvovio.droidguide.world.layer.Element;
import com.valvovio.droidguide.world.suggestions.DisplayedSuggestion;

import javax.annotation.Nullable;

/**
 * A guide screen that shows suggestion cards: the suggestions screen and the mini guide (layer)
 * screen. The cards are built for this screen, so their buttons open pages, maps and bookmarks
 * from it.
 */
public class GuideActivityWithViews extends GuideTrackedFragmentActivity {

  /**
   * The card of one element of a mini guide.
   *
   * @param clickListener what a click on the card body does; null leaves the body unclickable
   * @param advanced whether the card shows its buttons (bookmark, map, ...)
   */
  public View getLayerElementView(Element element, ImageLoader imageLoader,
      @Nullable View.OnClickListener clickListener, boolean advanced) {
    // Built with this screen as its context, so its buttons open pages, maps and bookmarks from
    // here.
    return element.createView(this, clickListener, imageLoader, advanced);
  }

  /**
   * The card of one suggestion, heading or ad banner, built for the given screen.
   *
   * @param clickListener what a click on the card body does; null leaves the body unclickable
   * @param forceLoadAds whether a banner loads its ad at once
   */
  public View getSuggestionView(DisplayedSuggestion suggestion, GuideActivityWithViews activity,
      ImageLoader imageLoader, @Nullable View.OnClickListener clickListener, boolean forceLoadAds) {
    // The card is built for the given activity, which need not be this one.
    return suggestion.createView(activity, clickListener, imageLoader, forceLoadAds);
  }
}
