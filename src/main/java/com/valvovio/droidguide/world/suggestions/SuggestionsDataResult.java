/*
 * Wraps one computed suggestion list with its creation time and builds a short summary line for
 * it. The constructor counts POI suggestions per POI type to find the dominant type.
 * getCheckOutSuggestionsText turns that type into text such as "3 museums - …", using the static
 * alterEnding and toPluralForm helpers for the English plural. olderThan lets callers expire the
 * result by age.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SuggestionsDataResult {
  /**
   * Wall-clock creation time in milliseconds, compared with the current time by olderThan.
   */
  private final long time;
  private final List<DisplayedSuggestion> suggestions;
  /**
   * Chooses between the "highlight_high" and "highlight_low" string variants in the summary text.
   */
  private final boolean highlights;

  /**
   * These stay "" and 0 when there are fewer than two suggestions or no POI suggestion has a type,
   * which makes hasMostPopularType false.
   */
  private String mostPopularSuggestionType = "";
  private int mostPopularSuggestionTypeCounter = 0;

  public SuggestionsDataResult(List<DisplayedSuggestion> suggestions, boolean highlights) {
    this.suggestions = suggestions;
    this.highlights = highlights;
    time = new Date().getTime();
    analyseSuggestions();
  }

  /**
   * Tests for the suffix by requiring the last occurrence of target to start exactly at input
   * length minus target length; for "beach" and "ch" both are 3. Returns null when input does not
   * end with target; otherwise it appends replacement or swaps the suffix for it.
   */
  public static String alterEnding(String input, String target, boolean append, String replacement) {
    int suffixStart = input.length() - target.length();
    if (suffixStart < 0 || input.lastIndexOf(target) != suffixStart) {
      return null;
    }
    return (append) ? input + replacement : input.substring(0, suffixStart) + replacement;
  }

  /**
   * Tries targets in array order and returns the first match, so earlier entries win over later,
   * longer ones.
   */
  public static String alterEnding(String input, String[] targets, boolean append, String replacement) {
    for (String target : targets) {
      String result = alterEnding(input, target, append, replacement);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Picks the POI type with the most suggestions and breaks ties by the larger score sum. For
   * example, museum×3 with a sum of 2.1 and park×3 with a sum of 2.7 give park.
   */
  private void analyseSuggestions() {
    if (suggestions == null || suggestions.size() <= 1)
      return;

    // Calculate counts and sums of score per poi type.
    final HashMap<String, Integer> countsByType = Maps.newHashMap();
    final HashMap<String, Double> scoresByType = Maps.newHashMap();
    for (DisplayedSuggestion d : suggestions) {
      if (d.isPoiSuggestion()) {
        String poiType = d.getPoi().getPoiType();
        if (Strings.isNullOrEmpty(poiType)) continue;
        int count = 1;
        double sum = 0;
        if (countsByType.containsKey(poiType)) {
          // A type's count and sum are created together, so any key in countsByType also exists in
          // scoresByType.
          count = 1 + countsByType.get(poiType);
          sum = scoresByType.get(poiType);
        }
        countsByType.put(poiType, count);
        double score = d.getScore();
        scoresByType.put(poiType, sum + score);
      }
    }
    List<String> poiTypes = Lists.newArrayList(countsByType.keySet());

    if (!poiTypes.isEmpty()) {
      mostPopularSuggestionType = Collections.max(poiTypes, new Comparator<String>() {
        @Override
        public int compare(String object1, String object2) {
          Integer i1 = countsByType.get(object1);
          Integer i2 = countsByType.get(object2);
          if (!i1.equals(i2)) {
            return i1.compareTo(i2);
          }
          return scoresByType.get(object1).compareTo(scoresByType.get(object2));
        }
      });
      mostPopularSuggestionTypeCounter = countsByType.get(mostPopularSuggestionType);
    }
  }

  /**
   * Converts singular form to plural. Made for English only, no multi-language
   * support.
   */
  public static String toPluralForm(String input) {
    // "beach" matches "ch" and becomes "beaches". "city" passes the first two groups and the "y"
    // rule gives "cities". "knife" matches "fe" and gives "knives". "park" matches nothing and
    // gets a plain "s".
    String s = alterEnding(input, new String[] { "s", "ss", "sh", "ch", "tch", "x", "es", "o" }, true, "es");
    if (s != null) {
      return s;
    }

    // This check runs before the bare "y" rule, so "day" becomes "days" and not "daies".
    s = alterEnding(input, new String[] { "ay", "ey", "oy" }, true, "s");
    if (s != null) {
      return s;
    }
    // y => ies
    s = alterEnding(input, "y", false, "ies");
    if (s != null) {
      return s;
    }
    // f, fe => ves
    s = alterEnding(input, new String[] { "f", "fe" }, false, "ves");
    if (s != null) {
      return s;
    }

    // us => i
    s = alterEnding(input, "us", false, "i");
    if (s != null) {
      return s;
    }
    return input + "s";
  }

  /**
   * With one suggestion the text is a fixed string. Otherwise, if a type occurs more than once,
   * the text is its count and plural name plus a singular or plural "others" string for the rest;
   * 5 suggestions with 3 museums give "3 museums - " and the others text formatted with 2. Without
   * such a type, the "many" string is formatted with nSuggestions.
   */
  public CharSequence getCheckOutSuggestionsText(Context context, int nSuggestions) {
    CharSequence text = null;

    if (nSuggestions == 1) {
      text = context.getText(highlights ? R.string.suggestions_count_text_highlight_high : R.string.suggestions_count_text_highlight_low);
    } else {
      if (hasMostPopularType()) {
        int nRest = nSuggestions - mostPopularSuggestionTypeCounter;
        text = String.valueOf(mostPopularSuggestionTypeCounter) + " " + toPluralForm(mostPopularSuggestionType);
        if (nRest > 0) {
          text = text + " - " + (nRest == 1 ?
              context.getString(highlights ? R.string.suggestions_and_other_highlight_high : R.string.suggestions_and_other_highlight_low) :
              context.getString(highlights ? R.string.suggestions_and_others_highlight_high : R.string.suggestions_and_others_highlight_low, nRest));
        }
      }
      else {
        text = context.getString(highlights ? R.string.suggestions_count_text_many_highlight_high : R.string.suggestions_count_text_many_highlight_low, nSuggestions);
      }
    }
    return text;
  }

  public List<DisplayedSuggestion> getSuggestions() {
    return suggestions;
  }

  /**
   * A type only counts as most popular when it occurs at least twice.
   */
  public boolean hasMostPopularType() {
    return mostPopularSuggestionTypeCounter > 1 && !Strings.isNullOrEmpty(mostPopularSuggestionType);
  }

  /**
   * True once more than millis milliseconds have passed since construction.
   */
  public boolean olderThan(int millis) {
    return new Date().getTime() - time > millis;
  }

}
