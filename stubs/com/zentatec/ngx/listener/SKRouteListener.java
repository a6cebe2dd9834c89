/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.listener;

/**
 * Receives route calculation results from MapRenderer.
 */
public interface SKRouteListener {

    /** One route was computed: its id, distance, advice count, whether it is new, its type. */
    void onRouteCalculationCompleted(int routeId, int distance, int steps, boolean newRouteAdded,
            int type);

    /** All routes requested with one set of options were computed. */
    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(int routeId);
}
