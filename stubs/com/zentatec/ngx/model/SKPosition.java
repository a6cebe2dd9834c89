/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files and the app's map files. It is not the vendor's code.
 */
package com.zentatec.ngx.model;

/**
 * A geographic position (WGS84 degrees) with the accuracy, bearing and speed of the fix it came
 * from, as reported to the map with SKMapSurfaceView.reportNewGPSPosition.
 */
public class SKPosition {

    private double latitude;

    private double longitude;

    /** Accuracy of the fix in meters (0 when not known). */
    private double accuracy;

    /** Bearing of the movement in degrees from north (0 when not known). */
    private double bearing;

    /** Speed in meters per second (0 when not known). */
    private double speed;

    /**
     * A position with the given latitude and longitude, in this order.
     */
    public SKPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getBearing() {
        return bearing;
    }

    public double getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("[latitude = ").append(latitude).append(", longitude = ")
                .append(longitude).append(", accuracy = ").append(accuracy).append(", bearing = ")
                .append(bearing).append(", speed = ").append(speed).append("]").toString();
    }
}
