/*
 * Draws the user's GPS position on the map as a circle sized by the fix accuracy, plus a ray
 * pointing in the sensor direction when one is known. It stays hidden until the first
 * locationUpdated, which shows it and registers it with DirectionRequester. Position and scale
 * come from the parent MapContainer's MapBounds, and any bounds change, new location or new
 * direction only triggers a redraw. Leaving the window unregisters it from the direction sensor.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.valvovio.droidguide.sensors.DirectionRequester;
import com.valvovio.droidguide.world.Units;

public class MyLocationLayer extends View implements DirectionRequester.Listener, MapBounds.Listener {

    private static final int FILL_COLOR = 0x22AA11AA;
    private static final int STROKE_COLOR = 0xDDAA11AA;
    private static final int MAX_ACCURACY_PIXELS = 240;

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Float.MIN_VALUE is a sentinel that onDraw checks before drawing the ray.
     */
    protected float angle = Float.MIN_VALUE; // in degrees, Float.MIN_VALUE while no direction is known
    private MapBounds bounds;
    private DirectionRequester directionRequester;

    private Location gpsLocation;

    public MyLocationLayer(Context context) {
        this(context, null);
    }

    public MyLocationLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLocationLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fillPaint.setColor(FILL_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(STROKE_COLOR);
        strokePaint.setStrokeWidth(Units.dip(1.3f));
        rayPaint.setStrokeWidth(Units.dip(2));
        rayPaint.setColor(STROKE_COLOR);
        setVisibility(GONE);

        directionRequester = DirectionRequester.get();
    }

    /**
     * Clamps the accuracy radius to 10..MAX_ACCURACY_PIXELS so the circle stays visible when
     * zoomed out and bounded when zoomed in. Example: 4 px becomes 10, 500 px becomes 240.
     */
    private int getLocationAccuracyInPixels(float accuracyMeters) {
        float result = (float) bounds.pixelsForMeters(accuracyMeters);

        if (result < 10) {
            result = 10;
        } else if (result > MAX_ACCURACY_PIXELS) {
            result = MAX_ACCURACY_PIXELS;
        }
        return (int) result;
    }

    @Override
    public void directionUpdated(float angle) {
        this.angle = angle;
        invalidate();
    }

    public void locationUpdated(final Location gpsLocation) {
        // Only the first fix shows the view and starts the sensor; later fixes only replace the
        // location and redraw.
        if (this.gpsLocation == null) {
            setVisibility(VISIBLE);
            startSensor();
        }

        this.gpsLocation = gpsLocation;
        invalidate();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bounds = ((MapContainer) getParent()).getBounds();
        bounds.addListener(this);
        // Calling the listener once here makes the first draw after attaching use the current
        // bounds.
        onBoundsUpdated(bounds);
    }

    @Override
    public void onBoundsUpdated(MapBounds bounds) {
        invalidate();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSensor();
    }

    protected void onDraw(Canvas canvas) {
        if (gpsLocation != null) {
            float[] viewportPosition = new float[2];
            bounds.toViewport(gpsLocation, viewportPosition);
            float x = viewportPosition[0];
            float y = viewportPosition[1];

            // The circle's radius is at most MAX_ACCURACY_PIXELS, so a center farther than that
            // beyond any edge cannot reach the view and drawing is skipped.
            if (x < -MAX_ACCURACY_PIXELS || x > getWidth() + MAX_ACCURACY_PIXELS ||
                    y < -MAX_ACCURACY_PIXELS || y > getHeight() + MAX_ACCURACY_PIXELS) {
                return;
            }
            // Translating to the position lets the circle and ray be drawn around the origin.
            canvas.translate(x, y);
            int accuracyQuantity = getLocationAccuracyInPixels(gpsLocation.getAccuracy());
            canvas.drawCircle(0, 0, accuracyQuantity, fillPaint);
            canvas.drawCircle(0, 0, accuracyQuantity, strokePaint);
            if (angle != Float.MIN_VALUE) {
                // The ray is built pointing up (negative y) and rotated by angle degrees,
                // clockwise on a canvas, so its tip reaches the edge of the circle.
                canvas.rotate(angle);
                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(2, 2);
                path.lineTo(0, -accuracyQuantity);
                path.lineTo(-2, 2);
                path.lineTo(0, 0);
                canvas.drawPath(path, rayPaint);
            }
        }
    }

    /**
     * Only registers while visible, so a view that has not had a location yet does not listen to
     * direction updates.
     */
    public void startSensor() {
        if (getVisibility() == VISIBLE) {
            directionRequester.addListener(this);
        }
    }

    public void stopSensor() {
        directionRequester.removeListener(this);
    }
}
