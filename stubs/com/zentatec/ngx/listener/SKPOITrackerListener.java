/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.listener;

/**
 * Receives the POI tracker's callbacks from MapRenderer.
 */
public interface SKPOITrackerListener {

    /** The tracker asks for the POIs within radius meters of the given position. */
    void onUpdatePOIsInRadius(double latitude, double longitude, int radius);

    /** The tracked POIs, as parallel arrays of ids and types. */
    void onReceivedPOIs(int[] trackedIds, int[] trackedTypes);
}
