/*
 * Callbacks for map surface creation, long presses at screen coordinates, panning and zooming.
 */
package com.valvovio.droidguide.world.map;

public interface SurfaceListener {
  void onSurfaceCreated();

  void onLongPress(float x, float y);

  void onPan();

  void onZoom();
}
