/*
 * Holds one search hit (its text, an icon key, a target url and a score) and turns the icon key
 * into a drawable resource and the url into a trailing id. The three string fields carry column
 * names for the mapper; score does not.
 */
package com.valvovio.droidguide.world.search;

import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.image.Icons;
import com.valvovio.mapper.Column;

public class SearchSnippet {

  @Column("snippet")
  private String snippet;

  @Column("icon")
  private String icon;

  @Column("url")
  private String url;
  private float score;

  public SearchSnippet() {
  }

  public SearchSnippet(float score, String snippet) {
    this.score = score;
    this.snippet = snippet;
  }

  public SearchSnippet(String snippet, float score, String icon, String url) {
    this.snippet = snippet;
    this.score = score;
    this.icon = icon;
    this.url = url;
  }

  /**
   * A null key gives 0, which means no drawable when passed to
   * setCompoundDrawablesWithIntrinsicBounds. Four fixed keys map to app icons, and any other key
   * goes to Icons.iconForActivity with ic_logo as the fallback.
   */
  public int getIcon() {
    return icon == null ? 0
        : "tour".equals(icon) ? R.drawable.ic_act_tours
        : "location".equals(icon) ? R.drawable.ic_act_destinations
        : "phrasebook".equals(icon) ? R.drawable.ic_act_language :
            "section".equals(icon) ? R.drawable.ic_act_intro
        : Icons.iconForActivity(icon, R.drawable.ic_logo);
  }

  /**
   * Returns the text after the last slash, so "/activity/x/y" gives "y"; a url with no slash gives
   * null.
   */
  public String getId() {
    int i = url.lastIndexOf('/');
    return (i < 0 ? null : url.substring(i + 1));
  }

  public float getScore() {
    return score;
  }

  public String getSnippet() {
    return snippet;
  }

  public String getUrl() {
    return url;
  }

  public void setScore(float score) {
    this.score = score;
  }
}
