package com.zentatec.ngx.util;

import com.zentatec.ngx.model.SKBoundingBox;
import com.zentatec.ngx.settings.SKNavigationSettings;

/**
 * Class containing utility methods to compute distances
 */
public class SKComputingDistance {

    /**
     * Mean sphere radius in meters, used by the spherical air distance and the bounding box.
     */
    private static final double KEarthRadius = 6367444;

    /**
     * Equatorial and polar radii in meters, used by the flat approximation in distanceBetween.
     */
    private final static double KEquatorialRadius = 6378137;

    private static final double KPolarRadius = 6356752.3142;

    static final public double DEG2RADFACTOR = (Math.PI / 180.0);

    static final public double KHalfPi = (Math.PI / 2.0);

    /**
     * Factor used to calculate speed from m/s to km/h
     */
    public static final double SPEED_IN_KILOMETRES = 3.6;

    /**
     * Factor used to calculate speed from m/s to mph
     */
    public static final double SPEED_IN_MILES = 2.2369;

    /**
     * Returns the distance between 2 points
     *
     * @param lon1
     * @param lat1
     * @param lon2
     * @param lat2
     * @return distance in meters
     */
    public static double distanceBetween(double lon1, double lat1, double lon2,
                                         double lat2) {
        double tmpDistanceY;
        double tmpDistanceX;
        double tmpEquatorialRadius;

        // radius of the parallel at the first latitude
        tmpEquatorialRadius = KEquatorialRadius
                * Math.cos(lat1 * DEG2RADFACTOR);
        // Local flat-earth approximation, good only for short distances. The east-west scale
        // shrinks with cos(lat1); for example, at 60 degrees it is half the equatorial radius.
        tmpDistanceY = (lat2 - lat1) * DEG2RADFACTOR * KPolarRadius;
        tmpDistanceX = (lon2 - lon1) * DEG2RADFACTOR * tmpEquatorialRadius;

        return Math.sqrt(tmpDistanceY * tmpDistanceY + tmpDistanceX
                * tmpDistanceX);
    }

    /**
     * Returns the air distance between 2 points
     *
     * @param lon1
     * @param lat1
     * @param lon2
     * @param lat2
     * @return distance in meters
     */
    public static double getAirDistance(double lon1, double lat1, double lon2,
                                        double lat2) {

        double a1 = (DEG2RADFACTOR * lat1);
        double b1 = (DEG2RADFACTOR * lon1);
        double a2 = (DEG2RADFACTOR * lat2);
        double b2 = (DEG2RADFACTOR * lon2);
        double dCross;
        double cosA1, cosA2, sinA1, sinA2;

        cosA1 = Math.cos(KHalfPi - a1);
        cosA2 = Math.cos(KHalfPi - a2);
        sinA1 = Math.sin(KHalfPi - a1);
        sinA2 = Math.sin(KHalfPi - a2);
        // spherical law of cosines
        dCross = Math.cos(b2 - b1) * (sinA1 * sinA2) + cosA2 * cosA1;

        // Rounding can push the cosine slightly outside [-1, 1], and acos would then return NaN.
        if (dCross < -1) dCross = -1;
        if (dCross > 1) dCross = 1;

        return Math.max(0, Math.acos(dCross) * KEarthRadius);
    }

    /**
     * Returns the bounding box for a center point and a distance around the it.
     *
     * @param centerLatitude
     * @param centerLongitude
     * @param radius
     * @return
     */
    public static SKBoundingBox getBoundingBoxForPointAndRadius(double centerLatitude,
                                                                double centerLongitude, double radius) {
        // Longitude span grows by 1/cos(latitude) and becomes infinite at the poles; the result is
        // not wrapped at ±180 degrees.
        double leftTopLongitude = centerLongitude - Math.toDegrees(radius / KEarthRadius
                / Math.cos(Math.toRadians(centerLatitude)));
        double rightBottomLongitude = centerLongitude + Math.toDegrees(radius / KEarthRadius
                / Math.cos(Math.toRadians(centerLatitude)));

        // One degree is about 111 km on this sphere, so a 1000 m radius gives about ±0.009 degrees
        // of latitude.
        double leftTopLatitude = centerLatitude + Math.toDegrees(radius / KEarthRadius);
        double rightBottomLatitude = centerLatitude - Math.toDegrees(radius / KEarthRadius);
        return new SKBoundingBox(leftTopLatitude, leftTopLongitude, rightBottomLatitude, rightBottomLongitude);
    }

    /**
     * Converts a speed in m/s to the given unit
     *
     * @param speed
     * @param speedUnit
     * @return int
     */
    public static int getSpeedByUnit(double speed, int speedUnit) {
        long speedByUnit;
        // Any unit other than kilometers, including both mile units, is converted to mph; e.g. 10
        // m/s gives 36 km/h or 22 mph.
        if (speedUnit == SKNavigationSettings.DISTANCE_UNIT_KILOMETER_METERS) {
            speedByUnit = Math.round(SPEED_IN_KILOMETRES * speed);
        } else {
            speedByUnit = Math.round(SPEED_IN_MILES * speed);
        }
        return (int) speedByUnit;
    }

}
