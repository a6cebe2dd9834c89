/*
 * Parses binary vector tiles from the LocationStore into lists of map elements and draws them onto
 * a canvas in several passes. drawTileOnCanvas fetches tile data through a soft-valued Guava cache
 * whose loader runs loadTile. loadTile reads a background byte, a label table and then elements
 * until the stream ends. Drawing is split into phases that are returned to the caller one at a
 * time, so a tile with many elements is painted in two chunks before its labels are added.
 */
package com.valvovio.droidguide.world.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.Closeables;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VectorTileLoader extends TileLoader {
    private static final int FONT_HEIGHT = 16;

    /**
     * Element coordinates lie in 0..4096 on each axis, as reported by getRectForCoordinatesInTile.
     */
    private static final int INTERNAL_TILE_SIZE = 4096;

    /**
     * Phase 0 paints at most this many elements; the rest wait for phase 1.
     */
    private static final int STROKES_IN_FIRST_PHASE = 100;
    private final LoadingCache<Tile, TileData> tileDataCache;

    VectorTileLoader(LocationStore locationStore) {
        super(locationStore);
        // Soft values let the garbage collector drop tile data under memory pressure, after which
        // the tile is parsed again on next use. A failed load is cached as an empty TileData with
        // the default background, so the tile shows blank until clearCache or reclamation.
        tileDataCache = CacheBuilder.newBuilder().concurrencyLevel(1).softValues().build(CacheLoader.from(new Function<Tile, TileData>() {
            @Override
            public TileData apply(Tile from) {
                try {
                    return loadTile(from);
                } catch (IOException e) {
                    Log.w("Valvovio", "Failed loading tile " + from + ": " + e);
                    return new TileData(from);
                }
            }
        }));
    }

    @Override
    public void clearCache() {
        tileDataCache.invalidateAll();
    }

    protected void drawMapElementLabelOnCanvas(MapElement mapElement, Canvas canvas, float tileZoom, Paint paint,
                                               float displayTileSize) {
        final String label = mapElement.getLabel();
        if (label != null) {
            float labelWidth = paint.measureText(mapElement.getLabel());
            if (mapElement.isPolygon()) {
                // A polygon's label runs along the diagonal of its bounding box, from bottom-left
                // to top-right, and is drawn only if it is no wider than the box.
                Rect rect = mapElement.getBoundingRect();
                // Labels that don't fit are not drawn at all.
                if (labelWidth > rect.right - rect.left) {
                    return;
                }
                Path path = new Path();
                path.moveTo(rect.left, rect.bottom);
                path.lineTo(rect.right, rect.top);
                canvas.drawTextOnPath(label, path, 0, 0, paint);
            } else {
                // Line labels follow the element's own path, offset by a quarter of the display
                // tile size, and are dropped when longer than the path.
                if (labelWidth > mapElement.getPathLength()) {
                    return;
                }
                canvas.drawTextOnPath(label, mapElement.getPath(), 0, displayTileSize / 4.0F, paint);
            }
        }
    }

    protected void drawMapElementOnCanvas(MapElement mapElement, Canvas canvas, float tileZoom, Paint paint) {
        paint.setStyle(mapElement.shouldStroke() ? Paint.Style.STROKE : Paint.Style.FILL);
        MapFeature feature = mapElement.getMapFeature();
        drawPathOnCanvas(mapElement.getPath(), canvas, tileZoom, paint, feature);

        if (feature == MapFeature.RR) {
            // Railways are drawn twice: first a solid RR line, then RR2 dashes where each dash and
            // each gap is four RR2 stroke widths scaled by tileZoom.
            final float gap = MapFeature.RR2.strokeWidth * 4 * tileZoom;
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setPathEffect(new DashPathEffect(new float[] { gap, gap }, 0));
            drawPathOnCanvas(mapElement.getPath(), canvas, tileZoom, paint, MapFeature.RR2);
            // The paint is shared by every element of the pass, so the cap and path effect are
            // restored for the next element.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setPathEffect(null);
        }
    }

    protected void drawPathOnCanvas(Path path, Canvas canvas, float tileZoom, Paint paint, MapFeature feature) {
        paint.setColor(feature.color);
        // Widths scale with the tile's level but never drop below the feature's minimum; a width
        // of 2 at tileZoom 0.25 gives 0.5, raised to the minimum if that is larger.
        paint.setStrokeWidth(Math.max(feature.strokeWidth * tileZoom, feature.minimumStrokeWidth));
        canvas.drawPath(path, paint);
    }

    /*
     * Phase 0 draws the background and the first elements, phase 1 the remaining elements,
     * phases above 2 draw the labels. Returns the next phase to draw, or -1 when done.
     */
    protected int drawTileDataOnCanvas(TileData tileData, Canvas canvas, double zoomLevel, int phase) {
        int nextPhase = -1;
        // Level 12 is the reference scale: level 12 gives 1, level 14 gives 4, level 10 gives
        // 0.25.
        float tileZoom = (float) Math.pow(2, ((double) tileData.tile.level) - 12.0);

        List<MapElement> mapElements = tileData.getMapElements();
        if (phase <= 2) {
            // We have to draw the background of the tile.
            if (tileData.color != -1) {
                if (phase == 0) {
                    canvas.drawColor(tileData.color);
                }
            }

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // With 250 elements, phase 0 draws indices 0..99 and returns 1, phase 1 draws 100..249
            // and returns 3, and phase 3 draws labels and returns -1. With 100 or fewer, phase 0
            // draws all of them and jumps straight to 3; phase 2 draws every element.
            if (phase == 0) {
                if (mapElements.size() > STROKES_IN_FIRST_PHASE) {
                    mapElements = mapElements.subList(0, STROKES_IN_FIRST_PHASE);
                    nextPhase = 1;
                } else {
                    nextPhase = 3;
                }
            } else if (phase == 1) {
                mapElements = mapElements.subList(STROKES_IN_FIRST_PHASE, mapElements.size());
                nextPhase = 3;
            } else {
                nextPhase = 3;
            }

            for (MapElement mapElement : mapElements) {
                drawMapElementOnCanvas(mapElement, canvas, tileZoom, paint);
            }
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            // Text size follows how large the tile appears: at a zoomLevel equal to the tile's
            // level it is TILE_SIZE, and one zoom level higher it is half that.
            float displayTileSize = (float) (TILE_SIZE / Math.pow(2, zoomLevel - (float) tileData.tile.level));
            paint.setTextSize(displayTileSize);

            for (MapElement mapElement : mapElements) {
                drawMapElementLabelOnCanvas(mapElement, canvas, tileZoom, paint, displayTileSize);
            }
        }
        return nextPhase;
    }

    @Override
    protected int drawTileOnCanvas(final Tile tile, double zoomLevel, Canvas canvas, int phase) {
        // getUnchecked runs loadTile on a miss; an IOException has already been turned into empty
        // data by the cache loader.
        TileData tileData = tileDataCache.getUnchecked(tile);
        return drawTileDataOnCanvas(tileData, canvas, zoomLevel, phase);
    }

    @Override
    protected RectF getRectForCoordinatesInTile(final Tile tile) {
        return new RectF(0, 0, INTERNAL_TILE_SIZE, INTERNAL_TILE_SIZE);
    }

    @Override
    public int getZoomInFlexibility() {
        return 4;
    }

    @Override
    public int getZoomOutFlexibility() {
        return 4;
    }

    protected TileData loadTile(final Tile tile) throws IOException {
        TileData tileData = new TileData(tile);
        TileInputStream inputStream = null;
        try {
            InputStream urlInputStream = locationStore.loadTile(tile.level, tile.x, tile.y);
            inputStream = new TileInputStream(new BufferedInputStream(urlInputStream));
            // Stream layout is one background byte, a label table, then elements until the end of
            // the stream.
            tileData.setColor(inputStream.readUnsignedByte());
            inputStream.readAndRememberLabels();
            MapElement mapElement;
            for (;;) {
                mapElement = inputStream.readMapElement();
                if (mapElement == null) {
                    break;
                }
                tileData.addMapElement(mapElement);
            }
        } finally {
            Closeables.closeQuietly(inputStream);
        }
        return tileData;
    }

    static class TileData {
        int color;
        ArrayList<MapElement> mapElements;
        Tile tile;

        TileData(Tile tile) {
            // Background kept when the tile's first byte is neither 'B' nor 'W', and for tiles
            // that failed to load.
            this.color = -4144960;
            this.mapElements = new ArrayList<MapElement>();
            this.tile = tile;
        }

        public void addMapElement(MapElement mapElement) {
            mapElements.add(mapElement);
        }

        public List<MapElement> getMapElements() {
            return mapElements;
        }

        public void setColor(int color) {
            if (color == 'B') {
                this.color = MapFeature.B.color;
            } else if (color == 'W') {
                this.color = MapFeature.W.color;
            }
        }
    }

    static class TileInputStream extends DataInputStream {
        private ArrayList<String> labels;

        public TileInputStream(InputStream in) {
            super(in);
        }

        /**
         * Must run before readMapElement, which rejects every labelled element while the table is
         * null. The table is a big-endian int count followed by that many NUL-terminated UTF-8
         * strings; a negative count is rejected.
         */
        public void readAndRememberLabels() throws IOException {
            int size = readInt();
            if (size < 0) {
                throw new IOException("Invalid label count: " + size);
            }
            labels = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                String label = readCString();
                labels.add(label);
            }
        }

        public String readCString() throws IOException {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            for (;;) {
                // Reaching the end of the stream before a zero byte throws EOFException from
                // readByte.
                byte b = readByte();
                if (b == 0x00) {
                    break;
                }
                byteStream.write(b);
            }
            byte[] bytes = byteStream.toByteArray();
            return new String(bytes, "UTF-8");
        }

        public MapElement readMapElement() throws IOException {
            MapElement mapElement = null;
            String label = null;
            byte[] featureBytes = new byte[2];
            // Reading only the first byte separates a clean end of stream, which returns null,
            // from a truncated element, where readFully throws.
            int readBytes = read(featureBytes, 0, 1);
            if (-1 != readBytes) {
                readFully(featureBytes, 1, 1);
                // A set high bit in the first feature byte marks an unlabelled element and is
                // cleared before the feature lookup; otherwise a signed short index into the label
                // table follows.
                if (0x80 == (featureBytes[0] & 0x80)) {
                    featureBytes[0] ^= 0x80;
                } else {
                    short labelIndex = readShort();
                    if (labels == null || labelIndex < 0 || labelIndex >= labels.size()) {
                        throw new IOException("Invalid label index: " + labelIndex);
                    }
                    label = labels.get(labelIndex);
                }
                MapFeature mapFeature = MapFeature.valueOf(featureBytes);
                // Point count, then an absolute start point as two signed shorts; each further
                // point is a delta subtracted from the previous one.
                long length = readRunLengthUnsignedInt();

                int currentX = readShort();
                int currentY = readShort();
                Point startingPoint = new Point(currentX, currentY);
                mapElement = new MapElement(mapFeature, label, startingPoint);
                for (int i = 1; i < length; ++i) {
                    byte dx = readByte();
                    // A delta byte of -128 escapes to a full short: from x = 100, byte 5 gives 95,
                    // while -128 followed by 300 gives -200. Counts of 0 or 1 leave only the start
                    // point.
                    if (dx == -128) {
                        currentX -= readShort();
                    } else {
                        currentX -= dx;
                    }

                    byte dy = readByte();
                    if (dy == -128) {
                        currentY -= readShort();
                    } else {
                        currentY -= dy;
                    }
                    mapElement.lineTo(currentX, currentY);
                }
                mapElement.closePath();
            }
            return mapElement;
        }

        public long readRunLengthUnsignedInt() throws IOException {
            // Values below 0xFE are stored in the byte itself; 0xFE is followed by an unsigned
            // short and 0xFF by an int. For example, 0x2A reads as 42 and 0xFE 0x01 0x00 as 256.
            long size = readUnsignedByte();
            if (size == 0xfeL) {
                size = readUnsignedShort();
            } else if (size == 0xffL) {
                size = (readInt() & 0xffffffff);
            }
            return size;
        }
    }
}
