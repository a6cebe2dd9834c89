/*
 * Draws raster map tiles. It reads the stored bytes for a tile's level, x and y from the location
 * store, decodes them as a bitmap and draws it at the canvas origin. The tile's rectangle is the
 * full tile in pixel space.
 */
package com.valvovio.droidguide.world.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.common.io.Closeables;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.io.IOException;
import java.io.InputStream;

public class JpegTileLoader extends TileLoader {

  JpegTileLoader(LocationStore locationStore) {
    super(locationStore);
  }

  @Override
  protected int drawTileOnCanvas(Tile tile, double scaleLevel, Canvas canvas, int phase)
      throws IOException {
    InputStream is = null;
    Bitmap bitmap;
    try {
      is = locationStore.loadTile(tile.level, tile.x, tile.y);
      // Data that cannot be decoded gives a null bitmap, so nothing is drawn and no exception is
      // raised.
      bitmap = BitmapFactory.decodeStream(is);
    } finally {
      // Closes the stream even when loadTile or decoding throws; closeQuietly also accepts a null
      // stream.
      Closeables.closeQuietly(is);
    }
    if (bitmap != null) {
      canvas.drawBitmap(bitmap, 0, 0, null);
    }
    // Returns -1 whether or not a bitmap was drawn.
    return -1;
  }

  @Override
  protected RectF getRectForCoordinatesInTile(Tile tile) {
    return new RectF(0, 0, TILE_SIZE, TILE_SIZE);
  }

  @Override
  public int getZoomInFlexibility() {
    return 1;
  }

  @Override
  public int getZoomOutFlexibility() {
    return 1;
  }
}
