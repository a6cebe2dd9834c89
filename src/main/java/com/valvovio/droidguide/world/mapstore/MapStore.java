/*
 * Serves map tiles and font glyph blocks from read-only SQLite files, and builds and caches tiles
 * for zooms the stored data does not cover. Tiles and glyphs are stored as gzip blobs and are
 * decompressed on every read. For a missing tile, overzoomTile walks to lower zooms and decodes
 * the parent vector tile. It rescales each feature into the child tile's frame, clips features
 * that reach far outside with the geometry library, and re-encodes them. Cache writes are queued
 * by callers and drained by one background thread, while reads share one lazily opened readable
 * handle; each thread also keeps its own last-used guide database.
 */
package com.valvovio.droidguide.world.mapstore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.core.geometry.ogc.OGCGeometryCollection;
import com.esri.core.geometry.ogc.OGCLineString;
import com.esri.core.geometry.ogc.OGCMultiLineString;
import com.esri.core.geometry.ogc.OGCMultiPolygon;
import com.esri.core.geometry.ogc.OGCPoint;
import com.esri.core.geometry.ogc.OGCPolygon;
import com.google.protobuf.CodedOutputStream;
import com.valvovio.droidguide.util.SQLitePersistentOpenHelper;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class provides quick access to compressed data (map tiles and font glyphs).
 * The database files are accessed in place (read-only). Tiles that are generated or
 * fetched at runtime are cached in a separate database, written by a background thread.
 */
public class MapStore {


    /**
     * Built once in the static initializer and handed out by getStore, so the constructor's file
     * opening and thread start happen on the class's first use.
     */
    private final static MapStore sharedMapStore;

    /**
     * Per-thread guide tile database, left open between getTileFromAssets calls and used only when
     * mainDatabase is null; currentThreadGuideId holds the guide id it was opened for.
     */
    private ThreadLocal<SQLiteDatabase> currentDatabase = new ThreadLocal<SQLiteDatabase>();
    private ThreadLocal<String> currentThreadGuideId = new ThreadLocal<String>();

    private TileCacheDatabase db;
    private Thread writeThread;

    /**
     * Stays null for a world guide, which sends getTileFromAssets through the per-guide databases
     * instead.
     */
    private SQLiteDatabase mainDatabase;

    private SQLiteDatabase world07Database;

    private SQLiteDatabase fontsDatabase;

    /**
     * Serializes the read-write reopen in openDatabaseReadonly across threads.
     */
    private static final Object DATABASE_OPEN_READWRITE_SYNC_OBJECT = new Object();

    static {
        sharedMapStore = new MapStore();
    }


    /**
     * Holds at most 16 pending writes; writeTileToDB uses offer, so a full queue drops the tile
     * instead of blocking the caller.
     */
    private BlockingQueue<TileCacheData> tileCacheQueue = new ArrayBlockingQueue<TileCacheData>(16);

    /**
     * Each required file that is missing makes openDatabaseReadonly throw SQLiteException, which
     * aborts construction and so the static initializer.
     */
    private MapStore() {
        deleteLegacyData();
        db = new TileCacheDatabase();

        if (!LocationStoreInstaller.isWorldGuide()) {
            mainDatabase = openDatabaseReadonly(new File(LocationStoreInstaller.getHomeDirectory(), "tiles.db"));
        }

        world07Database = openDatabaseReadonly(new File(LocationStoreInstaller.getHomeDirectory(), "world_0_7.db"));

        fontsDatabase = openDatabaseReadonly(new File(LocationStoreInstaller.getHomeDirectory(), "fonts.db"));

        // The writer thread starts only after db exists, because processQueuedWrites opens the
        // writable cache database first.
        writeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                processQueuedWrites();
            }
        }, "ValvovioTileCacheWriter");
        writeThread.start();
    }


    /**
     * Helper for the runtime tile cache; tiles written through the queue and read by
     * readTileFromDB live here, compressed.
     */
    private class TileCacheDatabase extends SQLitePersistentOpenHelper {
        private static final String DATABASE_NAME = "tile_cache.db";
        private static final int CURRENT_VERSION = 1;

        protected static final String OVERZOOM_TABLE = "overzoom";
        protected static final String CACHE_TABLE = "cache";

        private SQLiteDatabase sharedReadableDatabase;

        public TileCacheDatabase() {
            super(DATABASE_NAME, CURRENT_VERSION);
        }

        /**
         * Opens the readable handle on first use and reuses it afterwards; synchronized so
         * concurrent first callers get the same handle.
         */
        public synchronized SQLiteDatabase getSharedReadableDatabase() {
            if (sharedReadableDatabase == null) {
                sharedReadableDatabase = getReadableDatabase();
            }
            return sharedReadableDatabase;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs each version step from oldVersion+1 to newVersion in order, so the version-1
            // block runs only when the stored version is below 1.
            for (int version = oldVersion + 1; version <= newVersion; ++version) {

                if (version == 1) {
                    // Rows here are keyed by the requested tile's x and y, the source zoom in z
                    // and the requested zoom in overzoom, as written by overzoomTile.
                    db.execSQL("CREATE TABLE " + OVERZOOM_TABLE + "(" +
                            "x INTEGER," +
                            "y INTEGER," +
                            "z INTEGER," +
                            "overzoom INTEGER," +
                            "data BLOB," +
                            "PRIMARY KEY(x, y, z, overzoom)" +
                    ")");

                    db.execSQL("CREATE TABLE " + CACHE_TABLE + "(" +
                            "x INTEGER," +
                            "y INTEGER," +
                            "z INTEGER," +
                            "data BLOB," +
                            "PRIMARY KEY(x, y, z)" +
                    ")");
                }
            }
        }
    }


    /**
     * One queued cache write; overzoom 0 routes it to the plain cache table, any other value to
     * the overzoom table.
     */
    private class TileCacheData {
        public int x;
        public int y;
        public int z;
        public int overzoom;
        public byte[] data;

        public TileCacheData(int x, int y, int z, int overzoom, byte[] data) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.overzoom = overzoom;
            this.data = data;
        }

        /**
         * For x=5, y=3, z=9 with overzoom 10 this gives "5,3,9->10"; with overzoom 0 it gives
         * "5,3,9".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(x);
            builder.append(',');
            builder.append(y);
            builder.append(',');
            builder.append(z);

            if (overzoom > 0) {
                builder.append("->");
                builder.append(overzoom);
            }

            return builder.toString();
        }
    }

    /**
     * Looks up the glyph block whose first code equals start; returns null when no row matches or
     * when decompression fails.
     */
    public byte[] getGlyphs(int start) {
        String[] params = new String[] { Integer.toString(start) };
        Cursor cursor = fontsDatabase.rawQuery("SELECT data FROM glyphs WHERE first = ?", params);
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                byte[] compressedData = cursor.getBlob(0);
                byte[] uncompressedData = null;
                try {
                    uncompressedData = decompress(compressedData);
                } catch (IOException ex) {
                    Log.d("Valvovio", "Error decompressing font");
                }
                return uncompressedData;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Lookup order is the zoom 0-7 world file or, above zoom 7, the runtime cache, then either
     * mainDatabase alone or the per-thread and per-guide databases; a miss in the first source
     * falls through to the rest.
     */
    public byte[] getTileFromAssets(int x, int y, int z) {
        // Database rows count from the bottom, so y is flipped: at z=3, y=2 becomes 8-1-2=5. The
        // runtime cache keeps the unflipped y.
        int inverted = (int) Math.pow(2, z) - 1 - y;
        if (z<=7) {
            byte[] data = readDataUsingMbtilesFormat(world07Database, x, inverted, z);
            if (data != null) {
                return data;
            }
        } else {
            byte[] data = readTileFromCache(x, y, z);
            if (data != null) {
                return data;
            }
        }
        if (mainDatabase == null) {
            // Tries the database this thread used last before opening any other guide file.
            SQLiteDatabase currentDatabase = this.currentDatabase.get(); // get the current guide id database
            if (currentDatabase != null) {
                byte[] data = readDataUsingMbtilesFormat(currentDatabase, x, inverted, z);
                if (data != null)
                    return data;
            }
            // Each remaining downloaded guide is opened in turn, so a miss in every guide opens
            // and closes each of their files on this call.
            for (String guideId : LocationStoreInstaller.downloadedGuides()) {
                // The guide already tried through the thread-local database is skipped.
                // currentThreadGuideId names the guide of this thread's database.
                if (guideId.equals(currentThreadGuideId.get())) {
                    continue;
                }
                SQLiteDatabase newDatabase = openDatabaseReadonly(LocationStoreInstaller.getTilesDatabaseFileForGuideId(guideId));
                if (newDatabase == null) {
                    continue;
                }
                byte[] data = readDataUsingMbtilesFormat(newDatabase, x, inverted, z);
                // A newly opened database replaces the thread's current one only on a hit, or when
                // the thread has none yet. On a miss where the thread already has one, newDatabase
                // is closed.
                if (data != null || currentDatabase == null) {
                    if (currentDatabase != null) {
                        currentDatabase.close();
                    }
                    this.currentThreadGuideId.set(guideId);
                    this.currentDatabase.set(newDatabase);
                    currentDatabase = newDatabase;
                } else {
                    newDatabase.close();
                }
                if (data != null) {
                    return data;
                }
            }
        } else {
            // With a main tile file there is no further fallback: its result, null included, is
            // returned.
            return readDataUsingMbtilesFormat(mainDatabase, x, inverted, z);
        }
        return null;
    }

    /**
     * Deletes children depth-first so each directory is empty before its own delete; the result
     * reports only whether path itself was removed.
     */
    private boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return path.delete();
    }

    /**
     * Removes the directory named by getZentatecDir, with all its contents, if it exists.
     */
    private void deleteLegacyData() {
        File zentatecDir = LocationStoreInstaller.getZentatecDir();
        if (zentatecDir.exists()) {
            deleteDirectory(zentatecDir);
        }
    }

    public static MapStore getStore() {
        return sharedMapStore;
    }

    /**
     * Joins the map table to the images table to find the blob at zoom, column and row; any
     * exception, such as a missing table, yields null rather than propagating.
     */
    private byte[] readDataUsingMbtilesFormat(SQLiteDatabase database, int x, int y, int z) {
        byte[] data;

        try {
            Cursor cursor = database
                    .rawQuery(
                            "SELECT images.tile_data FROM images, map WHERE map.zoom_level = ? AND map.tile_column = ? AND map.tile_row = ? AND map.tile_id = images.tile_id",
                            new String[] { Integer.toString(z), Integer.toString(x), Integer.toString(y) });

            try {
                cursor.moveToFirst();

                if (cursor.isAfterLast()) {
                    data = null;
                } else {
                    byte[] compressedData = cursor.getBlob(0);
                    try {
                        data = decompress(compressedData);
                    } catch (IOException ex) {
                        Log.v("Valvovio", "Error decompressing tile");
                        data = null;
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            data = null;
        }

        return data;
    }

    /**
     * Packs a command id into the low 3 bits and the count above them: MoveTo with count 1 gives
     * 1|8=9, ClosePath with count 1 gives 7|8=15.
     */
    private int commandInteger(long id, long count) {
        return quasiUnsignedToInt((id & 0x07) | (count << 0x03));
    }

    /**
     * Non-negative values pass through unchanged as a long.
     */
    private long intToQuasiUnsigned(int i) {
        return i < 0 ? (long) (-i - (int) 0x80000000) : (long) i;
    }

    /**
     * Values below 2^31 are simply cast to int.
     */
    private int quasiUnsignedToInt(long l) {
        return (-l) <= -0x80000000L ? -(int) (l + (-0x80000000L)) : (int) l;
    }

    /**
     * Zigzag-encodes a signed delta so small magnitudes stay small: 3 becomes 6 and -3 becomes
     * (-6)^(-1)=5.
     */
    private int parameterInteger(long l) {
        return quasiUnsignedToInt((l << 1) ^ (l >> 31));
    }

    /**
     * Rescales one parent-tile feature into the child frame. When no point reaches 2*extent away,
     * it appends the rescaled feature to layer and returns null. When some point does and at least
     * one point lies inside 0..extent, it returns WKT in absolute child coordinates for clipping.
     * Otherwise, including for any type other than polygon or linestring, it returns null and adds
     * nothing.
     */
    private String addFeature(VectorTile.Tile.Feature feature, VectorTile.Tile.Layer.Builder layer, int stretch, int xOffset, int yOffset, int extent) {

        int i = 0;
        int command = 0;
        long remaining = 0;

        int ring = 0;
        // x and y are the absolute cursor in child-tile coordinates, built by summing the decoded
        // deltas.
        long x = 0;
        long y = 0;
        boolean first = true;
        // Only the first delta is absolute in the source encoding, so the tile offset is added to
        // it once and carries into every later point through the cursor.
        boolean offsetPending = true;
        boolean allOutOfRange = true;
        boolean needExtra = false;

        StringBuilder builder;
        String newParams; // what to put between sets of parameters denoted by a MoveTo (command 1, with 1 param)
        String closeParams; // what terminates the whole geometry text
        // CloseGeom (command 7, no params) repeats the first point of the current ring
        String oldCloseParams = null; // first point of the current polygon ring

        switch (feature.getType()) {
            case POLYGON:
                builder = new StringBuilder("MULTIPOLYGON(((");
                newParams = ")),((";
                closeParams = ")))";
                break;
            case LINESTRING:
                builder = new StringBuilder("MULTILINESTRING((");
                newParams = "),(";
                closeParams = "))";
                break;
            default:
                return null;
        }

        // Copy of the feature whose geometry is rebuilt with the scaled deltas; command integers
        // are copied through unchanged.
        VectorTile.Tile.Feature.Builder feat = VectorTile.Tile.Feature.newBuilder(feature);
        feat.clearGeometry();

        while (i < feature.getGeometryCount()) {
            // A zero count means the next integer is a command: its low 3 bits are the id and the
            // rest is how many point pairs follow.
            if (remaining == 0) {
                command = feature.getGeometry(i);
                long unsignedCommand = intToQuasiUnsigned(command);
                feat.addGeometry(command);
                long id = unsignedCommand & 0x07;
                remaining = unsignedCommand >> 0x03;
                i++;
                if (id == 0x01) { //moveTo
                    // A MoveTo after points have been written starts a new WKT part, so newParams
                    // closes the previous part.
                    if (!first) {
                        builder.append(newParams);
                        first = true;
                    }
                    ring = 1;
                } else if (id == 0x07) { // CloseGeom
                    // WKT rings must repeat their start, so the first point saved for this ring is
                    // appended again.
                    if (oldCloseParams != null) {
                        builder.append(',');
                        builder.append(oldCloseParams);
                    }
                    // ClosePath carries no parameter pairs, so the next integer is read as a
                    // command again.
                    remaining = 0;
                }
                continue;
            }
            remaining--;
            // Each parameter step consumes two integers, dx then dy, so i advances by 2 below.
            long inx = intToQuasiUnsigned(feature.getGeometry(i));
            long iny = intToQuasiUnsigned(feature.getGeometry(i + 1));
            // Zigzag-decodes and scales by stretch: an encoded 5 decodes to -3, and at stretch 2
            // becomes -6.
            long dx = stretch * ((inx >> 1) ^ (-(inx & 0x01)));
            long dy = stretch * ((iny >> 1) ^ (-(iny & 0x01)));
            if (offsetPending) {
                // Example: a parent point at x=3000 in a 4096 extent, stretch 2, xOffset -1 gives
                // 6000-4096=1904 in the child tile.
                dx += xOffset * extent;
                dy += yOffset * extent;
                offsetPending = false;
            }
            if (first) {
                first = false;
            } else {
                builder.append(',');
            }
            x += dx;
            y += dy;
            // A vertex on the tile edge or inside counts as in range; only vertices are tested,
            // not the segments between them.
            if (allOutOfRange && x >= 0 && x <= extent && y >= 0 && y <= extent) {
                allOutOfRange = false;
            }
            // Beyond twice the extent the rescaled feature is sent to clipping rather than kept as
            // is.
            if (!needExtra && (x <= -2 * extent || x >= 2 * extent || y <= -2 * extent || y >= 2 * extent)) {
                needExtra = true;
            }
            // Scaled deltas are clamped to the int range before re-encoding, though the WKT cursor
            // keeps the unclamped sum.
            long max = (long) (Math.pow(2, 31) - 1);
            dx = Math.max(-max, Math.min(max, dx));
            dy = Math.max(-max, Math.min(max, dy));
            feat.addGeometry(quasiUnsignedToInt((dx << 1) ^ (dx >> 31)));
            i++;
            feat.addGeometry(quasiUnsignedToInt((dy << 1) ^ (dy >> 31)));
            i++;
            builder.append(x);
            builder.append(' ');
            builder.append(y);
            // Only the first point after a polygon MoveTo is saved, for use when ClosePath repeats
            // it.
            if (feature.getType() == VectorTile.Tile.GeomType.POLYGON && ring == 1) {
                ring = 0;
                oldCloseParams = x + " " + y;
            }
        }

        // Features with no far-out point skip WKT parsing and clipping entirely, which keeps
        // common features cheap.
        if (!needExtra) {
            layer.addFeatures(feat.build());
            return null;
        } else if (!allOutOfRange) {
            builder.append(closeParams);
            return builder.toString();
        }
        return null;
    }

    /**
     * Dispatches on the exact runtime class, so any other geometry type, such as a point or a
     * generic collection, emits nothing and the caller sees zero geometry.
     */
    private Point2D addGeometry(OGCGeometry geometry, VectorTile.Tile.Feature.Builder feature, Point2D last) {
        if (geometry.getClass() == OGCPolygon.class) {
            last = addPolygon((OGCPolygon) geometry, feature, last);
        }
        else if (geometry.getClass() == OGCLineString.class) {
            last = addLineString((OGCLineString) geometry, feature, last);
        }
        else if (geometry.getClass() == OGCMultiPolygon.class || geometry.getClass() == OGCMultiLineString.class) {
            final OGCGeometryCollection multiGeom = (OGCGeometryCollection) geometry;
            for (int i=0; i < multiGeom.numGeometries(); ++i) {
                last = addGeometry(multiGeom.geometryN(i), feature, last);
            }
        }
        return last;
    }

    /**
     * Emits MoveTo to the first point, then one LineTo command carrying the remaining numPoints-1
     * points, each as a rounded delta.
     */
    private Point2D addLineString(OGCLineString lineString, VectorTile.Tile.Feature.Builder feature, Point2D last) {
        final OGCPoint firstPoint = lineString.pointN(0);

        feature.addGeometry(commandInteger(1, 1));
        // The cursor advances by the rounded delta, not the exact one, so later deltas are
        // measured from where the decoder will actually be and rounding errors do not add up.
        final long dx = Math.round(firstPoint.X() - last.x);
        final long dy = Math.round(firstPoint.Y() - last.y);
        last.x += dx;
        last.y += dy;
        feature.addGeometry(parameterInteger(dx));
        feature.addGeometry(parameterInteger(dy));

        feature.addGeometry(commandInteger(2, lineString.numPoints() - 1));
        for (int i=1; i < lineString.numPoints(); ++i) {
            final OGCPoint pt = lineString.pointN(i);
            final long dx1 = Math.round(pt.X() - last.x);
            final long dy1 = Math.round(pt.Y() - last.y);
            last.x += dx1;
            last.y += dy1;
            feature.addGeometry(parameterInteger(dx1));
            feature.addGeometry(parameterInteger(dy1));
        }
        return last;
    }

    /**
     * Encodes only the exterior ring: MoveTo, LineTo over the points between the first and last,
     * then ClosePath. Interior rings are not written.
     */
    private Point2D addPolygon(OGCPolygon polygon, VectorTile.Tile.Feature.Builder feature, Point2D last) {
        final OGCLineString exterior = polygon.exteriorRing();
        final OGCPoint firstPoint = exterior.pointN(0);

        feature.addGeometry(commandInteger(1, 1));
        final long dx = Math.round(firstPoint.X() - last.x);
        final long dy = Math.round(firstPoint.Y() - last.y);
        last.x += dx;
        last.y += dy;
        feature.addGeometry(parameterInteger(dx));
        feature.addGeometry(parameterInteger(dy));

        // The final ring point is not sent; for a closed square of 5 points this gives MoveTo 1,
        // LineTo 3 and then ClosePath.
        feature.addGeometry(commandInteger(2, exterior.numPoints() - 2));
        for (int i=1; i < exterior.numPoints() - 1; ++i) {
            final OGCPoint pt = exterior.pointN(i);
            final long dx2 = Math.round(pt.X() - last.x);
            final long dy2 = Math.round(pt.Y() - last.y);
            last.x += dx2;
            last.y += dy2;
            feature.addGeometry(parameterInteger(dx2));
            feature.addGeometry(parameterInteger(dy2));
        }

        feature.addGeometry(commandInteger(7, 1));
        return last;
    }

    /**
     * Builds the tile at zoom z by cutting it from the nearest stored ancestor at zoom z-1 down to
     * 6. A cached overzoom result is checked first at each level; a parent that fails to parse
     * moves the search one zoom lower. For z of 6 or less the loop never runs and null is
     * returned.
     */
    public byte[] overzoomTile(int x, int y, int z) {
        long t = System.nanoTime();
        byte[] data;

        VectorTile.Tile tile = null;
        int newX = x, newY = y;
        int newZ = z;
        while (newZ > 6) {
            newZ--;
            newX = newX/2;
            newY = newY/2;

            // The cache key is the requested x and y, the ancestor zoom and the requested zoom, so
            // each ancestor level has its own entry.
            data = readTileFromDB(x, y, newZ, z);
            if (data != null) {
                Log.v("Valvovio", "cached overzoom took " + ((System.nanoTime() - t) / 1000 / 1000) + " ms");
                return data;
            }
            byte[] largerTile = getTileFromAssets(newX, newY, newZ);
            if (largerTile != null) {
                // extract subtile
                int stretch = (int) Math.pow(2, z - newZ);
                int xOffset = newX*stretch - x;
                int yOffset = newY*stretch - y;
                try {
                    tile = VectorTile.Tile.parseFrom(largerTile);
                }
                catch (IOException ex) {
                    Log.w("Valvovio", "exception parsing tile at x:"+newX+",y:"+newY+",z:"+newZ, ex);
                    continue;
                }
                VectorTile.Tile.Builder builder = VectorTile.Tile.newBuilder(tile);
                builder.clearLayers();
                for (VectorTile.Tile.Layer layer : tile.getLayersList()) {
                    VectorTile.Tile.Layer.Builder layerBuilder = VectorTile.Tile.Layer.newBuilder(layer);
                    layerBuilder.clearFeatures();
                    int extent = layer.getExtent();
                    // Margin of extent/32 on each side: an extent of 4096 gives a clip square from
                    // -128 to 4224.
                    int before = -(extent>>5);
                    int after = extent-before;
                    StringBuilder rect = new StringBuilder("POLYGON((");
                    rect.append(before);
                    rect.append(' ');
                    rect.append(before);
                    rect.append(',');
                    rect.append(before);
                    rect.append(' ');
                    rect.append(after);
                    rect.append(',');
                    rect.append(after);
                    rect.append(' ');
                    rect.append(after);
                    rect.append(',');
                    rect.append(after);
                    rect.append(' ');
                    rect.append(before);
                    rect.append(',');
                    rect.append(before);
                    rect.append(' ');
                    rect.append(before);
                    rect.append("))");
                    OGCGeometry clipArea = OGCGeometry.fromText(rect.toString()); // chopping rectangle slightly larger than the tile
                    // Spatial references are cleared on both geometries so the intersection tests
                    // work in raw tile units.
                    clipArea.setSpatialReference((SpatialReference) null);
                    for (VectorTile.Tile.Feature feature : layer.getFeaturesList()) {
                        // A null result means the feature was either already appended to
                        // layerBuilder unclipped or dropped.
                        String wkt = addFeature(feature, layerBuilder, stretch, xOffset, yOffset, extent);
                        if (wkt == null) {
                            continue;
                        }
                        OGCGeometry geometry = OGCGeometry.fromText(wkt);
                        geometry.setSpatialReference((SpatialReference) null);
                        // Features entirely outside the margin square are dropped before the
                        // costlier intersection.
                        if (!geometry.intersects(clipArea)) {
                            continue;
                        }
                        OGCGeometry cropped = geometry.intersection(clipArea);
                        VectorTile.Tile.Feature.Builder feat = VectorTile.Tile.Feature.newBuilder(feature);
                        feat.clearGeometry();
                        // Each clipped feature starts its delta cursor at the origin, as the
                        // encoded geometry of a new feature requires.
                        Point2D lastpos = new Point2D(0, 0);
                        addGeometry(cropped, feat, lastpos);
                        // Clipping can leave only geometry types that addGeometry does not encode;
                        // such features are skipped.
                        if (feat.getGeometryCount() > 0) {
                            layerBuilder.addFeatures(feat.build());
                        }

                    }
                    builder.addLayers(layerBuilder.build());
                }
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                CodedOutputStream cos = CodedOutputStream.newInstance(os);
                try {
                    builder.build().writeTo(cos);
                    cos.flush();
                } catch (IOException ex) {
                    Log.d("Valvovio", "Error writing to stream from tile");
                    return null;
                }
                data = os.toByteArray();
                // Queued for the background writer, so the result is returned before it is stored
                // and may be dropped if the queue is full.
                writeTileToDB(x, y, newZ, z, data);
                Log.v("Valvovio", "uncached overzoom took " + ((System.nanoTime() - t) / 1000 / 1000) + " ms");
                return data;
            }

        }
        Log.d("Valvovio", "B) tile " + x + ", " + y + ", " + newZ + ", " + z + " data: empty");
        data = null;
        return data;
    }

    public byte[] readTileFromCache(int x, int y, int z) {
        return readTileFromDB(x, y, z, 0);
    }

    /**
     * overzoom 0 reads the plain cache table; any other value reads the overzoom table with that
     * extra key column. Returns null on a miss or a decompression failure.
     */
    private byte[] readTileFromDB(int x, int y, int z, int overzoom) {
        byte[] data;

        Cursor cursor;
        if (overzoom == 0) {
            cursor = db
                    .getSharedReadableDatabase()
                    .rawQuery("SELECT data FROM " + TileCacheDatabase.CACHE_TABLE + " WHERE x = ? AND y = ? AND z = ?",
                            new String[] { Integer.toString(x), Integer.toString(y), Integer.toString(z) });
        }
        else {
            cursor = db
                    .getSharedReadableDatabase()
                    .rawQuery("SELECT data FROM " + TileCacheDatabase.OVERZOOM_TABLE + " WHERE x = ? AND y = ? AND z = ? AND overzoom = ?",
                            new String[] { Integer.toString(x), Integer.toString(y), Integer.toString(z), Integer.toString(overzoom) });
        }

        try {
            cursor.moveToFirst();

            if (cursor.isAfterLast()) {
                data = null;
                return null;
            } else {
                byte[] compressedData = cursor.getBlob(0);
                try {
                    data = decompress(compressedData);
                } catch (IOException ex) {
                    Log.v("Valvovio", "Error decompressing tile");
                    data = null;
                }
            }
        } finally {
            cursor.close();
        }

        return data;
    }

    public void writeTileToCache(int x, int y, int z, byte[] data) {
        writeTileToDB(x, y, z, 0, data);
    }

    /**
     * Never blocks; compression and the database write happen later on the writer thread.
     */
    private void writeTileToDB(int x, int y, int z, int overzoom, byte[] data) {
        if (!tileCacheQueue.offer(new TileCacheData(x, y, z, overzoom, data))) {
            Log.w("Valvovio", "background thread is not processing tile writes fast enough, dropped a tile that could have been cached");
        }
    }

    /**
     * Runs forever on the writer thread, taking one entry at a time, compressing it and upserting
     * it with replace, so a repeat of the same key overwrites the older row.
     */
    private void processQueuedWrites() {
        SQLiteDatabase writableDatabase = db.getWritableDatabase();

        while (true) {
            TileCacheData tileCacheData;
            try {
                // An interrupt does not stop the loop; it just waits for the next entry.
                tileCacheData = tileCacheQueue.take();
            } catch (InterruptedException ignored) {
                continue;
            }
            long t = System.nanoTime();

            byte[] compressedData;

            try {
                compressedData = compress(tileCacheData.data);
            } catch (IOException ex) {
                Log.v("Valvovio", "Error compressing tile");
                continue;
            }

            ContentValues values = new ContentValues();

            values.put("x", tileCacheData.x);
            values.put("y", tileCacheData.y);
            values.put("z", tileCacheData.z);
            values.put("data", compressedData);

            if (tileCacheData.overzoom == 0) {
                writableDatabase.replace(TileCacheDatabase.CACHE_TABLE, null, values);
            }
            else {
                values.put("overzoom", tileCacheData.overzoom);
                writableDatabase.replace(TileCacheDatabase.OVERZOOM_TABLE, null, values);
            }

            t = System.nanoTime() - t;

            Log.v("Valvovio", "writing cached tile " + tileCacheData + " took " + (t / 1000 / 1000) + " ms");
        }
    }

    /**
     * Any failure is printed and turned into a null return instead of an exception.
     */
    public static byte[] compress(byte[] uncompressedData) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(uncompressedData.length);
            try {
                GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream);
                try {
                    gzipStream.write(uncompressedData);
                } finally {
                    gzipStream.close();
                }
            } finally {
                outputStream.close();
            }
            // The gzip stream is closed before this point so its trailer is written into
            // outputStream.
            return outputStream.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Inflates the whole gzip stream into memory; corrupt input surfaces as IOException to the
     * caller.
     */
    public static byte[] decompress(byte[] compressedData) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(compressedData);
        try {
            GZIPInputStream gzipStream = new GZIPInputStream(inputStream);
            try {
                byte[] buffers = new byte[1024];
                int i;
                // Copies in 1024-byte chunks until read reports no more data.
                while ((i = gzipStream.read(buffers)) > 0) {
                    outputStream.write(buffers, 0, i);
                }
            } finally {
                gzipStream.close();
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }

    /**
     * A missing file throws rather than returning null. The only error handled is the read-only
     * write message: the file is opened once read-write and closed under the shared lock, then
     * reopened read-only. Any other error is rethrown.
     */
    private SQLiteDatabase openDatabaseReadonly(File file) {
        if (!file.exists()) {
            throw new SQLiteException("Database file does not exist: " + file.getPath());
        }
        String path = file.getAbsolutePath();
        Log.v("Valvovio", "Opening read-only: " + file.getAbsolutePath());
        SQLiteDatabase result;
        try {
            result = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e) {
            Log.v("Valvovio", "Opening read-only failed: " + file.getAbsolutePath(), e);
            String message = e.getMessage();
            if (message == null || !message.contains("attempt to write a readonly database")) {
                // Re-throw.
                throw e;
            }
            // Create the database in RW mode and then re-open it in RO.
            synchronized (DATABASE_OPEN_READWRITE_SYNC_OBJECT) {
                Log.v("Valvovio", "Opening read-write: " + file.getAbsolutePath());
                SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).close();
            }
            Log.v("Valvovio", "Opening read-only 2nd time: " + file.getAbsolutePath());
            result = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            Log.v("Valvovio", "Success: " + file.getAbsolutePath());
        }
        return result;
    }

    /**
     * Opens a file read-write with the same existence check as the read-only path.
     */
    private SQLiteDatabase openDatabaseReadWrite(File file) {
        if (!file.exists()) {
            throw new SQLiteException("Database file does not exist: " + file.getPath());
        }
        String path = file.getAbsolutePath();
        Log.v("Valvovio", "Opening read-write: " + path);
        return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Empties both cache tables through the writable handle; entries still waiting in
     * tileCacheQueue are not removed and are written afterwards.
     */
    public void clearCache() {
        db.getWritableDatabase().delete(TileCacheDatabase.CACHE_TABLE, null, null);
        db.getWritableDatabase().delete(TileCacheDatabase.OVERZOOM_TABLE, null, null);
    }

}
