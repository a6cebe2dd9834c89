/*
 * Loads vector map tiles stored as UTF-8 text, with one map element per line. Each line names a
 * feature, a name and a comma-separated list of x:y vertices. The vertices become a closed path,
 * and every element parsed from the tile is collected into a TileData.
 */
package com.valvovio.droidguide.world.map;

import android.graphics.Point;
import android.graphics.RectF;

import com.google.common.io.Closeables;
import com.valvovio.droidguide.world.locationstore.LocationStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextVectorTileLoader extends VectorTileLoader {

  TextVectorTileLoader(LocationStore locationStore) {
    super(locationStore);
  }

  /**
   * Expects "x:y" integers; "10:20" gives Point(10, 20). A missing colon or a non-number throws.
   */
  private Point parsePoint(String val) {
    String[] split = val.split(":");
    int xVal = Integer.valueOf(split[0]);
    int yVal = Integer.valueOf(split[1]);
    return new Point(xVal, yVal);
  }

  @Override
  protected RectF getRectForCoordinatesInTile(Tile tile) {
    // The level terms cancel, so the scale is always 2^12 = 4096. Tile (3, 5) therefore spans
    // 12288 to 16384 in x and 20480 to 24576 in y.
    float scale = (float) Math.pow(2, (tile.level + 4) - (tile.level - 8));
    return new RectF(
        tile.x * scale,
        tile.y * scale,
        (tile.x + 1) * scale,
        (tile.y + 1) * scale);
  }

  @Override
  protected TileData loadTile(Tile tile) throws IOException {
    TileData tileData = new TileData(tile);
    BufferedReader bufferedReader = null;
    try {
      bufferedReader = new BufferedReader(new InputStreamReader(
          locationStore.loadTile(tile.level, tile.x, tile.y), "UTF-8"));
      String line;
      // A malformed line throws out of this loop, so the whole tile fails; the finally block still
      // closes the reader.
      while ((line = bufferedReader.readLine()) != null) {
        MapElement element = parseMapElement(line);
        tileData.addMapElement(element);
      }
    } finally {
      Closeables.closeQuietly(bufferedReader);
    }
    return tileData;
  }

  public MapElement parseMapElement(String line) {
    line = line.trim();
    String[] pieces = line.split("\\|");
    // The first field must match a MapFeature constant exactly, or valueOf throws
    // IllegalArgumentException.
    MapFeature feature = MapFeature.valueOf(pieces[0]);
    String name = pieces[1];
    // Vertices come from the fourth field. For "10:20,30:40,50:60" the path starts at (10,20),
    // draws lines to (30,40) and (50,60), then closes back to the start.
    String start = pieces[3];
    String[] vertices = start.split(",");
    Point startPoint = parsePoint(vertices[0]);
    MapElement mapElement = new MapElement(feature, name, startPoint);
    for (int i = 1; i < vertices.length; i++) {
      Point point = parsePoint(vertices[i]);
      mapElement.lineTo(point.x, point.y);
    }
    mapElement.closePath();
    return mapElement;
  }
}
