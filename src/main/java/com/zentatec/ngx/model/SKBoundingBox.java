package com.zentatec.ngx.model;

/**
 * Structure that contains the corner coordinates of a bounding box.
 *
 */

public class SKBoundingBox {

    /** The bottom right latitude. */
    private double bottomRightLatitude;

    /** The bottom right longitude. */
    private double bottomRightLongitude;

    /** The top left latitude. */
    private double topLeftLatitude;

    /** The top left longitude. */
    private double topLeftLongitude;

    /**
     * Instantiates a new sK bounding box.
     *
     * @param topLeftLatitude
     *            the top left latitude
     * @param topLeftLongitude
     *            the top left longitude
     * @param bottomRightLatitude
     *            the bottom right latitude
     * @param bottomRightLongitude
     *            the bottom right longitude
     */
    public SKBoundingBox(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude,
            double bottomRightLongitude) {
        // The corners are stored as given with no check that the top left lies north or west of
        // the bottom right.
        this.topLeftLatitude = topLeftLatitude;
        this.topLeftLongitude = topLeftLongitude;
        this.bottomRightLatitude = bottomRightLatitude;
        this.bottomRightLongitude = bottomRightLongitude;
    }

    /**
     * Gets the bottom right latitude.
     *
     * @return the bottom right latitude
     */
    public double getBottomRightLatitude() {
        return bottomRightLatitude;
    }

    /**
     * Gets the bottom right longitude.
     *
     * @return the bottom right longitude
     */
    public double getBottomRightLongitude() {
        return bottomRightLongitude;
    }

    /**
     * Gets the top left latitude.
     *
     * @return the top left latitude
     */
    public double getTopLeftLatitude() {
        return topLeftLatitude;
    }

    /**
     * Gets the top left longitude.
     *
     * @return the top left longitude
     */
    public double getTopLeftLongitude() {
        return topLeftLongitude;
    }

    @Override
    public String toString() {
        // A box that crosses the antimeridian prints a longitude range whose first bound is larger
        // than the second.
        return "Bounding box => latitude between " + topLeftLatitude + " and " + bottomRightLatitude
                + " ; longitude between " + topLeftLongitude + " and " + bottomRightLongitude;
    }

}
