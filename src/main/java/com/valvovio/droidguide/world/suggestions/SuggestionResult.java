package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;

import com.google.common.base.Strings;

import java.util.List;

/**
 * The result of polling a suggester: a heading with its suggestions.
 */
public class SuggestionResult {
  public final String heading;
  public final String headingId;
  public final List<DisplayedSuggestion> suggestions;
  /**
   * Time over which the score moves from the previous score back to the full score.
   */
  private int restoreTime;
  /**
   * How much points are deducted from the score after this result is chosen.
   */
  private double scoreHit;
  /**
   * The score of this result.
   */
  public final double score;
  /**
   * State entries added to the suggester's state when this result is chosen.
   */
  public final ContentValues stateChange;

  /**
   * restoreTime is compared with millisecond ticks, so it is in milliseconds.
   */
  public SuggestionResult(String heading, String headingId, List<DisplayedSuggestion> suggestions, ContentValues stateChange, double score, double scoreHit, int restoreTime) {
    this.heading = heading;
    this.headingId = headingId;
    this.suggestions = suggestions;
    this.stateChange = stateChange;
    this.score = score;
    this.scoreHit = scoreHit;
    this.restoreTime = restoreTime;
  }

  public SuggestionResult(String heading, List<DisplayedSuggestion> suggestions, ContentValues stateChange, double score, double scoreHit, int restoreTime) {
    this(heading, null, suggestions, stateChange, score, scoreHit, restoreTime);
  }

  public int getRestoreTime() {
    return restoreTime;
  }

  public double getScoreHit() {
    return scoreHit;
  }

  public boolean isValid() {
    // A result needs a non-empty heading and at least one suggestion; the manager skips invalid
    // ones.
    return !Strings.isNullOrEmpty(heading) && suggestions != null && !suggestions.isEmpty();
  }

  public void setRestoreTime(int restoreTime) {
    this.restoreTime = restoreTime;
  }

  public void setScoreHit(double scoreHit) {
    this.scoreHit = scoreHit;
  }
}
