package com.valvovio.droidguide.world.map;

import android.graphics.Rect;

/**
 * One map tile: XYZ Web-Mercator numbering, 256 px, x growing east and y growing south. Level 0
 * is one tile for the whole world; level n has 2^n by 2^n tiles.
 */
public class Tile {
  public final int level;
  public final int x;
  public final int y;

  public Tile(int level, int x, int y) {
    this.level = level;
    this.x = x;
    this.y = y;
  }

  /**
   * Whether this tile, seen on the given level, falls inside the box of tile numbers of that level
   * (edges included). A tile of a deeper level is seen as its ancestor, one of a higher level as
   * its top-left descendant.
   */
  public boolean isInRectOnLevel(int otherLevel, Rect box) {
    int tx;
    int ty;
    if (otherLevel <= level) {
      // Shifting down by the level gap gives the ancestor: tile 12/2050/1363 seen on level 10 is
      // 10/512/340.
      tx = x >> (level - otherLevel);
      ty = y >> (level - otherLevel);
    } else {
      // Shifting up gives the top-left descendant: tile 10/512/340 seen on level 12 is
      // 12/2048/1360.
      tx = x << (otherLevel - level);
      ty = y << (otherLevel - level);
    }
    // All four edges of the box are inclusive.
    return tx >= box.left && tx <= box.right && ty >= box.top && ty <= box.bottom;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Tile)) {
      return false;
    }
    Tile other = (Tile) o;
    return level == other.level && x == other.x && y == other.y;
  }

  @Override
  public int hashCode() {
    // Built from the same three fields as equals, so equal tiles always hash alike.
    return (level * 31 + x) * 31 + y;
  }

  @Override
  public String toString() {
    return level + "/" + x + "/" + y;
  }
}
