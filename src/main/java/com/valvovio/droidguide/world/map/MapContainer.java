/*
 * Hosts the map surface and keeps the shared MapBounds in step with it, so overlay layers that
 * position themselves from MapBounds follow the map. When init has set the surface, touches go
 * first to the places layer and then to the surface, and the surface's pan, zoom and region
 * callbacks copy its center and zoom back into bounds on the UI thread. Before init the view falls
 * back to its own GestureDetector, which drives bounds directly. Zoom values seen outside are one
 * higher than the surface's own zoom level, in every getter and setter here.
 */
package com.valvovio.droidguide.world.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.zentatec.ngx.SKMapSurfaceView;
import com.zentatec.ngx.listener.SKMapSurfaceListener;
import com.zentatec.ngx.model.SKPosition;
import com.zentatec.ngx.model.SKTrailType;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.Units;
import com.valvovio.droidguide.world.location.NameWithLocation;

import java.util.List;

import javax.annotation.Nonnull;

public class MapContainer extends FrameLayout implements SKMapSurfaceListener {
    private static final SKTrailType TRAIL_TYPE = new SKTrailType(false,new float[]{0.4f, 0.6f, 1f, 0.7f}, Units.dip(1) * 4);
    private static final int TILE_SIZE = 256;

    /**
     * We mimic view layout, where we describe translation and scale of map tiles.
     */
    final MapBounds bounds = new MapBounds(getContext());
    /**
     * Stays null until init; every method that checks it uses null to choose the GestureDetector
     * fallback over the surface.
     */
    SKMapSurfaceView zentatecMapView = null;
    View placesLayer;
    /**
     * Where the current gesture went down, kept so a later move can be measured against
     * movementThreshold.
     */
    private float actionDownX;
    private float actionDownY;
    /**
     * True while the places layer owns a live gesture: set on ACTION_DOWN, cleared once the finger
     * moves too far, which also keeps the later ACTION_UP from reaching the layer.
     */
    private boolean actionDownSent = false;
    private ImageButton markersButton;
    SurfaceListener surfaceListener = null;

    private final GestureDetector gestureDetector = createGestureDetector();
    /**
     * Compared against summed pixel distances in maybeSendEventToPlacesLayer.
     */
    private final float movementThreshold = calculateMovementThreshold();

    public MapContainer(Context context) {
        super(context);
    }

    public MapContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Units.dip(5) is computed once, when the field is initialised.
     */
    private float calculateMovementThreshold() {
        return Units.dip(5);
    }

    private GestureDetector createGestureDetector() {
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                bounds.zoomInAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any running fling on each new touch, but returns false so the down event
                // is not marked as consumed.
                bounds.stopFling();
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                bounds.animateFling(velocityX, velocityY);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                bounds.stopFling();
                // Scroll deltas give how far the content moved, so they are negated to move the
                // map with the finger.
                bounds.panByPixels(-dx, -dy);
                return true;
            }
        };
        return new GestureDetector(getContext(), gestureListener);
    }

    @Override
    public boolean dispatchTouchEvent(@Nonnull MotionEvent event) {
        boolean result;
        // With the surface present, the places layer sees the event first; the surface's answer is
        // the value returned.
        if (zentatecMapView != null) {   // zentatec
            maybeSendEventToPlacesLayer(event);
            result = zentatecMapView.dispatchTouchEvent(event);
        } else {
            // If a detector has consumed an event, we mustn't let another view receive it.
            if (gestureDetector.onTouchEvent(event)) {
                // A move the detector used for panning reaches the children as a cancel, so a
                // child that saw the down drops its press; the event keeps the cancel action
                // afterwards.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(event);
                }
            } else {
                super.dispatchTouchEvent(event);
            }
            // The fallback path always claims the event, so the parent keeps sending the rest of
            // the gesture here.
            result = true;
        }
        return result;
    }

    /**
     * Forwards the gesture to the places layer until it turns into a drag. Example with a
     * threshold of 5 pixels: down at (100,100), move to (103,103) gives 3+3=6 > 5, so children get
     * one cancel, the event goes on as a move, and the layer sees nothing more of this gesture.
     */
    private void maybeSendEventToPlacesLayer(MotionEvent event) {
        if (placesLayer != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                actionDownSent = true;
                actionDownX = event.getX();
                actionDownY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Distance is the sum of the x and y offsets, not the straight-line distance.
                if (actionDownSent && Math.abs(actionDownX - event.getX()) + Math.abs(actionDownY - event.getY()) > movementThreshold) {
                    actionDownSent = false;
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(event);
                    // The action is put back so the surface, which gets this same object next in
                    // dispatchTouchEvent, still sees a move.
                    event.setAction(MotionEvent.ACTION_MOVE);
                    return;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP && !actionDownSent) {
                return;
            }
            placesLayer.dispatchTouchEvent(event);
        }
    }

    /**
     * Surface callbacks may arrive off the main thread; view and bounds work is run at once on the
     * main looper or posted to this view otherwise.
     */
    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Needs placesLayer and markersButton, which only init sets, so this cannot run before init;
     * onRestoreInstanceState depends on that order.
     */
    final void setPlacesVisibility(boolean visible) {
        placesLayer.setVisibility(visible ? VISIBLE : INVISIBLE);
        markersButton.setImageResource(visible ? R.drawable.map_button_markers_hide : R.drawable.map_button_markers_show);
    }

    /**
     * The scale and zoom buttons are optional and checked for null; the sos and markers buttons
     * are dereferenced directly and must be in root.
     */
    private void setupButtons(final View root, final MapboxMapActivity activity) {
        Scale scale = (Scale) root.findViewById(R.id.scale);
        final View zoomInButton = root.findViewById(R.id.zoom_in_button);
        final View zoomOutButton = root.findViewById(R.id.zoom_out_button);
        if (scale != null) scale.setBounds(bounds);
        if (zoomInButton != null && zoomOutButton != null) {
            zoomInButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    bounds.zoomIn();
                }
            });
            zoomOutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    bounds.zoomOut();
                }
            });
            // Each change in bounds refreshes the zoom buttons, so their state follows pinch,
            // fling and double-tap zooms as well as clicks.
            bounds.addListener(new MapBounds.Listener() {
                @Override
                public void onBoundsUpdated(MapBounds bounds) {
                    bounds.updateZoomButtons(zoomInButton, zoomOutButton);
                }
            });
        }

        View helpMe = root.findViewById(R.id.sos_button);
        helpMe.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(App.get(), R.string.where_am_i_help, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        helpMe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.gotoMyLocation();
            }
        });

        placesLayer = findViewById(R.id.markers);
        markersButton = (ImageButton) root.findViewById(R.id.markers_button);
        markersButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(App.get(), R.string.toggle_markers, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        markersButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new visibility is the opposite of the current one.
                boolean isVisible = placesLayer.getVisibility() != VISIBLE;
                setPlacesVisibility(isVisible);
            }
        });
    }

    /**
     * The surface returns coordinates as {longitude, latitude}, so index 0 is longitude.
     */
    private static Location toLocation(double[] location) {
        double lng = location[0];
        double lat = location[1];
        Location result = new Location((String) null);
        result.setLatitude(lat);
        result.setLongitude(lng);
        return result;
    }

    public void clearTrailSegment() {
        if (zentatecMapView != null) {
            zentatecMapView.clearTrail();
        }
    }

    public MapBounds getBounds() {
        return bounds;
    }

    public Location getMapCenter() {
        if (zentatecMapView != null) {
            // Reads the center from the surface itself, so it reflects the map even when bounds
            // has not been updated yet.
            return toLocation(zentatecMapView.screenToGPS(getMeasuredWidth() / 2, getMeasuredHeight() / 2));
        } else {
            return bounds.getLocation();
        }
    }

    public float getZoom() {
        if (zentatecMapView != null) {
            // Example: surface level 12 is reported as 13; setZoom undoes the offset.
            return zentatecMapView.getZoomLevel() + 1;
        } else {
            return (float) bounds.getZoom();
        }
    }

    /**
     * Must run before touch, pan or zoom callbacks; those use zentatecMapView and surfaceListener
     * without null checks.
     */
    public void init(final View root, final SurfaceListener surfaceListener, final MapboxMapActivity activity) {
        // The surface listener is set before the map surface listener, so callbacks that arrive
        // once the surface is registered find surfaceListener set.
        this.surfaceListener = surfaceListener;
        zentatecMapView = (SKMapSurfaceView) findViewById(R.id.zentatec_map_surface);
        zentatecMapView.setTurnableMap(false);
        zentatecMapView.setMapSurfaceListener(this);
        placesLayer = findViewById(R.id.markers);

        // Bounds gets the surface as its coordinate translator, so overlays convert lat/lng with
        // the same projection the surface draws.
        bounds.setObeyBounds(false);
        bounds.setCoordinatesTranslator(zentatecMapView);

        setupButtons(root, activity);
    }

    /**
     * Returns false when there is no surface; with a surface and no arguments it returns true. All
     * locations must lie inside the box.
     */
    public boolean isInScreen(Location... locations) {
        boolean result = false;
        if (zentatecMapView != null) {
            double[] topLeft = zentatecMapView.screenToGPS(0, 0);    // lng, lat
            double[] bottomRight = zentatecMapView.screenToGPS(zentatecMapView.getWidth(), zentatecMapView.getHeight());  // lng, lat
            result = true;
            for (Location candidate : locations) {
                double candidateLat = candidate.getLatitude();
                double candidateLng = candidate.getLongitude();
                // Latitude grows towards the top of the screen.
                if (candidateLat < bottomRight[1] ||
                        candidateLat > topLeft[1] ||
                        candidateLng < topLeft[0] ||
                        candidateLng > bottomRight[0]) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onActionPan() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copies the surface's center into bounds before notifying, so listeners read the
                // new position.
                bounds.gotoLocation(getMapCenter());
                surfaceListener.onPan();
            }
        });
    }

    @Override
    public void onActionZoom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The +1 puts the surface level on the bounds zoom scale used by getZoom.
                bounds.requestMapZoom(zentatecMapView.getZoomLevel() + 1);
                surfaceListener.onZoom();
            }
        });
    }

    @Override
    public void onDebugInfo(double v, float v1, double v2, double v3) {
    }

    @Override
    public void onDoubleTap(float x, float y) {
        // Called directly on the surface, without runOnUiThread.
        zentatecMapView.zoomInAt(x, y);
    }

    @Override
    public void onDownloadFail() {
    }

    @Override
    public void onDownloadTiles() {
    }

    @Override
    public void onDownloadTilesFinished() {
    }

    @Override
    public void onLongPress(final float x, final float y) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surfaceListener.onLongPress(x, y);
            }
        });
    }

    /**
     * The given lat and lon are not used; center and zoom are read back from the surface, running
     * the pan and zoom updates in that order.
     */
    @Override
    public void onMapRegionChanged(double lat, double lon) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bounds.gotoLocation(getMapCenter());
                surfaceListener.onPan();
                bounds.requestMapZoom(zentatecMapView.getZoomLevel() + 1);
                surfaceListener.onZoom();
            }
        });
    }

    @Override
    public void onMetaDataDownloadFinished(int i) {

    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        // A state that is not a Bundle was not written by onSaveInstanceState and goes to super
        // unchanged.
        if (parcelable == null || !(parcelable instanceof Bundle)) {
            super.onRestoreInstanceState(parcelable);
        } else {
            Bundle bundle = (Bundle) parcelable;
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            // The key must match the one written in onSaveInstanceState; with no stored value the
            // markers are shown.
            setPlacesVisibility(bundle.getBoolean("map_markers_visibile", true));
        }
    }

    @Override
    public void onRotateMap(float v) {

    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle result = new Bundle();
        // The superclass state is nested under "super" so onRestoreInstanceState can unwrap it.
        result.putParcelable("super", super.onSaveInstanceState());
        result.putBoolean("map_markers_visibile", placesLayer.getVisibility() == VISIBLE);
        return result;
    }

    @Override
    public void onScreenOrientationChanged() {

    }

    @Override
    public void onSingleTap(float v, float v1) {
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        bounds.onSizeChanged(width, height);
        // Going back to the same center after the resize keeps that point at the middle of the new
        // size instead of wherever the old offsets leave it.
        bounds.gotoLocation(bounds.getCenterLat(), bounds.getCenterLng());
    }

    @Override
    public void onSurfaceCreated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The splash view must exist in this layout; it is hidden before listeners hear
                // the surface is ready.
                findViewById(R.id.splash).setVisibility(GONE);
                surfaceListener.onSurfaceCreated();
            }
        });
    }

    public Location screenToGps(float x, float y) {
        return toLocation(zentatecMapView.screenToGPS(x, y));
    }

    /**
     * Updates bounds and the surface together. Example: setZoom(13) records 13 in bounds and sets
     * the surface to level 12.
     */
    public void setZoom(float zoom) {
        bounds.requestMapZoom(zoom);
        zentatecMapView.setZoom(zoom - 1);
    }

    /**
     * Replaces any earlier trail with a single two-point line. If either end is off screen the map
     * zooms out one level only, once, so a far target may still lie outside the view.
     */
    public void showTrailSegment(Location from, NameWithLocation to) {
        if (zentatecMapView != null) {
            clearTrailSegment();
            List<SKPosition> segmentEnds = Lists.newArrayList();
            segmentEnds.add(new SKPosition(from.getLatitude(), from.getLongitude()));
            segmentEnds.add(new SKPosition(to.getLatitude(), to.getLongitude()));
            zentatecMapView.setTrailPoints(segmentEnds);
            zentatecMapView.setTrailType(TRAIL_TYPE);
            zentatecMapView.setShowTrail(true);
            if (!isInScreen(from, to.getLocation())) {
                setZoom(getZoom() - 1);
            }
        }
    }
}
