/*
 * Lays out child views at geographic positions: each child's LayoutParams hold a latitude and
 * longitude, and every layout pass converts them to screen pixels through the MapBounds shared by
 * the parent MapContainer. The layout registers as a bounds listener when attached and asks for a
 * new layout on each bounds change, so children follow pans and zooms.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MapLayerLayout extends ViewGroup implements MapBounds.Listener {

	protected MapBounds bounds;

	public MapLayerLayout(Context context) {
		super(context);
	}

	public MapLayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MapLayerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The parent must be a MapContainer; any other parent makes the cast fail when the view is
		// attached.
		bounds = ((MapContainer) getParent()).getBounds();
		bounds.addListener(this);
	}

	@Override
	public void onBoundsUpdated(MapBounds bounds) {
		requestLayout();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			if (view.getVisibility() != View.GONE) {
				LayoutParams lp = (LayoutParams) view.getLayoutParams();
				// toViewport writes the pixel position into the child's own cachedPosition array,
				// which the getters below read back.
				bounds.toViewport(lp.latitude, lp.longitude, lp.cachedPosition);
				// Anchors are fractions of the child's size marking which of its points sits on
				// the location. Example: anchor (0.5, 1), size 40x60, position (200, 300) gives a
				// left of 200-20=180 and a top of 300-60=240.
				int x = (int) (lp.anchorX * view.getMeasuredWidth());
				int y = (int) (lp.anchorY * view.getMeasuredHeight());
				int xx = lp.getCachedPositionX() - x;
				int yy = lp.getCachedPositionY() - y;
				view.layout(xx, yy, xx + view.getMeasuredWidth(), yy + view.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first because onLayout needs their measured sizes; this view's own
		// size comes from the parent's specs.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		requestLayout();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Params made here, or from other params or XML, place the child at latitude 0, longitude
		// 0 with a top-left anchor until the caller sets real values.
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, 0, 0);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		ViewGroup.LayoutParams base = new ViewGroup.LayoutParams(getContext(), attrs);
		return new LayoutParams(base.width, base.height, 0, 0);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public double latitude;
		public double longitude;

		public float anchorX = 0f;
		public float anchorY = 0f;

		public float[] cachedPosition = new float[2];

		public LayoutParams(int width, int height, double latitude, double longitude) {
			super(width, height);
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public LayoutParams(int width, int height, double latitude, double longitude, float anchorX, float anchorY) {
			super(width, height);
			this.latitude = latitude;
			this.longitude = longitude;
			this.anchorX = anchorX;
			this.anchorY = anchorY;
		}

		/**
		 * The cast drops the fraction, so 12.9 becomes 12 and -0.5 becomes 0.
		 */
		public int getCachedPositionX() {
			return (int) cachedPosition[0];
		}

		public int getCachedPositionY() {
			return (int) cachedPosition[1];
		}
	}
}
