package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Preconditions;

/**
 * This view layer is responsible for drawing the map tiles on a virtual scale.
 * It schedules the loading of the tiles around the visible area and draws what has been loaded.
 */
public class TilesLayer extends View implements MapBounds.Listener {
  /**
   * For calculating the tiles we want to cache, by how many tiles do we overdraw the viewport?
   */
  private static final float EXTRA_TILES_TO_CACHE = 1.5F;

  private MapBounds bounds;
  protected int tileSize;
  protected TileDrawingTask tileDrawingTask = null;
  protected TileLoader tileLoader = null;
  protected final Handler handler = new Handler();
  private int cachedTilesWidth = 3;
  private int cachedTilesHeight = 3;

  public TilesLayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFocusable(true);
  }

  /**
   * Calculate the visible area in tile coordinates.
   * 
   * @return the tile rect
   */
  private Rect getVisibleTilesBox() {
    // Dividing the level pixel coordinate by tileSize gives the tile index.
    int centerTileX = bounds.lngToTileLevelX(bounds.getCenterLng()) / tileSize;
    int centerTileY = bounds.latToTileLevelY(bounds.getCenterLat()) / tileSize;

    Rect rect = new Rect();
    // Centred on the centre tile. With a width of 3, the box runs from c-1 to c+1.
    rect.left = centerTileX - cachedTilesWidth / 2;
    rect.top = centerTileY - cachedTilesHeight / 2;
    rect.right = rect.left + cachedTilesWidth - 1;
    rect.bottom = rect.top + cachedTilesHeight - 1;
    return rect;
  }

  private void scheduleBoxDrawing() {
    tileDrawingTask.scheduleTileLoading(bounds.getTilesLevel(), getVisibleTilesBox());
  }

  @Override
  protected void onAttachedToWindow() {
    // setTileLoader must have been called before the view is attached.
    Preconditions.checkNotNull(tileLoader, "MapContainer.init not called?");
    super.onAttachedToWindow();
    // The parent must be a MapContainer, or this cast throws.
    bounds = ((MapContainer) getParent()).getBounds();
    bounds.addListener(this);
    scheduleBoxDrawing();
  }

  @Override
  public void onBoundsUpdated(MapBounds b) {
    scheduleBoxDrawing();
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final Matrix origMatrix = canvas.getMatrix();
    // Draws in tile-level pixels. The original matrix is restored afterwards so later drawing is
    // unaffected.
    canvas.concat(bounds.getFromTilesLevelToViewportTransform());
    tileDrawingTask.drawWhatWeHave(canvas, bounds.getTilesLevel(), getVisibleTilesBox());
    canvas.setMatrix(origMatrix);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // For example, w=1080 with tileSize 256 gives 4.22 + 1.5 = 5.72, which rounds up to 6 tiles.
    cachedTilesWidth = (int) Math.ceil(w * 1f / tileSize + EXTRA_TILES_TO_CACHE);
    cachedTilesHeight = (int) Math.ceil(h * 1f / tileSize + EXTRA_TILES_TO_CACHE);
    scheduleBoxDrawing();
  }

  public void setTileDrawingTask(TileDrawingTask tileDrawingTask) {
    this.tileDrawingTask = tileDrawingTask;
    tileSize = tileDrawingTask.getTileSize();
  }

  public void setTileLoader(TileLoader tileLoader) {
    this.tileLoader = tileLoader;
  }
}
