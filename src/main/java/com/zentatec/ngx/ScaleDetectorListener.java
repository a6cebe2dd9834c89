/*
 * Turns pinch gestures into renderer zoom calls and marks the view as zooming. On the Nexus 4
 * model, the scale factor is pushed further from 1 by a boost that onScaleBegin sets to 0.05 and
 * each onScale lowers by 0.003.
 */
package com.zentatec.ngx;

import android.os.Build;
import android.view.ScaleGestureDetector;

class ScaleDetectorListener implements ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Reference to currently using map view
	 */
	final SKMapSurfaceView mapView;

	ScaleDetectorListener(SKMapSurfaceView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		mapView.mapZooming = true;
		float scaleFactor = detector.getScaleFactor();
		if (Build.MODEL.equals("Nexus 4")) {
			if (scaleFactor > 1) {
				// For example, the first call after a begin with a factor of 1.02 zooms by 1.07,
				// and the boost drops to 0.047.
				scaleFactor += mapView.mScaleCounter;
			} else {
				scaleFactor -= mapView.mScaleCounter;
			}
			if (mapView.mScaleCounter > 0) {
				mapView.mScaleCounter -= 0.003f;
			} else {
				mapView.mScaleCounter = 0;
			}
		}
		mapView.mapRenderer.zoom(scaleFactor);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mapView.mScaleCounter = 0.05f;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

}
