/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.listener;

/**
 * Receives the map view's gesture, region, download and surface events (from MapRenderer and
 * SKMapSurfaceView).
 */
public interface SKMapSurfaceListener {

    /** The map was panned by touch. */
    void onActionPan();

    /** The map was zoomed by touch. */
    void onActionZoom();

    /** Per frame: average frame time (s), zoom level, native update time (s), touch angle. */
    void onDebugInfo(double frameTime, float zoomLevel, double updateTime, double angle);

    void onDoubleTap(float x, float y);

    /** A map tile download failed. */
    void onDownloadFail();

    /** Map tiles are being downloaded. */
    void onDownloadTiles();

    /** The map tile download finished. */
    void onDownloadTilesFinished();

    void onLongPress(float x, float y);

    /** The visible region moved; the arguments are the new map center. */
    void onMapRegionChanged(double centerLatitude, double centerLongitude);

    /** The map metadata download finished with the given native result code. */
    void onMetaDataDownloadFinished(int result);

    /** The map was turned by touch by the given angle in degrees. */
    void onRotateMap(float angle);

    void onScreenOrientationChanged();

    void onSingleTap(float x, float y);

    /** The GL surface of the map was created. */
    void onSurfaceCreated();
}
