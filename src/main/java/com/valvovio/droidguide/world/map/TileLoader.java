package com.valvovio.droidguide.world.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.io.IOException;

/**
 * Draws single tiles but not on a surface of its own.
 * Separates the knowledge about the location store and whether a tile is covered or not.
 */
public abstract class TileLoader {
  protected static final int TILE_SIZE = 256;

  /**
   * Draws a tile on an existing canvas.
   */
  protected abstract int drawTileOnCanvas(Tile tile, double zoom, Canvas canvas, int phase) 
      throws IOException;

  protected abstract RectF getRectForCoordinatesInTile(Tile tile);
  
  public abstract int getZoomInFlexibility();
  
  public abstract int getZoomOutFlexibility();
  
  protected final LocationStore locationStore;

  TileLoader(LocationStore locationStore) {
    this.locationStore = locationStore;
  }

  private Matrix getTransformToRect(Tile uncoveredTile,
      RectF rectInBigTile) {
    Matrix matrix = new Matrix();
    matrix.setRectToRect(getRectForCoordinatesInTile(uncoveredTile),
        rectInBigTile, Matrix.ScaleToFit.FILL);
    return matrix;
  }
  
  /* A tile is covered if its data is in the assets. Otherwise it is also covered if a tile
   * from a lower resolution, up to the zoom-in flexibility, is in the assets, or if one of its
   * four children from the next higher resolution is in the assets.
   */
  public boolean isTileCovered(Tile tile) {
    // Coverage is checked in this order: the tile itself, then up to getZoomInFlexibility coarser
    // ancestors, then the four direct children.
    if (locationStore.isTileInAssets(tile)) {
      return true;
    }
    for (int i = 1; i <= getZoomInFlexibility(); i++) {
      // p is 2^i. For example, i=2 maps x=13 to 13/4 = 3.
      int p = 1 << i;
      Tile newTile = new Tile(tile.level - i, tile.x / p, tile.y / p);
      if (locationStore.isTileInAssets(newTile)) {
        return true;
      }
    }
    // Only children one level further in are checked.
    for (int j = 0; j < 2; j++) {
      for (int i = 0; i < 2; i++) {
        Tile newTile = new Tile(tile.level + 1, tile.x * 2 + i, tile.y * 2 + j);
        if (locationStore.isTileInAssets(newTile)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Draw a tile on bitmap.
   * @return The new phase, or -1 if the phase couldn't be incremented.
   */
  public int loadTile(PhasedBitmap phasedBitmap, Tile uncoveredTile, double zoom)
      throws IOException {
    // Returning -1 once the tile is fully drawn keeps it from being queued again.
    if (phasedBitmap.isDrawn()) {
      return -1;
    }
    Log.d("Valvovio", "Rendering tile " + uncoveredTile + " for level " + zoom + " step " +
      phasedBitmap.getPhase());
    Canvas canvas = new Canvas(phasedBitmap.getBitmap());
    if (locationStore.isTileInAssets(uncoveredTile)) {
      // Draw the uncovered tile normally.
      canvas.setMatrix(getTransformToRect(uncoveredTile,
          new RectF(0, 0, TILE_SIZE, TILE_SIZE)));
      return drawTileOnCanvas(uncoveredTile, zoom, canvas, phasedBitmap.getPhase());
    }

    // Draw a part of an existing bigger tile
    for (int i = 1; i <= getZoomInFlexibility(); i++) {
      int scale = 1 << i;
      Tile coveredTile =
          new Tile(uncoveredTile.level - i, uncoveredTile.x / scale, uncoveredTile.y / scale);
      if (locationStore.isTileInAssets(coveredTile)) {
        Matrix matrix = getTransformToRect(coveredTile, 
            new RectF(0, 0, TILE_SIZE * scale, TILE_SIZE * scale));
        // Shifts the ancestor so that this tile's part lands at the origin. With scale 2, covered
        // x=3 and uncovered x=7, the shift is (6-7)*256 = -256.
        matrix.postTranslate((coveredTile.x * scale - uncoveredTile.x) * TILE_SIZE,
            (coveredTile.y * scale - uncoveredTile.y) * TILE_SIZE);
        canvas.setMatrix(matrix);
        return drawTileOnCanvas(coveredTile, zoom, canvas, phasedBitmap.getPhase());
      }
    }

    // Draw the first smaller tile that exists
    for (int j = 0; j < 2; j++) {
      for (int i = 0; i < 2; i++) {
        Tile coveredTile = new Tile(uncoveredTile.level + 1, uncoveredTile.x * 2 + i,
            uncoveredTile.y * 2 + j);
        if (locationStore.isTileInAssets(coveredTile)) {
          // There's the four smaller tiles, each of which is half the size of a tile.
          int x = i * TILE_SIZE / 2;
          int y = j * TILE_SIZE / 2;
          canvas.setMatrix(getTransformToRect(coveredTile,
              new RectF(x, y, x + TILE_SIZE / 2, y + TILE_SIZE / 2)));
          // REPLACE sets the clip to this child's area, so its drawing cannot spill outside that
          // area.
          canvas.clipRect(getRectForCoordinatesInTile(coveredTile), Region.Op.REPLACE);
          return drawTileOnCanvas(coveredTile, zoom, canvas, phasedBitmap.getPhase());
        }
      }
    }
    // -1 when no source tile exists in the assets.
    return -1;
  }
  
  public void clearCache() {
  }
}
