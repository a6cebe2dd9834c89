/*
 * Shows a vector map for the current location in either "poi" mode, bounded by the location's own
 * tile box and min to max zoom, or "loc" mode, fixed to the root location's around box and zoom.
 * onCreate wires the views and reuses a tile loader and drawing task retained across configuration
 * changes. It then sets bounds, zoom range and initial position in that order. A touch listener
 * records the map position of each touch so the long-press context menu can offer places near that
 * point.
 */
package com.valvovio.droidguide.world.map;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.valvovio.droidguide.world.location.LocationSnippet;

public class VectorMapActivity extends MapActivity {
    /**
     * Map position of the latest touch on placesLayer; stays null until the first touch, which the
     * context menu checks for.
     */
    Location lastTouchLocation;

    private TilesLayer mapView;

    /**
     * Starts from the mode's base zoom and adds 2 when the focus is something other than a
     * LocationSnippet. For example, a poi with min zoom 14 focused on a single place opens at 16;
     * an unknown mode yields 0.
     */
    protected int getInitialZoom() {
        LocationSnippet location = getLocation();
        int zoom = 0;
        if ("poi".equals(mode)) {
            zoom = location.getMinZoom();
        }
        if ("loc".equals(mode)) {
            zoom = locationStore.getRootLocation().getAroundZoom();
        }
        if (focus != null && !(focus instanceof LocationSnippet)) {
            zoom += 2;
        }
        return zoom;
    }

    @Override
    protected void gotoLocation(Location location) {
        bounds.gotoLocation(location);
    }

    @Override
    protected void loadPlaces() {
        loadPlaces(1300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.map);
        this.mapView = (TilesLayer) findViewById(R.id.map);
        super.onCreate(savedInstanceState);

        // Cache location in touch events.
        placesLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastTouchLocation = bounds.getLocationAt(event.getX(), event.getY());
                return false; // Allow other touch events to continue to be received.
            }
        });

        // Setup context menu for long clicks and long taps.
        registerForContextMenu(placesLayer);
        registerForContextMenu(mapView);

        // Entries 1 and 2 hold the tile loader and drawing task in the order
        // onRetainCustomNonConfigurationInstance stores them; on a first launch nothing is
        // retained and both are passed as null.
        Object[] objects = (Object[]) getLastCustomNonConfigurationInstance();
        mapContainer.init(locationStore, objects == null
                ? null
                : (TileLoader) objects[1], objects == null
                ? null
                : (TileDrawingTask) objects[2], getContentView());
        // Must follow mapContainer.init, since setupZoomRange reads the flexibility from the
        // container's tile loader.
        setupMapBounds();
        setupZoomRange();
        gotoLocation((focus == null ? getLocation() : focus).getLocation());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Regions and the world get no nearby entry.
        if (!getLocation().isRegion() && !getLocation().isWorld()) {
            // The touch location is cached by the placesLayer touch listener set up in onCreate.
            if (lastTouchLocation == null) {
                Log.w("Valvovio", "Last touch location missing");
            } else {
                MenuItem item = menu.add(R.string.nearby);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showPlacesNearby(lastTouchLocation);
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Index 0 keeps the superclass's retained object; this order must match the casts in
        // onCreate.
        return new Object[] { super.onRetainCustomNonConfigurationInstance(), mapContainer.getTileLoader(),
            mapContainer.getTileDrawingTask() };
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.invalidate();
    }

    protected void setupMapBounds() {
        LocationSnippet location = getLocation();
        if ("poi".equals(mode)) {
            bounds.setLatLngBounds(location.getTileBox(), location.getMinZoom());
        }
        if ("loc".equals(mode)) {
            LocationSnippet loc = locationStore.getRootLocation();
            bounds.setLatLngBounds(loc.getAroundTileBox(), loc.getAroundZoom());
        }
    }

    protected void setupZoomRange() {
        int fromZoom, toZoom;
        if ("poi".equals(mode)) {
            fromZoom = getLocation().getMinZoom();
            toZoom = getLocation().getMaxZoom();
        } else if ("loc".equals(mode)) {
            fromZoom = locationStore.getRootLocation().getAroundZoom();
            toZoom = fromZoom;
        } else {
            throw new RuntimeException("Unknown mode: " + mode);
        }
        // The loader widens the range beyond the data's own zooms: with VectorTileLoader's 4 and
        // 4, a poi spanning 12 to 16 allows 8 to 20, and "loc" with around zoom 10 allows 6 to 14.
        fromZoom -= mapContainer.getTileLoader().getZoomOutFlexibility();
        toZoom += mapContainer.getTileLoader().getZoomInFlexibility();
        bounds.setZoomRange(fromZoom, toZoom);
        bounds.requestMapZoom(getInitialZoom());
    }
}
