/*
 * Holds a list of LocationSnippet entries under one of two types, downloaded or available, and
 * supplies the localized header and empty-state texts shown for them. The text methods branch on
 * that type and throw for any other value. open hands a chosen snippet to UrlDispatcher.
 */
package com.valvovio.droidguide.world.guidedownload;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.UrlDispatcher;
import com.valvovio.droidguide.world.location.LocationSnippet;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

public class GuideGroup {

  public static final int AVAILABLE_TYPE = 0;

  public static final int DOWNLOADED_TYPE = 1;

  /**
   * Must be AVAILABLE_TYPE or DOWNLOADED_TYPE, otherwise getText and getNothingHereText throw.
   */
  private int type;

  /**
   * Held by reference, not copied; getGuides returns this same list.
   */
  private List<LocationSnippet> list;

  public GuideGroup(int type, List<LocationSnippet> list) {
    Preconditions.checkNotNull(list);
    this.type = type;
    this.list = list;
  }

  @Nullable
  public LocationSnippet getGuide(int childPosition) {
    // An empty list yields null for any position, but a non-empty list still throws for an
    // out-of-range position.
    return list.isEmpty() ? null : list.get(childPosition);
  }

  public List<LocationSnippet> getGuides() {
    return list;
  }

  /**
   * Gets the text which is used when a group is empty. Which text to be used is automatically
   * computed.
   */
  public CharSequence getNothingHereText(String filter) {
    Context context = App.get();
    CharSequence text;
    // A non-empty search filter takes priority over the type; it is HTML-escaped first, so markup
    // typed by the user shows as literal text once Html.fromHtml renders the message.
    if (!Strings.isNullOrEmpty(filter)) {
      text = Html.fromHtml(context.getString(
          R.string.your_search_did_not_match_any_guides_html,
          StringEscapeUtils.escapeHtml4(filter)));
    } else if (DOWNLOADED_TYPE == getType()) {
      text = context.getString(
          R.string.download_a_guide_to_start_exploring);
    } else if (getType() == AVAILABLE_TYPE) {
      text = context.getString(R.string.wow_you_downloaded_all_the_available_guides);
    } else {
      throw new RuntimeException(); // programming error
    }
    return text;
  }

  /**
   * Gets the label of this group.
   */
  public CharSequence getText(boolean isExpanded) {
    Context context = App.get();
    String text;
    // Expanded groups show a plain label; collapsed ones include the count, e.g. three downloaded
    // guides format my_guides_with_count with 3.
    if (isExpanded) {
      if (DOWNLOADED_TYPE == getType()) {
        text = context.getString(R.string.my_guides);
      } else if (getType() == AVAILABLE_TYPE) {
        text = context.getString(R.string.available_guides);
      } else {
        throw new RuntimeException(); // programming error
      }
    } else {
      if (DOWNLOADED_TYPE == getType()) {
        text = context.getString(
            R.string.my_guides_with_count,
            getGuides().size());
      } else if (getType() == AVAILABLE_TYPE) {
        text = context.getString(
            R.string.available_guides_with_count,
            getGuides().size());
      } else {
        throw new RuntimeException(); // programming error
      }
    }
    return text;
  }

  /**
   * Gets the type of this group.
   */
  public int getType() {
    return type;
  }

  public void open(int childPosition, Activity source) {
    LocationSnippet guide = getGuide(childPosition);
    // Null only when the list is empty, in which case nothing is opened.
    if (guide != null) {
      UrlDispatcher.dispatch(source, guide);
    }
   }
}
