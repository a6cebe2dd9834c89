/*
 * Persists suggestion data for one location in a private SharedPreferences file named
 * "suggestions-" plus the location id. It holds the displayed suggestion list as a count plus
 * indexed entries, and each suggester's state as a Base64-encoded Parcel of ContentValues keyed by
 * the suggester's name. It also keeps per-suggester last-suggestion timestamps, the name of the
 * last suggester and an unseen counter. Every write commits synchronously before returning.
 */
package com.valvovio.droidguide.world.suggestions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import android.util.Base64;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class Store {
  public static final String LAST_OPENED_LOCATION_KEY = "LastOpenedLocId_";
  public static final String SCENARIO_SUGGESTER_STATE_KEY = "ScenarioSuggesterState_";
  public static final String STORED_SUGGESTIONS_KEY = "StoredSuggestions_";
  /**
   * Timestamp keys are this prefix plus a suggester name, and getLastSuggestionTimes strips the
   * prefix again, so a key ending in "lastSuggesterTime_X" maps back to "X".
   */
  private static final String LAST_SUGGESTER_TIME_KEY_PREFIX = STORED_SUGGESTIONS_KEY + "lastSuggesterTime_";
  private static final String LAST_SUGGESTER_KEY = STORED_SUGGESTIONS_KEY + "lastSuggester";
  private static final String UNSEEN_COUNTER_KEY = "UnseenCounter";
  private final SharedPreferences store;

  public Store(LocationSnippet location) {
    store = App.get().getSharedPreferences("suggestions-" + location.getId(), Context.MODE_PRIVATE);
  }

  public void clear() {
    store.edit().clear().commit();
  }

  public String getLastSuggester() {
    return store.getString(LAST_SUGGESTER_KEY, null);
  }
  
  public long getLastSuggesterTime() {
    final String lastSuggester = getLastSuggester();
    // Returns 0 both when no suggester has been recorded yet and when the recorded suggester has
    // no timestamp entry.
    return !Strings.isNullOrEmpty(lastSuggester) ? store.getLong(LAST_SUGGESTER_TIME_KEY_PREFIX + lastSuggester, 0) : 0;
  }
  
  public Map<String, Long> getLastSuggestionTimes() {
    Map<String, Long> res = Maps.newHashMap();
    for (Map.Entry<String, ?> e : store.getAll().entrySet()) {
      String key = e.getKey();
      Object value = e.getValue();
      // Scans every stored entry, so the instanceof check drops any value under this prefix that
      // is not a long.
      if (e.getKey().startsWith(LAST_SUGGESTER_TIME_KEY_PREFIX) && e.getValue() instanceof Long) {
        res.put(key.substring(LAST_SUGGESTER_TIME_KEY_PREFIX.length()),
            (Long) value);
      }
    }
    return res;
  }

  public ContentValues getSuggesterState(Suggester suggester) {
    // The key is suggester.getName(), so each suggester class gets one state entry; when none is
    // stored, an empty ContentValues is returned so callers can still put into it.
    String serializedState = store.getString(suggester.getName(), null);
    return serializedState == null ? new ContentValues() : deserializeState(serializedState);
  }

  /**
   * Get the stored suggestions.
   */
  @Nonnull
  public List<DisplayedSuggestion> getSuggestions(LocationStore locationStore) {
    List<DisplayedSuggestion> suggestions = Lists.newArrayList();
    // With no stored count the loop never runs and an empty list is returned; otherwise entries
    // "suggestion_0" through "suggestion_(count-1)" are read in order.
    int count = store.getInt("suggestions_count", 0);
    for (int i = 0; i < count; i++) {
      String serializedState = store.getString("suggestion_" + i, null);
      ContentValues cv = deserializeState(serializedState);
      DisplayedSuggestion suggestion = new DisplayedSuggestion(cv, locationStore);
      suggestions.add(suggestion);
    }

    return suggestions;
  }

  /**
   * To make this backwards compatible
   */
  public long getUnseen() {
    long res;
    try {
      // A counter stored as an int makes getLong throw ClassCastException, and the int is then
      // read instead; the next setUnseen stores it as a long.
      res = store.getLong(UNSEEN_COUNTER_KEY, 0);
    } catch (ClassCastException e) {
      res = store.getInt(UNSEEN_COUNTER_KEY, 0);
    }
    return res;
  }

  public void increaseUnseen(long delta) {
    setUnseen(getUnseen() + delta);
  }

  private void setUnseen(long unseenCounts) {
    store.edit().putLong(UNSEEN_COUNTER_KEY, unseenCounts).commit();
  }

  public long lastSuggesterTime(Suggester suggester) {
    Long mapping = getLastSuggestionTimes().get(suggester.getName());
    return mapping == null ? 0 : mapping;
  }

  public long lastSuggestionTime() {
    Map<String, Long> lastSuggestionTimes = getLastSuggestionTimes();
    // The newest timestamp across all suggesters, or 0 when none has ever been recorded.
    return lastSuggestionTimes.isEmpty() ? 0 : Collections.max(lastSuggestionTimes.values());
  }

  public void resetUnseen() {
    setUnseen(0);
  }

  public void setSuggesterState(Suggester suggester, ContentValues state) {
    String serializedState = serializeState(state);
    store.edit().putString(suggester.getName(), serializedState).commit();
  }

  public void setSuggestions(List<DisplayedSuggestion> suggestions) {
    SharedPreferences.Editor edit = store.edit();
    // Only the count and the first size entries are rewritten; e.g. after 5 stored entries,
    // writing 3 leaves suggestion_3 and suggestion_4 in the file, but reads stop at the new count
    // of 3.
    edit.putInt("suggestions_count", suggestions.size());
    int i = 0;
    for (DisplayedSuggestion s : suggestions) {
      String serializedState = serializeState(s.asContentValues());
      edit.putString("suggestion_" + i, serializedState);
      i++;
    }
    edit.commit();
  }
  
  public void updateLastSuggestionTimeForSuggester(Suggester suggester) {
    final String timeKey = LAST_SUGGESTER_TIME_KEY_PREFIX + suggester.getName();
    final long time = new Date().getTime();
    // The timestamp and the last suggester name go into one commit, which keeps
    // getLastSuggesterTime pointing at a matching pair.
    store.edit().putLong(timeKey, time).putString(LAST_SUGGESTER_KEY, suggester.getName()).commit();
  }

  protected static ContentValues deserializeState(String serializedState) {
    byte[] data = Base64.decode(serializedState, Base64.DEFAULT);
    Parcel parcel = Parcel.obtain();
    try {
      parcel.unmarshall(data, 0, data.length);
      // unmarshall leaves the read position at the end of the data, so it must be reset to 0
      // before readValue.
      parcel.setDataPosition(0);
      return (ContentValues) parcel.readValue(ContentValues.class.getClassLoader());
    } finally {
      parcel.recycle();
    }
  }

  protected static String serializeState(Parcelable state) {
    Parcel parcel = Parcel.obtain();
    try {
      // writeValue records a type tag with the value, which lets readValue in deserializeState
      // rebuild the ContentValues.
      parcel.writeValue(state);
      return Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
    } finally {
      parcel.recycle();
    }
  }
}
