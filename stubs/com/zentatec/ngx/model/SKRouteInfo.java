/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.model;

/**
 * Summary of one computed route, as made by the native renderer for
 * SKRouteManager.getRouteInfo.
 */
public class SKRouteInfo {

    private final int routeId;

    /** Length of the route in meters. */
    private final int distance;

    /** Estimated travel time in seconds. */
    private final int estimatedTime;

    public SKRouteInfo(int routeId, int distance, int estimatedTime) {
        this.routeId = routeId;
        this.distance = distance;
        this.estimatedTime = estimatedTime;
    }

    public int getRouteId() {
        return routeId;
    }

    public int getDistance() {
        return distance;
    }

    public int getEstimatedTime() {
        return estimatedTime;
    }

    @Override
    public String toString() {
        return "[routeId = " + routeId + ", distance = " + distance + ", estimatedTime = "
                + estimatedTime + "]";
    }
}
