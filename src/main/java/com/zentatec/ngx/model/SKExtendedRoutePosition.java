package com.zentatec.ngx.model;

/**
 * Class to keep all the route point details in one place
 *
 */
public class SKExtendedRoutePosition extends SKPosition {

    /** The surface type. */
    private int surfaceType;

    /** The elevation. */
    private int elevation;

    /** True if the road from the current point is stairs, false otherwise. */
    private boolean isStairs;

    /**
     * Instantiates a new route position.
     *
     * @param lat
     *            the latitude.
     * @param lon
     *            the longitude.
     * @param surfaceType
     *            the surface type.
     * @param elevation
     *            the elevation.
     * @param isStairs
     *            true if the road is stairs, false otherwise.
     */
    public SKExtendedRoutePosition(double lat, double lon, int surfaceType, int elevation, boolean isStairs) {
        // The coordinates go to the SKPosition constructor, and the surface type, elevation and
        // stairs flag are kept only here.
        super(lat, lon);
        this.surfaceType = surfaceType;
        this.elevation = elevation;
        this.isStairs = isStairs;
    }

    /**
     * Gets the elevation.
     *
     * @return the elevation.
     */
    public int getElevation() {
        return elevation;
    }

    /**
     * Gets the surface type.
     *
     * @return the surface type.
     */
    public int getSurfaceType() {
        return surfaceType;
    }

    /**
     * Checks if the road is stairs.
     *
     * @return true if the road is stairs, false otherwise.
     */
    public boolean isStairs() {
        return isStairs;
    }

    /**
     * Sets the elevation.
     *
     * @param elevation
     *            the new elevation.
     */
    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    /**
     * Sets whether the road is stairs.
     *
     * @param isStairs
     *            value to set.
     */
    public void setStairs(boolean isStairs) {
        this.isStairs = isStairs;
    }

    /**
     * Sets the surface type.
     *
     * @param surfaceType
     *            the surface type.
     */
    public void setSurfaceType(int surfaceType) {
        this.surfaceType = surfaceType;
    }

    @Override
    public String toString() {
        // The base position text is embedded, so the shape of this output follows
        // SKPosition.toString.
        return new StringBuilder().append("[position = ").append(super.toString()).append(", surfaceType = ").append(surfaceType).append(", elevation = ").append(elevation).append(", isStairs = ").append(isStairs).append("]").toString();
    }

}
