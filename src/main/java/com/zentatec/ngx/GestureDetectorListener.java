/*
 * Turns gestures recognized by the map view's GestureDetector into map actions. Scrolls drag the
 * renderer. Double taps, long presses and confirmed single taps are passed as screen coordinates
 * to the view's surface listener when one is set. Along the way it writes the view's
 * afterDoubleTap and afterLongPress flags and the time of the last scroll.
 */
package com.zentatec.ngx;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Forwards the gesture events of the map view to the renderer and the map surface listener.
 */
class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

	private final SKMapSurfaceView mapView;

	GestureDetectorListener(SKMapSurfaceView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		mapView.afterDoubleTap = true;
		if (mapView.mapSurfaceListener != null) {
			mapView.mapSurfaceListener.onDoubleTap(e.getX(), e.getY());
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		mapView.afterLongPress = true;
		if (mapView.mapSurfaceListener != null) {
			mapView.mapSurfaceListener.onLongPress(e.getX(), e.getY());
		}
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
		// A drag counts as one-finger only when both the start event and the current event have a
		// single pointer. The distances are negated because Android reports them as previous
		// position minus current position.
		final boolean oneFinger = e1.getPointerCount() == 1 && e2.getPointerCount() == 1;
		mapView.mapRenderer.drag(-distanceX, -distanceY, oneFinger);
		// The nanosecond time of the last scroll, which onSingleTapUp measures against.
		mapView.mLastNonTapTouchEventTimeNS = System.nanoTime();
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (mapView.mapSurfaceListener != null) {
			mapView.mapSurfaceListener.onSingleTap(e.getX(0), e.getY(0));
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Dividing by 1e9 converts nanoseconds to seconds; for example, 250,000,000 ns gives 0.25
		// s.
		final float duration = (float) (System.nanoTime() - mapView.mLastNonTapTouchEventTimeNS) / 1000000000.0f;
		if (duration < 0.3f) {
		}
		return true;
	}

}
