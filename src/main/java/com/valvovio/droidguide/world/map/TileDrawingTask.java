package com.valvovio.droidguide.world.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Drawing and caching of tiles.
 * This class maintains a background task that loads single tiles and over the time draws them
 * on a bitmap which it stores in a cache. The bitmap can be used by clients for display purposes.
 */
public class TileDrawingTask {
  /**
   * The view is invalidated each time this many tiles have been drawn, or when the queue of
   * tiles to draw is empty.
   */
  private static final int STEPS = 3;
  
  /**
   * Tiles that need to be loaded onto the bitmap are put here. The priority queue keeps
   * tiles with a lower phase at the top. Inside the same phase, the tile that is closest to the
   * center of the cached tiles box has priority.
   */
  protected final PriorityBlockingQueue<TileDrawingInfo> tilesToDraw =
      new PriorityBlockingQueue<TileDrawingInfo>();
  
  /**
   * A map of tile to bitmap. The contents of the bitmap are information about the tile. 
   * {@link Tile}'s hashCode and equals methods need to be implemented sanely.
   */
  protected final ConcurrentHashMap<Tile, PhasedBitmap> cache =
      new ConcurrentHashMap<Tile, PhasedBitmap>(16, .75f, 1);

  /**
   * Set by stopBackgroundJob. The worker checks it after each poll, then leaves its loop and puts
   * the tile it was holding back in the queue.
   */
  protected final AtomicBoolean cancelled = new AtomicBoolean(false);

  /** The thread started by the latest runBackgroundJob. */
  private volatile Thread worker = null;

  /**
   * -1 until the first scheduleTileLoading, so the first call always counts as a change of level.
   */
  int cachedTilesLevel = -1;
  /**
   * Null until the first scheduleTileLoading. add reads it, so tiles can only be queued after a
   * box has been scheduled.
   */
  private Rect cachedTilesBox = null;

  protected final int tileSize;
  SoftReference<View> view;

  TileLoader tileLoader;

  public TileDrawingTask(TileLoader tileLoader, int tileSize) {
    this.tileLoader = tileLoader;
    this.tileSize = tileSize;
  }

  /**
   * Adds a tile to be drawn. If the tile is outside the cachedTileBox, then it is ignored.
   */
  private void add(Tile tile, double zoom, double dist, int phase) {
    // -1 means the loader could not advance the phase. The tile is then finished and is not queued
    // again.
    if (phase == -1) {
      return;
    }
    // The box is inclusive on all four sides, the same as in visitTilesBox.
    if (tile.x < cachedTilesBox.left || tile.x > cachedTilesBox.right || tile.y < cachedTilesBox
        .top || tile.y > cachedTilesBox.bottom) {
      return;
    }
    TileDrawingInfo tdi = new TileDrawingInfo(tile, zoom, dist, phase);
    tilesToDraw.add(tdi);
  }
  
  /**
   * Adds a tile to be drawn. If the tile is outside the cached box, then it is ignored.
   * Also looks up the phase in the cache.
   */
  final void add(Tile tile, int level, double dist) {
    PhasedBitmap phasedBitmap = cache.get(tile);
    // A tile not yet cached starts at phase 0, so it sorts ahead of tiles that are already partly
    // drawn.
    add(tile, level, dist, phasedBitmap == null ? 0 : phasedBitmap.getPhase());
  }
  
  /**
   * Loads a tile into the cache. If successful, the phased bitmap will be updated.
   * @return true if we could load tile, false if something went wrong.
   */
  final boolean draw(TileDrawingInfo tileDrawingInfo) {
    // The bitmap is created on the first draw only. If allocation fails, the polled tile is not
    // put back in the queue.
    PhasedBitmap phasedBitmap = cache.get(tileDrawingInfo.tile);
    if (phasedBitmap == null) {
      Bitmap bitmap = createBitmap(tileDrawingInfo.tile);
      if (bitmap == null) {
        return false;
      }
      phasedBitmap = new PhasedBitmap(bitmap);
      cache.put(tileDrawingInfo.tile, phasedBitmap);
    }
    int newPhase;
    try {
      // The loader draws onto the same cached bitmap, and the phase is recorded only if it returns
      // without an exception.
      newPhase = tileLoader.loadTile(phasedBitmap, tileDrawingInfo.tile, tileDrawingInfo.zoom);
      phasedBitmap.setPhase(newPhase);
    } catch (IOException e) {
      return false;
    } catch (RuntimeException e) {
      Log.w("Valvovio", e);
      return false;
    }
    // The tile is queued again with its new phase so its next step competes by phase. A phase of
    // -1 is ignored by add.
    add(tileDrawingInfo.tile, tileDrawingInfo.zoom, tileDrawingInfo.dist, newPhase);
    return true;
  }

  final int getEmptyTileColor(Tile tile) {      
    return tileLoader.isTileCovered(tile) ? COLOR_EMPTY_COVERED_TILE : COLOR_EMPTY_UNCOVERED_TILE;
  }

  /**
   * The rect is inclusive. The distance is Euclidean, in tiles, from the box centre. For example,
   * in box 0..2 x 0..2 the centre is (1,1), so tile (0,0) gets sqrt(2), about 1.41.
   */
  private static void visitTilesBox(int level, Rect rect, TileVisitor tileVisitor) {
    double centerI = (rect.left + rect.right) / 2.0;
    double centerJ = (rect.top + rect.bottom) / 2.0;
    for (int j = rect.top; j <= rect.bottom; j++) {
      for (int i = rect.left; i <= rect.right; i++) {
        Tile tile = new Tile(level, i, j);
        double distFromCenter =
            Math.sqrt((i - centerI) * (i - centerI) + (j - centerJ) * (j - centerJ));
        tileVisitor.visitTile(tile, distFromCenter);
      }
    }
  }

  /**
   * Drops only pending work. Cached bitmaps stay in place.
   */
  public void clear() {
    tilesToDraw.clear();
  }

  /**
   * Each entry is removed before its bitmap is recycled, so a later lookup no longer returns that
   * bitmap.
   */
  public void clearCache() {
    Iterator<Map.Entry<Tile, PhasedBitmap>> iterator = cache.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Tile, PhasedBitmap> entry = iterator.next();
      // Removes the entry from the internal map.
      iterator.remove();
      // Recycles the bitmap.
      entry.getValue().recycle();
    }
  }

  /**
   * Creates a new bitmap. This can return null if we run out of memory.
   */
  protected Bitmap createBitmap(Tile tile) {
    // RGB_565 has no alpha channel and uses two bytes per pixel.
    Bitmap bitmap = null;
    try {
      bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
    } catch (OutOfMemoryError e) {
      // Returning null tells callers to skip caching this tile.
      Log.w("Valvovio", "Ran out of memory allocating new bitmap. Cached bitmaps are " + cache, e);
      return null;
    }
    Paint paint = new Paint();
    paint.setColor(getEmptyTileColor(tile));
    bitmap.eraseColor(COLOR_EMPTY_COVERED_TILE);
    return bitmap;
  }

  /**
   * Tiles with no entry, no bitmap or a recycled bitmap are filled with the empty colour instead.
   * Positions are in tile-level pixels: with tileSize 256, x=3 covers 768 to 1024.
   */
  public void drawWhatWeHave(final Canvas canvas, int level, Rect box) {
    final Paint emptyTilePaint = new Paint();
    emptyTilePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    visitTilesBox(level, box, new TileVisitor() {
      @Override
      public void visitTile(@Nonnull Tile tile, double dist) {
        PhasedBitmap phasedBitmap = cache.get(tile);
        if (phasedBitmap == null 
            || phasedBitmap.getBitmap() == null 
            || phasedBitmap.getBitmap().isRecycled()) {
          emptyTilePaint.setColor(getEmptyTileColor(tile));
          canvas.drawRect(tile.x * tileSize, tile.y * tileSize,
              tile.x * tileSize + tileSize, tile.y * tileSize + tileSize, emptyTilePaint);
        } else {
          canvas.drawBitmap(phasedBitmap.getBitmap(), tile.x * tileSize, tile.y * tileSize, null);
        }
      }
    });
  }

  public int getTileSize() {
    return tileSize;
  }

  public void runBackgroundJob() {
    Log.d("Valvovio", "Starting drawing job.");
    Thread current = worker;
    if (current != null && current.isAlive() && !cancelled.get()) {
      Log.d("Valvovio", "A drawing job is already running.");
      return;
    }
    cancelled.set(false);
    worker = new Thread() {
      @Override
      public void run() {
        // Counts tiles drawn since the last invalidation.
        int drawnTiles = 0;
        TileDrawingInfo tileDrawingInfo = null;
        while (true) {
          try {
            // The 2-second timeout lets the loop recheck cancelled while the queue stays empty.
            tileDrawingInfo = tilesToDraw.poll(2, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            return;
          }
          if (cancelled.get() || worker != this) {
            break;
          }
          
          // Draws it, and when a tile requires more work, adds that work to the queue.
          if (tileDrawingInfo != null && draw(tileDrawingInfo)) {
            drawnTiles++;          
            // Invalidates once every STEPS tiles, or when the queue drains, to limit the number of
            // redraws.
            if (drawnTiles % STEPS == 0 || tilesToDraw.isEmpty()) {
              drawnTiles = 0;
              if (view == null) {
                // Without a view there is nothing to invalidate, so the loop goes on drawing.
                continue;
              }
              View v = view.get();
              if (v != null) {
                v.postInvalidate();
              }
            }
          }
        }
        
        // Put the tile we were working on in the queue again.
        if (tileDrawingInfo != null) {
          // The tile taken by the last poll is put back so that a later job can resume it.
          tilesToDraw.put(tileDrawingInfo);
        }
      }
    };
    worker.start();
  }

  /**
   * Synchronized so that the level and box fields are replaced together. Nothing happens if both
   * the level and the box are unchanged.
   */
  synchronized void scheduleTileLoading(final int newCachedTileLevel, Rect newCachedTilesBox) {
    if (cachedTilesLevel != newCachedTileLevel || !newCachedTilesBox.equals(cachedTilesBox)) {
      final int previousTilesLevel = cachedTilesLevel;
      cachedTilesLevel = newCachedTileLevel;
      // A copy, so later changes to the caller's Rect do not move the cached box.
      cachedTilesBox = new Rect(newCachedTilesBox);      
      // Work queued for the old box is dropped before the new box is queued.
      clear();
      if (newCachedTileLevel == previousTilesLevel + 1) {
        // Going from a smaller scale factor to a bigger one. 
        visitTilesBox(newCachedTileLevel, newCachedTilesBox, new TileVisitor() {          
          @Override
          public void visitTile(@Nonnull Tile tile, double dist) {
            if (!tileLoader.isTileCovered(tile)) {
              return;
            }
            // Stretch the parent tile into this one
            Tile parent = new Tile(previousTilesLevel, tile.x / 2, tile.y / 2);
            PhasedBitmap parentPhasedBitmap = cache.get(parent);
            if (parentPhasedBitmap != null) {
              Bitmap bitmap = createBitmap(tile);
              if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.scale(2.0f, 2.0f);
                // Odd children are shifted by half a tile in parent space. With tileSize 256 and
                // an odd x, left is -128, which becomes -256 after the 2x scale, so the right half
                // of the parent shows.
                float left = -(tileSize / 2f) * (tile.x % 2);
                float top = -(tileSize / 2f) * (tile.y % 2);
                canvas.drawBitmap(parentPhasedBitmap.getBitmap(), left, top, null);
                PhasedBitmap phasedBitmap = new PhasedBitmap(bitmap);
                cache.put(tile, phasedBitmap);
                // From a scaled up tile we can draw one additional step.
                phasedBitmap.setPhase(2);
              }
              // visitTilesBox goes row by row, so the (odd, odd) child is the last of the four to
              // be visited. The parent is freed after it.
              if (tile.x % 2 == 1 && tile.y % 2 == 1) {
                // We're the last of the 4 children of the parent. Remove the parent.
                cache.remove(parent);
                parentPhasedBitmap.recycle();
              }
            }
            add(tile, newCachedTileLevel, dist);
          }
        });
      } else if (newCachedTileLevel == previousTilesLevel - 1) {
        // Going from a bigger scale factor to a smaller one.
        visitTilesBox(newCachedTileLevel, newCachedTilesBox, new TileVisitor() {
          @Override
          public void visitTile(@Nonnull Tile tile, double dist) {
            if (!tileLoader.isTileCovered(tile)) {
              return;
            }
            // In this case multiple children tiles need to be contracted.
            PhasedBitmap phasedBitmap = cache.get(tile);
            if (phasedBitmap == null) {
              Bitmap bitmap = createBitmap(tile);
              if (bitmap != null) {
                phasedBitmap = new PhasedBitmap(bitmap);
                cache.put(tile, phasedBitmap);
              }
            }
            if (phasedBitmap != null) {
              boolean alreadyContracted = false;
              for (int j = 0; j < 2; j++) {
                for (int i = 0; i < 2; i++) {
                  // The children are at indices 2x+i and 2y+j, one level further in.
                  Tile child = new Tile(previousTilesLevel, tile.x * 2 + i, tile.y * 2 + j);
                  PhasedBitmap childPhasedBitmap = cache.get(child);
                  if (childPhasedBitmap == null) {
                    continue;
                  }
                  Canvas canvas = new Canvas(phasedBitmap.getBitmap());
                  // At half scale, child i,j drawn at i*tileSize lands in quadrant i*tileSize/2 of
                  // the target.
                  canvas.scale(.5f, .5f);
                  canvas.drawBitmap(childPhasedBitmap.getBitmap(), i * tileSize, j * tileSize, null);
                  cache.remove(child);
                  childPhasedBitmap.recycle();
                  alreadyContracted = true;
                }
              }
              // When any child was contracted into this tile, it skips ahead to phase 2.
              if (alreadyContracted) {
                phasedBitmap.setPhase(2);
              }
            }              
            add(tile, newCachedTileLevel, dist);
          }
        });
      } else {
        // Everything's new, start from scratch.
        visitTilesBox(newCachedTileLevel, newCachedTilesBox, new TileVisitor() {
          @Override
          public void visitTile(@Nonnull Tile tile, double dist) {
            if (tileLoader.isTileCovered(tile)) {
              add(tile, newCachedTileLevel, dist);
            }
          }
        });          
      }

      // Purge the cache from unused tiles.
      Iterator<Map.Entry<Tile, PhasedBitmap>> iterator = cache.entrySet().iterator();
      // Any entry not inside the new box on the new level is removed, and its bitmap is recycled.
      while (iterator.hasNext()) {
        Map.Entry<Tile, PhasedBitmap> entry = iterator.next();
        if (!entry.getKey().isInRectOnLevel(newCachedTileLevel, newCachedTilesBox)) {
          // Removes the entry from the internal map.
          iterator.remove();
          // Recycles the bitmap.
          entry.getValue().recycle();
        }
      }
    }
  }

  /**
   * The given view is invalidated whenever some more work for a tile is done.
   */
  public void setViewToInvalidateWhenDone(View view) {
    // A soft reference, so this task does not keep the view in memory on its own.
    this.view = new SoftReference<View>(view);
  }

  public void stopBackgroundJob() {
    cancelled.set(true);
  }
  
  // The empty tile color if the tile is covered.
  private static final int COLOR_EMPTY_COVERED_TILE = 0xFFC0C0C0;
  // The empty tile color if the tile is not covered.
  private static final int COLOR_EMPTY_UNCOVERED_TILE = 0xFF808080;

  /**
   * Immutable object representing parameters for tile drawing.
   */
  public static class TileDrawingInfo implements Comparable<TileDrawingInfo> {
    /** Which tile to draw. */
    @Nonnull
    final Tile tile;
    final double zoom;
    
    /** Distance from this tile to the center of the cache box. */
    final double dist;
    
    /** 
     *  Which phase do we need to ensure is done. This is the phase of the tile in the cache
     *  when this object is added to the queue of tiles to draw.
     */
    private final int phase;

    public TileDrawingInfo(Tile tile, double zoom, double dist, int phase) {
      Preconditions.checkNotNull(tile);
      this.tile = tile;
      this.zoom = zoom;
      this.dist = dist;
      this.phase = phase;
    }
    
    /**
     * Drawing infos involving tiles with lower phase numbers have higher priority.
     * After that, inside the same phase, drawing infos closer to 0 have higher priority.
     */
    @Override
    public int compareTo(TileDrawingInfo another) {
      // Lower phase comes first. Within the same phase, the lower distance comes first.
      int result;
      if (phase > another.phase) {
        result = 1;
      } else if (phase < another.phase) {
        result = -1;
      } else if (dist == another.dist) {
        result = 0;
      } else if (dist > another.dist) {
        result = 1;
      } else {
        result = -1;
      }
      return result;
    }

    @Override
    public boolean equals(Object o) {
      if (o == null) {
        return false;
      }
      if (!(o instanceof TileDrawingInfo)) {
        return false;
      }
      TileDrawingInfo info = (TileDrawingInfo) o;
      return tile.equals(info.tile) && zoom == info.zoom;
    }

    @Override
    public int hashCode() {
      // Good enough as we won't be putting big number of these in Hash collections.
      return tile.hashCode() * 37 + (int) zoom;
    }
  }

  /** Visitor of tiles. */
  interface TileVisitor {
    // dist is the distance of the tile to the center.
    void visitTile(@Nonnull Tile tile, double dist);
  }
}
