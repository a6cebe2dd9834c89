/*
 * Keeps map layers, fetched from a web endpoint as JSON arrays, in a local SQLite database of
 * three tables: one row per layer, one row per layer geocell, and one row per layer element.
 * Incoming JSON goes through parseLayers and then saveLayers, which replaces each layer row and
 * rewrites its geocell and element rows. Three entry points fill the store: onFetchCompleted loads
 * the signed-in user's own layers, updateFromJson replaces a location's layers except bookmarked
 * ones, and fetchBookmarkedLayersInBackground refreshes stale bookmarked layers. Writers post a
 * LayersFetchedEvent once rows are stored. Readers hide premium rows unless the account is pro and
 * not new-pro.
 */
package com.valvovio.droidguide.world.layer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.SQLitePersistentOpenHelper;
import com.valvovio.droidguide.world.TheBus;
import com.valvovio.droidguide.world.UserDatabase;
import com.valvovio.droidguide.world.account.AccountOptionsData;
import com.valvovio.droidguide.world.authentication.Authenticator;
import com.valvovio.droidguide.world.bookmark.Bookmark;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.sync.FetchAdapter;
import com.valvovio.mapper.CursorMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerService implements FetchAdapter {
  /**
   * Endpoint names fetch_layers and layers_for_user are appended directly to this base.
   */
  private static final String LAYER_BASE_URL = "https://direct.guide-app.example/layer/";

  /**
   * Turns rows of the layer table into Layer objects for getLayer and getLayers.
   */
  private static final CursorMapper<Layer> layerMapper =
      CursorMapper.create(Layer.class);

  private static LayerService singleton;

  /**
   * Synchronized so that first calls from background tasks and the main thread cannot create two
   * instances sharing one database file.
   */
  public static synchronized LayerService get() {
    if (singleton == null) {
      singleton = new LayerService();
    }
    return singleton;
  }

  private final LayerDatabase db;

  private LayerService() {
    db = new LayerDatabase();
  }

  /**
   * Runs on a background thread from onFetchCompleted. A network or parse failure is logged and
   * dropped. A null or empty result writes nothing and posts no event. All rows are saved in one
   * transaction, so an exception inside saveLayers rolls back every row written so far.
   */
  private void fetchAndSaveOwnLayers(final LocationSnippet location) {
    List<Layer> layers;
    try {
      layers = fetchOwnLayers(location);
    } catch (IOException e) {
      Log.e("GuideApp", "Failed to fetch own layers", e);
      return;
    } catch (JSONException e) {
      Log.e("GuideApp", "Failed to parse own layers json", e);
      return;
    }
    if (layers == null || layers.isEmpty()) {
      return;
    }
    SQLiteDatabase writableDatabase = db.getWritableDatabase();
    writableDatabase.beginTransaction();
    try {
      saveLayers(layers);
      writableDatabase.setTransactionSuccessful();
    } finally {
      writableDatabase.endTransaction();
    }
    // Posted only after the commit, so listeners that re-query see the new rows.
    TheBus.postOnMainThread(new LayersFetchedEvent(location));
  }

  /**
   * The tokens go out as one comma-joined, URL-encoded parameter, so ["a","b"] becomes
   * tokens=a%2Cb. An empty list skips the network and returns an empty list.
   */
  private List<Layer> fetchLayers(List<String> tokens)
      throws IOException, JSONException {
    if (tokens.isEmpty()) {
      return Lists.newArrayList();
    }
    Log.i("GuideApp", "Fetching layers: " + tokens);

    String content = Network.download(LAYER_BASE_URL + "fetch_layers" + "?tokens=" + Network.urlEncode(Joiner.on(",").join(tokens)));
    return parseLayers(new JSONArray(content));
  }

  @Nullable
  private List<Layer> fetchOwnLayers(LocationSnippet location) throws IOException, JSONException {
    if (!Authenticator.get().isAuthenticated()) {
      return null;
    }
    // Casting null to String selects the makeAuthenticatedRequest overload whose second parameter
    // is a String.
    String content = Network.getResponseAndClose(Network.makeAuthenticatedRequest(LAYER_BASE_URL + "layers_for_user?location=" +
        Network.urlEncode(location.getId()), (String) null));
    // An empty body is treated as no data, because new JSONArray("") would throw.
    if (Strings.isNullOrEmpty(content)) {
      return null;
    }
    return parseLayers(new JSONArray(content));
  }

  /**
   * Returns the ids of layers whose updated_at is more than one day old. saveLayers sets that
   * column to the current time on every save. Rows whose updated_at is NULL do not match.
   */
  private List<String> getOldOrMissingTokens() {
    // Both sides are datetime() text of the same fixed-width form, so comparing them as strings
    // orders them by time.
    SQLiteDatabase db = this.db.getReadableDatabase();
    Cursor cursor = db.query(
        LayerDatabase.LAYER_TABLE,
        new String[] { "_id" },
        "updated_at < datetime('now', '-1 day')",
        null, null, null, null);
    return LocationStore.getStrings(cursor);
  }

  /**
   * The filter is raw SQL appended after the bound location clause, so it must begin with " AND".
   * Callers pass only escaped constants. LIMIT 1 is enough because only existence matters.
   */
  private boolean hasLayers(LocationSnippet location, String filter) {
    SQLiteDatabase db = this.db.getReadableDatabase();
    Cursor c = db.rawQuery("SELECT _id FROM " + LayerDatabase.LAYER_TABLE + " WHERE location_id = ?" +
        filter + " LIMIT 1", new String[] { location.getId() });
    return CursorMapper.hasResults(c);
  }

  /**
   * If one element fails to parse, its JSON is logged and the exception is rethrown, so the whole
   * batch is rejected before anything is saved.
   */
  private List<Layer> parseLayers(JSONArray array)
      throws JSONException {
    int size = array.length();
    List<Layer> layers = Lists.newArrayList();
    for (int i = 0; i < size; i++) {
      JSONObject json = array.getJSONObject(i);
      try {
        layers.add(new Layer(json));
      } catch (JSONException e) {
        Log.e("GuideApp", "Failed parsing mini-guide: " + json);
        throw e;
      }
    }
    return layers;
  }

  /**
   * Deletes the location's rows from all three tables, keeping those whose token is among the
   * user's favorites for that location. The tokens are turned into quoted literals with
   * sqlEscapeString, because an IN list cannot be bound as a single parameter. With no favorites
   * the list is empty, and every row of the location is deleted.
   */
  private void removeLayersExceptBookmarked(LocationSnippet location) {
    SQLiteDatabase db = this.db.getWritableDatabase();
    List<String> favoriteLayerTokens = UserDatabase.get().getLayerFavorites(location);
    List<String> escapedTokens = Lists.newArrayList();
    for (String token: favoriteLayerTokens) {
      escapedTokens.add(DatabaseUtils.sqlEscapeString(token));
    }
    db.execSQL(
        "DELETE FROM " + LayerDatabase.LAYER_TABLE +
            " WHERE location_id = ? AND _id NOT IN (" + Joiner.on(", ").join(escapedTokens) + ")",
        new Object[] { location.getId() });
    db.execSQL(
        "DELETE FROM " + LayerDatabase.LAYER_GEOCELL_TABLE +
            " WHERE location_id = ? AND layer_id NOT IN (" + Joiner.on(", ").join(escapedTokens) + ")",
        new Object[] { location.getId() });
    db.execSQL(
        "DELETE FROM " + LayerDatabase.LAYER_FEATURE_TABLE +
            " WHERE location_id = ? AND layer_id NOT IN (" + Joiner.on(", ").join(escapedTokens) + ")",
        new Object[] { location.getId() });
  }

  /**
   * Opens no transaction of its own; fetchAndSaveOwnLayers and updateFromJson wrap it in one. Each
   * layer's geocell and element rows are deleted and re-inserted, so entries dropped upstream do
   * not linger.
   */
  private void saveLayers(List<Layer> layers) {
    if (layers.isEmpty()) {
      return;
    }
    SQLiteDatabase db = this.db.getWritableDatabase();
    for (Layer layer : layers) {
      ContentValues values = new ContentValues();
      String token = layer.getToken();
      values.put("_id", token);
      values.put("location_id", layer.getParentId());
      values.put("description", layer.getDescription());
      values.put("name", layer.getName());
      values.put("picture_url", layer.getPictureUrl());
      values.put("thumbnail_url", layer.getThumbnailUrl());
      values.put("user_id", layer.getUserId());
      values.put("user_name", layer.getUserName());
      values.put("user_image", layer.getUserImageUrl());
      values.put("suggestion_json", layer.getElementsJson());
      values.put("premium", layer.isPremium());
      values.put("promoted", layer.isPromoted());
      values.put("score", layer.getScore());
      values.put("details", layer.getDetails());
      values.put("booking_url", layer.getBookingUrl());
      values.put("type", layer.getType());
      values.put("metadata_json", layer.getMetadataJson());
      values.put("bookables_json", layer.getBookablesJson());
      // REPLACE deletes the old row with this _id and inserts a new one. Columns not in values,
      // such as updated_at, therefore come back NULL, which is why the UPDATE below must follow.
      db.replace(LayerDatabase.LAYER_TABLE, null, values);
      db.execSQL("UPDATE " + LayerDatabase.LAYER_TABLE + " SET updated_at = datetime('now') WHERE _id = ?",
          new Object[] { token });

      db.delete(LayerDatabase.LAYER_GEOCELL_TABLE, "layer_id = ?", new String[] { token });
      for (long geoCell : layer.getGeoCells()) {
        values = new ContentValues();
        values.put("layer_id", token);
        values.put("geocell_50000", geoCell);
        values.put("location_id", layer.getParentId());
        db.insert(LayerDatabase.LAYER_GEOCELL_TABLE, null, values);
      }

      db.delete(LayerDatabase.LAYER_FEATURE_TABLE, "layer_id = ?", new String[] { token });
      // Numbers elements from 0 in their list order. Together with layer_id this forms the feature
      // table's primary key.
      int ordinal = 0;
      for (Element element : layer.getElements()) {
        values = new ContentValues();
        values.put("layer_id", token);
        values.put("location_id", layer.getParentId());
        values.put("feature_id", element.getFeatureId());
        values.put("_id", element.getId());
        values.put("text", element.getText());
        values.put("ordinal", ordinal++);
        // premium and score are copied from the layer onto each element row, so getLayerItems can
        // filter and sort without a join.
        values.put("premium", layer.isPremium());
        values.put("score", layer.getScore());
        db.insert(LayerDatabase.LAYER_FEATURE_TABLE, null, values);
      }
    }
  }

  @Override
  public Map<String, String> composeQueryDict(LocationSnippet parent) {
    Map<String, String> queryDict = Maps.newHashMap();
    queryDict.put("loc_id", parent.getId());
    queryDict.put("add_premium", "1");
    queryDict.put("citywalks_as_layers", "1");
    queryDict.put("add_layer_tours", "1");
    queryDict.put("lang", "en");
    return queryDict;
  }

  /**
   * Does network I/O on the calling thread. A fetch or parse exception propagates before anything
   * is saved. Each saved layer is then added as a favorite bookmark.
   */
  public List<Layer> fetchAndSaveLayers(List<String> tokens) throws IOException, JSONException {
    List<Layer> layers = fetchLayers(tokens);
    saveLayers(layers);

    for (Layer layer : layers) {
      Bookmark bookmark = new Bookmark(layer);
      UserDatabase.get().addFavorite(bookmark);
    }
    return layers;
  }

  public void fetchBookmarkedLayersInBackground() {
    new AsyncTask<Void, Void, List<Layer>>() {
      @Override
      protected List<Layer> doInBackground(Void... voids) {
        List<String> favoriteLayerTokens = UserDatabase.get().getLayerFavorites();
        List<String> oldOrMissingTokens = getOldOrMissingTokens();
        // Keeps only bookmarked tokens whose stored row is over a day old. For example, favorites
        // [a,b,c] and stale [b,x] leave [b]. Favorites with no stored row are not in the stale
        // list, so they drop out here.
        favoriteLayerTokens.retainAll(oldOrMissingTokens);

        Log.i("GuideApp", "Fetching bookmarked layers: " + favoriteLayerTokens);
        try {
          // An empty intersection returns an empty list without a network call, and onPostExecute
          // then posts nothing.
          List<Layer> layers = fetchLayers(favoriteLayerTokens);
          saveLayers(layers);
          return layers;
        } catch (IOException e) {
          Log.e("GuideApp", "Failed to fetch the bookmarked layers: " +
              favoriteLayerTokens.toString(), e);
          return null;
        } catch (JSONException e) {
          Log.e("GuideApp", "Failed to parse the fetched bookmarked layers: " +
              favoriteLayerTokens.toString(), e);
          return null;
        }
      }

      @Override
      protected void onPostExecute(List<Layer> layers) {
        if (layers == null) {
          return;
        }
        Set<String> locationIds = Sets.newHashSet();
        for (Layer l : layers) {
          locationIds.add(l.getParentId());
        }
        for (String locationId : locationIds) {
          TheBus.get().post(new LayersFetchedEvent(locationId));
        }
      }
    }.execute();
  }

  @Override
  public String getKey() {
    return "layer";
  }

  @Nullable
  public Layer getLayer(String layerId) {
    SQLiteDatabase db = this.db.getReadableDatabase();
    Cursor cursor = db.query(LayerDatabase.LAYER_TABLE, null, "_id = ?",
        new String[] { layerId }, null, null, null);
    return layerMapper.mapSingle(cursor);
  }

  /**
   * For the Place given in place, fetches the texts and layer IDs of all layers for which this
   * location is an element and which have an appropriate premium state.
   *
   * @return A list of Pairs in which first is the layerId and second is the description text
   */
  public List<Pair<String, String>> getLayerItems(Place place, boolean premiumLayers) {
    // Clauses are appended to the feature match. For a non-pro or new-pro account,
    // premiumLayers=true yields "premium AND premium = 0", which matches no rows.
    String selection = "feature_id = ?";
    if (premiumLayers) {
      selection += " AND premium";
    }
    if (!AccountOptionsData.getInstance().isPro() || AccountOptionsData.getInstance().isNewPro()) {
      selection += " AND premium = 0";
    }
    SQLiteDatabase db = this.db.getReadableDatabase();
    Cursor cursor = db.query(LayerDatabase.LAYER_FEATURE_TABLE, new String[] { "layer_id", "text" },
        selection, new String[] { place.getId() }, null, null, "score DESC");
    List<Pair<String, String>> result = Lists.newArrayList();
    try {
      // On an empty cursor moveToFirst leaves isAfterLast true, so the result is an empty list.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        result.add(Pair.create(cursor.getString(0), cursor.getString(1)));
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  /**
   * Exactly one branch applies, and premiumLayers takes precedence over walks. For example,
   * premiumLayers=false, walks=true on a non-pro account gives "location_id = ? AND type =
   * 'citywalk' AND premium = 0".
   */
  public List<Layer> getLayers(LocationSnippet location, boolean premiumLayers, boolean walks) {
    String selection = "";
    if (premiumLayers) {
      selection += " AND premium";
    } else if (walks) {
      selection += " AND type = " + DatabaseUtils.sqlEscapeString("citywalk");
    } else {
      selection += " AND type != " + DatabaseUtils.sqlEscapeString("citywalk");
    }
    if (!AccountOptionsData.getInstance().isPro() || AccountOptionsData.getInstance().isNewPro()) {
      selection += " AND premium = 0";
    }
    SQLiteDatabase db = this.db.getReadableDatabase();
    Cursor cursor = db.query(LayerDatabase.LAYER_TABLE, null, "location_id = ?" + selection,
        new String[] { location.getId() }, null, null, null);
    return layerMapper.map(cursor);
  }

  public boolean hasCityWalks(LocationSnippet location) {
    return hasLayers(location, " AND type = " + DatabaseUtils.sqlEscapeString("citywalk"));
  }

  public boolean hasCommunityLayers(LocationSnippet location) {
    // Mirrors the default branch of getLayers: non-premium layers that are not city walks.
    return hasLayers(location, " AND NOT premium AND type != " +
        DatabaseUtils.sqlEscapeString("citywalk"));
  }

  public boolean hasPremiumLayers(LocationSnippet location) {
    return hasLayers(location, " AND premium");
  }

  @Override
  public void onFetchCompleted(final LocationSnippet location) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        fetchAndSaveOwnLayers(location);
        return null;
      }
    }.execute();
  }

  /**
   * Unlike removeLayersExceptBookmarked, this also deletes bookmarked layers. The three deletes
   * are not wrapped in a transaction.
   */
  public void removeLayers(LocationSnippet location) {
    SQLiteDatabase db = this.db.getWritableDatabase();
    db.execSQL("DELETE FROM " + LayerDatabase.LAYER_TABLE + " WHERE location_id = ?",
        new Object[] { location.getId() });
    db.execSQL("DELETE FROM " + LayerDatabase.LAYER_GEOCELL_TABLE + " WHERE location_id = ?",
        new Object[] { location.getId() });
    db.execSQL("DELETE FROM " + LayerDatabase.LAYER_FEATURE_TABLE + " WHERE location_id = ?",
        new Object[] { location.getId() });
  }

  /**
   * Parses a given JSON array of Layers and stores them, replacing the location's previously
   * stored layers except those bookmarked by the user.
   * @param array A JSON array that encodes a list of Layers
   * @param location The Location for which to store the given Layers
   */
  public void updateFromJson(JSONArray array, LocationSnippet location) throws
      JSONException {
    // Parsing happens before the transaction opens, so malformed JSON throws before anything is
    // deleted.
    List<Layer> layers = parseLayers(array);
    SQLiteDatabase db = this.db.getWritableDatabase();
    db.beginTransaction();
    try {
      // The delete and the save share one transaction, so an exception in saveLayers restores the
      // deleted rows. Bookmarked layers missing from the array are kept, and those present are
      // replaced.
      removeLayersExceptBookmarked(location);
      saveLayers(layers);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    TheBus.postOnMainThread(new LayersFetchedEvent(location));
  }

  /**
   * The schema is built only through the numbered steps in onUpgrade. A new column needs a higher
   * CURRENT_VERSION and a matching step.
   */
  private class LayerDatabase extends SQLitePersistentOpenHelper {
    private static final String DATABASE_NAME = "layers.db";
    private static final int CURRENT_VERSION = 7;

    protected static final String LAYER_TABLE = "layer";
    protected static final String LAYER_GEOCELL_TABLE = "layer_geoCell";
    protected static final String LAYER_FEATURE_TABLE = "layer_feature";


    public LayerDatabase() {
      super(DATABASE_NAME, CURRENT_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Applies every step after oldVersion in order. For example, moving from 4 to 7 runs steps
      // 5, 6 and 7.
      for (int version = oldVersion + 1; version <= newVersion; version++) {
        if (version == 1) {
          db.execSQL(
              "CREATE TABLE IF NOT EXISTS " + LAYER_TABLE + " (" +
                  "_id TEXT PRIMARY KEY, " +
                  "location_id TEXT, " +
                  "description TEXT, " +
                  "name TEXT, " +
                  "picture_url TEXT, " +
                  "thumbnail_url TEXT, " +
                  "user_id TEXT, " +
                  "user_name TEXT, " +
                  "user_image TEXT, " +
                  "created_by_user_name TEXT, " +
                  "suggestion_json TEXT" +
                  ")");
          // Serves the per-location queries and deletes in LayerService.
          db.execSQL("CREATE INDEX layer_location_id_idx ON " + LAYER_TABLE + "(location_id)");
          db.execSQL(
              "CREATE TABLE " + LAYER_GEOCELL_TABLE + " (" +
                  "layer_id TEXT, " +
                  "geocell_50000 INTEGER, " +
                  "location_id TEXT, " +
                  "PRIMARY KEY(layer_id, geocell_50000)" +
                  ")");
          db.execSQL("CREATE INDEX layer_geoCell_location_id_idx ON " + LAYER_GEOCELL_TABLE +
              "(location_id)");
          db.execSQL("CREATE INDEX layer_geoCell_location_id_geocell_idx ON " + LAYER_GEOCELL_TABLE +
              "(location_id, geocell_50000)");
        }
        if (version == 2) {
          // Rows that already existed keep a NULL updated_at until their next save, so
          // getOldOrMissingTokens does not match them.
          db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN updated_at DATETIME");
        }
        if (version == 3) {
          db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN premium BOOLEAN");
          db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN promoted BOOLEAN");
        }
        if (version == 4) {
          db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN score FLOAT");
        }
        if (version == 5) {
          db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN details TEXT");
          db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN booking_url TEXT");
          db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN metadata_json TEXT");
          db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN type TEXT");
        }
      if (version == 6) {
        db.execSQL("ALTER TABLE " + LAYER_TABLE + " ADD COLUMN bookables_json TEXT");
      }
        if (version == 7){
          // The primary key (layer_id, ordinal) matches the numbering in saveLayers. The
          // feature_id index serves lookups in getLayerItems.
          db.execSQL("CREATE TABLE " + LAYER_FEATURE_TABLE + " (" +
                  "layer_id TEXT, " +
                  "_id TEXT, " +
                  "location_id TEXT, " +
                  "feature_id TEXT, " +
                  "text TEXT, " +
                  "ordinal TEXT, " +
                  "premium BOOLEAN, " +
                  "score FLOAT, " +
                  "PRIMARY KEY (layer_id, ordinal)" +
              ")");
          db.execSQL("CREATE INDEX layer_feature_feature_id_idx ON " + LAYER_FEATURE_TABLE +
              "(feature_id)");
        }
      }
    }
  }
}
