/*
 * Implements FetchAdapter for location tips. It builds a query keyed by loc_id from a
 * LocationSnippet, parses the fetched JSON array into TipJson objects with Gson and writes each
 * one into a local SQLite table named tip, flattening the nested author and image-size objects
 * into plain columns. getTipsForPoi reads stored rows back by poi_id and maps them to Tip objects
 * with CursorMapper. The get method keeps one shared instance built on the application context,
 * and TipDatabase creates the table and its indexes through a version-by-version upgrade loop.
 */
package com.valvovio.droidguide.world.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Tip;
import com.valvovio.mapper.CursorMapper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TipsService implements FetchAdapter {
    /**
     * Gson fills these nested classes by matching field names to JSON keys, so the snake_case
     * names must stay as they are.
     */
    class ImageSizeJson {
        String height;
        String width;
    }

    class CreatedByJson {
        String id;
        String link;
        String name;
        String picture_url;
        String username;
    }

    /**
     * Every field is kept as a String, so the values go into the database as text with no
     * conversion here.
     */
    class TipJson {
        String id;
        String created_at;
        CreatedByJson created_by;
        String event_attending_count;
        String event_id;
        String event_start_timestamp;
        String event_venue_name;
        ImageSizeJson image_size;
        String loc_id;
        String message;
        String picture_url;
        String poi_id;
        String thumbnail_url;
        String updated_at;
    }

    private final TipDatabase db;

    private static TipsService singleton;

    /**
     * Built once for the Tip class and reused by every getTipsForPoi call.
     */
    private static final CursorMapper<Tip> tipMapper = CursorMapper.create(Tip.class);

    public static synchronized TipsService get(Context context) {
        if (singleton == null) {
            // Passing the application context keeps the shared instance from holding an Activity
            // that a caller passed in.
            singleton = new TipsService(context.getApplicationContext());
        }
        return singleton;
    }

    public TipsService(Context context) {
        this.db = new TipDatabase(context);
    }

    @Override
    public String getKey() {
        return "checkin";
    }

    @Override
    public Map<String, String> composeQueryDict(LocationSnippet locationSnippet) {
        Map<String, String> query = new HashMap<String, String>();

        query.put("loc_id", locationSnippet.getId());
        return query;
    }

    @Override
    public void updateFromJson(String json, LocationSnippet locationSnippet) {
        // The location snippet is not used; each tip's own loc_id from the JSON decides which
        // location it belongs to.
        storeTipsJson(json);
    }

    @Override
    public void onFetchCompleted(LocationSnippet locationSnippet) {
    }

    private void storeTipsJson(String json) {
        // The anonymous TypeToken subclass captures the generic type List<TipJson>, which a plain
        // class literal cannot express.
        Type t = new TypeToken<List<TipJson>>() {
        }.getType();
        List<TipJson> tips = new GsonBuilder().create().fromJson(json, t);
        // Gson returns null for null or empty input, and in that case nothing is stored.
        if (tips != null) {
            for (TipJson tipJson : tips) {
                storeTipInDb(tipJson);
            }
        }
    }

    private void storeTipInDb(TipJson tipJson) {
        // created_by and image_size may be absent, so each nested value falls back to null instead
        // of throwing.
        final String createdById = tipJson.created_by != null ? tipJson.created_by.id : null;
        final String createdByLink = tipJson.created_by != null ? tipJson.created_by.link : null;
        final String createdByName = tipJson.created_by != null ? tipJson.created_by.name : null;
        final String createdByPictureUrl = tipJson.created_by != null ? tipJson.created_by.picture_url : null;
        final String createdByUsername = tipJson.created_by != null ? tipJson.created_by.username : null;
        final String imageHeight = tipJson.image_size != null ? tipJson.image_size.height : null;
        final String imageWidth = tipJson.image_size != null ? tipJson.image_size.width : null;

        // INSERT OR REPLACE on the _id primary key overwrites a tip that is fetched again; for
        // example, a second fetch of tip id "42" replaces the existing row instead of adding one.
        // The 19 values in the array must stay in the same order as the 19 column names.
        db.getWritableDatabase().execSQL(" INSERT OR REPLACE INTO tip (" +
                "_id, " +
                "created_at, " +
                "event_attending_count, " +
                "event_id, " +
                "event_start_timestamp, " +
                "event_venue_name, " +
                "loc_id, " +
                "message, " +
                "picture_url, " +
                "poi_id, " +
                "thumbnail_url, " +
                "updated_at, " +
                "fb_id, " +
                "fb_link, " +
                "fb_name, " +
                "fb_picture_url, " +
                "fb_username, " +
                "image_height, " +
                "image_width)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ",
                new String[]{
                        tipJson.id,
                        tipJson.created_at,
                        tipJson.event_attending_count,
                        tipJson.event_id,
                        tipJson.event_start_timestamp,
                        tipJson.event_venue_name,
                        tipJson.loc_id,
                        tipJson.message,
                        tipJson.picture_url,
                        tipJson.poi_id,
                        tipJson.thumbnail_url,
                        tipJson.updated_at,
                        createdById,
                        createdByLink,
                        createdByName,
                        createdByPictureUrl,
                        createdByUsername,
                        imageHeight,
                        imageWidth});
    }

    public List<Tip> getTipsForPoi(String poiId) {
        // Passing null for the columns returns every column; the tipPoiId index created in
        // TipDatabase serves this lookup.
        Cursor cursor = db.getReadableDatabase().query("tip", null, "poi_id = ?",
                new String[]{poiId}, null, null, null);
        return tipMapper.map(cursor);
    }

    class TipDatabase extends SQLiteOpenHelper {
        private static final int CURRENT_VERSION = 1;
        private static final String DATABASE_NAME = "tips.db";

        public TipDatabase(Context context) {
            // Raising CURRENT_VERSION makes SQLiteOpenHelper call onUpgrade with the stored
            // version and the new one.
            super(context, DATABASE_NAME, null, CURRENT_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new database is built by replaying every upgrade step from version 0, so the
            // schema is defined only in onUpgrade.
            onUpgrade(db, 0, CURRENT_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each version step runs once and in order; going from 0 to 1, the loop runs only for
            // i = 1. A new version needs its own i branch here.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                if (i == 1) {
                    // IF NOT EXISTS lets this step run on a database that already has the table
                    // and indexes without failing.
                    db.execSQL("CREATE TABLE IF NOT EXISTS tip"
                            + " (_id TEXT PRIMARY KEY, " +
                            "created_at DATETIME, " +
                            "event_attending_count BOOLEAN, " +
                            "event_id TEXT, " +
                            "event_start_timestamp TEXT, " +
                            "event_venue_name TEXT, " +
                            "loc_id TEXT, " +
                            "message TEXT, " +
                            "picture_url TEXT, " +
                            "poi_id TEXT, " +
                            "thumbnail_url TEXT, " +
                            "updated_at DATETIME, " +
                            "fb_id TEXT, " +
                            "fb_link TEXT, " +
                            "fb_name TEXT, " +
                            "fb_picture_url TEXT, " +
                            "fb_username TEXT, " +
                            "image_height INTEGER, " +
                            "image_width INTEGER)");
                    db.execSQL("CREATE INDEX IF NOT EXISTS tipLocationId ON tip(loc_id)");
                    db.execSQL("CREATE INDEX IF NOT EXISTS tipPoiId ON tip(poi_id)");
                }
            }
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            SQLiteDatabase res;
            // If opening for reading throws, the database is opened for writing once, which lets
            // SQLiteOpenHelper create or upgrade it, then closed before the read open is tried
            // again; a second failure propagates to the caller.
            try {
                res = super.getReadableDatabase();
            } catch (SQLiteException e) {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                writableDatabase.close();
                res = super.getReadableDatabase();
            }
            return res;
        }
    }
}
