/*
 * Stores city walks for each location in a local SQLite table and builds personalized walks from
 * places. The sync layer drives it through the FetchAdapter methods. updateFromJson parses server
 * walks, then deletes and rewrites the location's rows in one transaction. cityWalkSearch picks a
 * set of top places with a depth-first branch and bound search. calculateTour then orders any
 * place list with a nearest-neighbour tour improved by 2-opt. Both steps share the distance matrix
 * built from Place.getDistanceTo. Database access goes through the single CityWalkDatabase helper
 * owned by the lazily created singleton.
 */
package com.valvovio.droidguide.world.citywalks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.util.SQLitePersistentOpenHelper;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.layer.LayersFetchedEvent;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.search.TagManager;
import com.valvovio.droidguide.world.sync.FetchAdapter;
import com.valvovio.mapper.CursorMapper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityWalkService implements FetchAdapter {
  /**
   * Tours are only computed for at least this many places; smaller lists are left unordered or
   * rejected.
   */
  public static final int MINIMUM_COUNT = 3;

  private static CityWalkService singleton;
  private static final CursorMapper<CityWalk> cityWalkMapper = CursorMapper.create(CityWalk.class);

  /**
   * Orders (index, distance) pairs by ascending distance so each row of sortDistances lists the
   * nearest places first.
   */
  public static final Comparator<Pair<Integer, Float>> COMPARATOR = new Comparator<Pair<Integer, Float>>() {
    @Override
    public int compare(Pair<Integer, Float> lhs, Pair<Integer, Float> rhs) {
      return lhs.second.compareTo(rhs.second);
    }
  };

  private CityWalkDatabase db = new CityWalkDatabase();

  private CityWalkService() {
  }

  /**
   * Builds a full n-by-n matrix, computing each ordered pair separately; cell [i][j] holds the
   * distance from place i to place j, and the matrix indices match the list order.
   */
  private static float[][] calculateDistancesMatrix(List<Place> pois) {
    float[][] distances = new float[pois.size()][pois.size()];
    for (int i = 0; i < pois.size(); i++) {
      for (int j = 0; j < pois.size(); j++) {
        if (i == j) distances[i][j] = 0;
        distances[i][j] = pois.get(i).getDistanceTo(pois.get(j));
      }
    }
    return distances;
  }

  /**
   * Orders the given places into a walk in place. It starts from place 0, builds a greedy tour,
   * then shortens it with 2-opt, and maps the index order back to places. For null or fewer than
   * three places the walk's entries are left untouched.
   */
  public static CityWalk calculateTour(CityWalk cityWalk, List<Place> pois) {
    if (pois != null && pois.size() >= MINIMUM_COUNT) {
      float[][] distances = calculateDistancesMatrix(pois);
      List<Integer> tour = greedyTour(distances);
      twoOpt(tour, distances);
      List<Place> sortedPois = Lists.newArrayList();
      for (Integer idx : tour) {
        sortedPois.add(pois.get(idx));
      }
      cityWalk.setEntries(sortedPois);
    }
    return cityWalk;
  }

  /**
   * Only bookmarks that are pois count, and those whose place cannot be resolved are logged and
   * skipped. With fewer than three places it shows a toast and returns null, so callers must
   * handle null. Toast needs a thread with a Looper.
   */
  public static CityWalk calculateTour(List<Bookmark> bookmarks, TagManager tagManager) {
    CityWalk cityWalk = null;
    List<Place> pois = Lists.newArrayList();

    for (Bookmark bookmark : bookmarks) {
      if (bookmark.isPoi()) {
        Place poi = bookmark.getPlace(tagManager);
        if (poi == null) {
          Log.w("Valvovio", "Poi missing for bookmark: " + bookmark.getId());
        } else {
          pois.add(poi);
        }
      }
    }

    if (pois.size() < MINIMUM_COUNT) {
      Toast.makeText(App.get(), R.string.not_enough_points_for_a_city_walk, Toast.LENGTH_SHORT).show();
    } else {
      cityWalk = new CityWalk(tagManager.getLocation());
      calculateTour(cityWalk, pois);
    }
    return cityWalk;
  }

  /**
   * Search for a good walk using Valvovio score and the requested length.
   *
   * Solves the orienteering problem with a branch and bound search over the top pois. A selection is
   * accepted when twice the length of its minimum spanning tree fits within maxTime; score estimates
   * allow selections up to walkExpansion times longer.
   */
  public static CityWalk cityWalkSearch(TagManager tagManager, int maxTime, Location start) {
    // Without an explicit start, the search is centred on the device location or, failing that,
    // the city centre.
    Location anchor;
    if (start == null) {
      anchor = LocationRequester.get().getLocationOrCityCenter(tagManager.getLocation());
    } else {
      anchor = start;
    }
    // Search using top 70 pois by score to make search more focused.
    final List<Place> topPois = tagManager.getTopPoisAroundCoord(anchor, 70);

    // Prepare.
    List<Item> items = Lists.newArrayListWithCapacity(topPois.size());
    for (int i = 0; i < topPois.size(); i++) {
      Place poi = topPois.get(i);
      // An item's length is the place's distance from the anchor, truncated to int. Its config
      // array is only used as the root's selection state, where slot i means topPois i is taken.
      items.add(new Item(i, (int) poi.getDistanceTo(anchor), poi.getScore(), new boolean[topPois.size()]));
    }
    // The search relies on item i deciding topPois i, so config slots, item indices and poiIdx all
    // line up.
    for (int i = 0; i < topPois.size(); i++) {
      items.get(i).index = i;
    }

    final float[][] matrix = calculateDistancesMatrix(topPois);

    // Do search
    int walkExpansion = 4;
    // The loop condition is checked with the value before decrementing, so at most 2001 nodes are
    // popped: 2000 down to 0 all pass.
    int remainingIterations = 2000;
    double bestValue = 0;
    boolean bestConfig[] = new boolean[topPois.size()];

    int totalPruned = 0;

    // Used as a stack (push and pop at the head), so the search is depth-first.
    Deque<Item> stack = new ArrayDeque<Item>();
    // The root is the first item with no score and index 0, so the list of top pois must not be
    // empty.
    stack.add(items.get(0));
    while (!stack.isEmpty() && remainingIterations-- >= 0) {
      Item item = stack.pop();
      if (item.totalScore > bestValue) {
        // A node only becomes the best when it beats the best score and its selection passes the
        // length test. For example, with maxTime 5000, a selection whose spanning tree is 2400
        // passes (4800), but one of 2600 does not.
        int mstLength = MinumumSpanningTree.mst(matrix, verticesFromConfig(item.config));
        if (2 * mstLength <= maxTime) {
          bestValue = item.totalScore;
          bestConfig = item.config;
        }
      }
      // The estimates use the loose bound maxTime * walkExpansion, so branches are pruned only
      // when even that cannot beat the best score.
      // The node decides on the poi at item.index; both children move on to the next one.
      if (configEstimateValue(item, maxTime * walkExpansion, items, false) > bestValue
          && item.index < items.size()) {
        Item decidedItem = items.get(item.index);
        // The drop child is pushed before the take child, so the take branch is popped and
        // explored first.
        stack.push(item.dropNode(decidedItem.length, decidedItem.score));
      } else {
        // Nodes whose index has reached the item count are leaves, so they are counted here as
        // pruned too.
        totalPruned++;
      }
      if (configEstimateValue(item, maxTime * walkExpansion, items, true) > bestValue
          && item.index < items.size()) {
        Item decidedItem = items.get(item.index);
        stack.push(item.takeNode(decidedItem.length, decidedItem.score));
      } else {
        totalPruned++;
      }
    }

    System.out.println("totalPruned = " + totalPruned);
    System.out.println("Arrays.toString(bestConfig) = " + Arrays.toString(bestConfig));

    List<Place> bestPois = Lists.newArrayList();
    for (int i = 0; i < bestConfig.length; i++) {
      if (bestConfig[i]) {
        // poiIdx equals i here, so this maps each taken config slot straight back to its place.
        bestPois.add(topPois.get(items.get(i).poiIdx));
      }
    }

    // Order pois.
    CityWalk cityWalk = new CityWalk(tagManager.getLocation());
    calculateTour(cityWalk, bestPois);
    if (start != null) {
      // An explicit start replaces the walk's start after ordering; the place order itself is
      // computed only between places.
      cityWalk.setStart(start);
    }

    return cityWalk;
  }

  /**
   * A search node. length and score describe the place last decided, totalScore and totalLength
   * sum the taken places, and index is the next place to decide. Nodes are never changed once
   * pushed.
   */
  private static class Item implements Comparable<Item> {
    public int length;
    public double score;

    public double ratio;
    public boolean[] config;
    public int poiIdx;

    public double totalScore;
    public int totalLength;
    public int index;

    public Item(int poiIdx, int length, double score, boolean[] config) {
      this.length = length;
      this.score = score;
      // Double division, so a zero length gives an infinite or NaN ratio rather than an exception.
      this.ratio = score / length;
      this.config = config;
      this.poiIdx = poiIdx;
    }

    public Item(int poiIdx,
                int index,
                int length,
                double score,
                boolean[] config,
                double totalScore,
                int totalLength) {
      this(poiIdx, length, score, config);
      this.totalScore = totalScore;
      this.totalLength = totalLength;
      this.index = index;
    }

    @Override
    public int compareTo(@Nonnull Item another) {
      // Negated so that sorting puts the highest score per unit of length first.
      return -Double.compare(ratio, another.ratio);
    }

    /**
     * Marks the poi at index as taken and adds its score and length; the child decides on
     * index + 1. Clones config so sibling branches on the stack never share the array.
     */
    public Item takeNode(int nodeLength, double nodeScore) {
      boolean[] newConfig = config.clone();
      newConfig[index] = true;
      return new Item(poiIdx, index + 1, nodeLength, nodeScore, newConfig, totalScore + nodeScore, totalLength + nodeLength);
    }

    /**
     * Same as takeNode but the slot at index stays false and the totals carry over unchanged.
     */
    public Item dropNode(int nodeLength, double nodeScore) {
      boolean[] newConfig = config.clone();
      return new Item(poiIdx, index + 1, nodeLength, nodeScore, newConfig, totalScore, totalLength);
    }
  }

  /**
   * Optimistic score for a node's subtree. Starting from its totals, it walks the undecided places
   * in list order and adds each one whose anchor distance still fits the budget. With take false
   * the current place is skipped. For example, totals 10 and 3000 with budget 20000 and later
   * lengths 8000, 10000 and 5000 (scores 2, 3 and 4) add the first and third, giving 16.
   */
  private static double configEstimateValue(Item currentItem, int maxTime, List<Item> items, boolean take) {
    double estimatedScore = currentItem.totalScore;
    int totalLength = currentItem.totalLength;
    for (int i = currentItem.index; i < items.size()
        && totalLength <= maxTime; i++) {
      Item item = items.get(i);
      if (i == currentItem.index && !take) {
        // if we don't take this node, we don't add it to an estimate of good ones.
      } else {
        if (totalLength + item.length <= maxTime) {
          estimatedScore += item.score;
          totalLength += item.length;
        }
      }
    }
    return estimatedScore;
  }

  /**
   * Synchronized so concurrent first calls cannot create two instances, and with them two database
   * helpers.
   */
  public static synchronized CityWalkService get() {
    if (singleton == null) {
      singleton = new CityWalkService();
    }
    return singleton;
  }

  /**
   * Greedy tour. Construct tour of nearest neighbours.
   */
  private static List<Integer> greedyTour(float[][] distances) {
    List<List<Pair<Integer, Float>>> sortedDistances = sortDistances(distances);

    List<Integer> order = Lists.newArrayList();
    Set<Integer> visited = Sets.newHashSet();

    // The tour always starts at index 0.
    int curr = 0;
    order.add(curr);
    visited.add(curr);

    while (order.size() < distances.length) {
      // Rows are sorted by distance, and the place itself comes first at distance 0 but is already
      // visited. The first unvisited neighbour is therefore the nearest one. Each pass adds one
      // place, so the loop ends after n - 1 passes.
      List<Pair<Integer, Float>> neighbours = sortedDistances.get(curr);
      for (Pair<Integer, Float> neighbour : neighbours) {
        if (!visited.contains(neighbour.first)) {
          curr = neighbour.first;
          order.add(curr);
          visited.add(curr);
          break;
        }
      }
    }
    return order;
  }

  /**
   * A JSONException from any element aborts the whole parse, so updateFromJson never touches the
   * database with partial input.
   */
  private List<CityWalk> parseCityWalks(JSONArray cityWalkJsons) throws JSONException {
    int cityWalkCount = cityWalkJsons.length();

    List<CityWalk> cityWalks = Lists.newArrayList();
    for (int i = 0; i < cityWalkCount; i++) {
      JSONObject cityWalkJson = cityWalkJsons.getJSONObject(i);
      CityWalk cityWalk = new CityWalk(cityWalkJson);
      cityWalks.add(cityWalk);
    }
    return cityWalks;
  }

  /**
   * Clears a location's walks before a fetch rewrites them, keeping walks the user bookmarked and,
   * when signed in, walks the user wrote. Ids are escaped with sqlEscapeString because they are
   * joined into the SQL text.
   */
  private void removeCityWalksExceptBookmarkedAndOwn(LocationSnippet l) {
    SQLiteDatabase writeable = db.getWritableDatabase();
    List<String> bookmarkedWalksIds = UserDatabase.get().getCityWalkFavorites(l);
    List<String> preparedIds = Lists.newArrayList();
    for (String str : bookmarkedWalksIds) {
      preparedIds.add(DatabaseUtils.sqlEscapeString(str));
    }
    String currentUserId = Authenticator.get().getUserId();

    String query = "DELETE FROM citywalk WHERE location_id = ? AND _id NOT IN ("
        + Joiner.on(", ").join(preparedIds) + ")";
    if (!Strings.isNullOrEmpty(currentUserId)) {
      query += " AND walk_author_userid != " + DatabaseUtils.sqlEscapeString(currentUserId);
    }
    writeable.execSQL(query, new Object[] {l.getId()});
  }

  /**
   * For each row, builds the (column, distance) pairs and sorts them ascending, so row i lists
   * every place from nearest to farthest from place i.
   */
  private static List<List<Pair<Integer, Float>>> sortDistances(float[][] distances) {
    List<List<Pair<Integer, Float>>> result = Lists.newArrayListWithCapacity(distances.length);
    for (float[] distance : distances) {
      List<Pair<Integer, Float>> localResult = Lists.newArrayList();
      for (int j = 0; j < distances.length; j++) {
        localResult.add(Pair.create(j, distance[j]));
      }
      Collections.sort(localResult, COMPARATOR);
      result.add(localResult);
    }
    return result;
  }

  /**
   * Reverses the inclusive slice between the two positions, after ordering them, by swapping ends
   * toward the middle. For example, [a,b,c,d,e] with 1 and 3 becomes [a,d,c,b,e]. An out-of-range
   * position leaves the list unchanged.
   */
  private static void swapEdges(List<Integer> order, int start, int end) {
    if (start >= order.size() || end >= order.size()) return;
    if (start > end) {
      int tmp = end;
      end = start;
      start = tmp;
    }
    while (start < end) {
      Integer idx = order.get(start);
      order.set(start, order.get(end));
      order.set(end, idx);
      start++;
      end--;
    }
  }

  /**
   * 2-opt local search. Remove two edges and reverse a part of a tour while that shortens it.
   */
  private static void twoOpt(List<Integer> order, float[][] distances) {
    if (order.size() < 4) return;
    boolean found = true;
    while (found) {
      found = false;
      // k trails i by one, and at -1 wraps to the last position, so edge t1-t2 is the edge
      // entering position i, including the closing edge of the loop.
      for (int i = 0, k = -1; i < order.size() - 2; i++, k++) {
        for (int j = i + 1, jn = i + 2;
            jn < order.size();
            j++, jn++) {

          int t1 = order.get(k > -1 ? k : (order.size() - 1));
          int t2 = order.get(i);
          int t3 = order.get(j);
          int t4 = order.get(jn);

          float d1 = distances[t1][t2] + distances[t3][t4];
          float d2 = distances[t1][t3] + distances[t2][t4];

          // When replacing edges t1-t2 and t3-t4 with t1-t3 and t2-t4 is shorter, reversing
          // positions i to j makes that exchange. The outer loop repeats full passes until a pass
          // finds no gain.
          if (d2 < d1) {
            System.out.println("2-opt improvement from: " + d1 + " to: " + d2);
            found = true;
            swapEdges(order, i, j);
          }

        }
      }
    }
  }

  /**
   * Turns a selection array into the set of taken indices, which is the vertex set the spanning
   * tree test works on.
   */
  public static Set<Integer> verticesFromConfig(boolean[] config) {
    Set<Integer> result = Sets.newHashSetWithExpectedSize(config.length);
    for (int i = 0; i < config.length; i++) {
      if (config[i]) result.add(i);
    }
    return result;
  }

  @Override public Map<String, String> composeQueryDict(LocationSnippet l) {
    Map<String, String> query = Maps.newHashMap();
    query.put("loc_id", l.getId());
    return query;
  }

  public int countCityWalks(String locationId) {
    String query = "SELECT COUNT(*) FROM citywalk WHERE location_id = ? AND not is_deleted";
    Cursor c = db.getReadableDatabase().rawQuery(query, new String[] { locationId });
    return LocationStore.getInt(c);
  }

  public CityWalk getCityWalk(String cityWalkId) {
    Cursor c = db.getReadableDatabase().query(CityWalkDatabase.CITYWALK_TABLE, null, "_id = ?",
      new String[] { cityWalkId }, null, null, null);
    // Returns whatever mapSingle gives for a missing id; CityWalkSyncAdapter treats that as null.
    return cityWalkMapper.mapSingle(c);
  }

  public List<CityWalk> getCityWalks(LocationSnippet locationSnippet, LocationStore locationStore) {
    Cursor c = db
        .getReadableDatabase()
        .query(CityWalkDatabase.CITYWALK_TABLE, null, "location_id = ? AND not is_deleted",
          new String[] { locationSnippet.getId() }, null, null, null);
    // Deleted walks are filtered out by the query, and each walk's entries are then loaded
    // eagerly.
    List<CityWalk> res = cityWalkMapper.map(c);
    for (CityWalk cityWalk : res) {
      try {
        // Load the entries up front; walks that fail to load are only logged.
        cityWalk.getEntries(locationStore);
      } catch (JSONException e) {
        Log.d("Valvovio",
          "Failed to deserialize city walk entries: " + cityWalk.getId() + " " + cityWalk.getEntriesJson(), e);
      }
    }
    return res;
  }

  @Override public String getKey() {
    return "citywalk";
  }

  public Collection<CityWalk> getUnsynced() {
    Cursor c = db.getReadableDatabase().query(CityWalkDatabase.CITYWALK_TABLE, null, "needs_sync = 1", null, null, null,
      null);
    return cityWalkMapper.map(c);
  }

  public boolean hasCityWalks(LocationSnippet locationSnippet) {
    Cursor c = db
      .getReadableDatabase()
      .query(CityWalkDatabase.CITYWALK_TABLE, null, "location_id = ? AND not is_deleted",
        new String[] { locationSnippet.getId() }, null, null, null, "1");
    // The limit "1" stops at the first match, since only existence is needed.
    return CursorMapper.hasResults(c);
  }

  @Override public void onFetchCompleted(LocationSnippet l) {
  }

  public void saveCityWalk(CityWalk cityWalk, boolean needsSync) {
    SQLiteDatabase writeable = db.getWritableDatabase();

    ContentValues cv = new ContentValues();
    cv.put("_id", cityWalk.getId());
    cv.put("title", cityWalk.getTitle());
    cv.put("picture_url", cityWalk.getPictureUrl());
    cv.put("location_id", cityWalk.getParentId());

    cv.put("distance", cityWalk.getDistance());
    cv.put("duration", cityWalk.getDuration());
    cv.put("is_deleted", cityWalk.isDeleted());
    cv.put("from_bookmarks", cityWalk.isCreatedFromBookmarks());
    cv.put("public", cityWalk.isPublic());
    cv.put("needs_sync", needsSync ? 1 : 0);
    cv.put("created_at", UserDatabase.formatDate(cityWalk.getCreatedAt()));
    cv.put("updated_at", UserDatabase.formatDate(cityWalk.getUpdatedAt()));
    cv.put("original_walk_id", cityWalk.getOriginalWalkId());
    cv.put("walk_author_userid", cityWalk.getAuthorUserId());
    cv.put("walk_author_username", cityWalk.getAuthorUsername());
    cv.put("entries_json", cityWalk.getEntriesJson());

    // CONFLICT_REPLACE overwrites the whole row with the same _id, so every column must be filled
    // from the walk being saved.
    writeable.insertWithOnConflict(CityWalkDatabase.CITYWALK_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  @Override public void updateFromJson(JSONArray jsonArr, LocationSnippet l) throws JSONException {
    List<CityWalk> cityWalks = parseCityWalks(jsonArr);
    SQLiteDatabase writeable = db.getWritableDatabase();
    // The delete and all inserts share one transaction. If any save throws, endTransaction runs
    // without success and rolls back the delete too.
    writeable.beginTransaction();
    try {
      removeCityWalksExceptBookmarkedAndOwn(l);
      for (CityWalk cityWalk : cityWalks) {
        saveCityWalk(cityWalk, false);
      }
      writeable.setTransactionSuccessful();
    } finally {
      writeable.endTransaction();
    }
    // The event is posted only after the transaction has ended.
    TheBus.postOnMainThread(new LayersFetchedEvent(l));
  }

  private class CityWalkDatabase extends SQLitePersistentOpenHelper {
    private static final String DATABASE_NAME = "citywalk.db";
    private static final int CURRENT_VERSION = 1;
    protected static final String CITYWALK_TABLE = "citywalk";

    public CityWalkDatabase() {
      super(DATABASE_NAME, CURRENT_VERSION);
    }

    /**
     * Applies each schema step between the old and new version in order; step 1 creates the table
     * and its location and sync indexes.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
      for (int v = fromVersion + 1; v <= toVersion; v++) {
        if (v == 1) {
          db.execSQL("CREATE TABLE IF NOT EXISTS "
            + CITYWALK_TABLE
            + " (_id TEXT PRIMARY KEY, "
            + "location_id TEXT, "
            + "title TEXT, "
            + "picture_url TEXT, "
            + "distance REAL, "
            + "duration INTEGER, "
            + "is_deleted BOOL, "
            + "from_bookmarks BOOL,"
            + "public BOOL,"
            + "needs_sync BOOL, "
            + "created_at DATETIME, "
            + "updated_at DATETIME, "
            + "original_walk_id TEXT, "
            + "walk_author_userid TEXT, "
            + "walk_author_username TEXT, "
            + "entries_json TEXT)");
          db.execSQL("CREATE INDEX " + CITYWALK_TABLE + "_location_id_idx ON " + CITYWALK_TABLE + "(location_id)");
          db.execSQL("CREATE INDEX " + CITYWALK_TABLE + "_needs_sync_idx ON " + CITYWALK_TABLE + "(needs_sync)");
        }
      }
    }
  }
}
