package com.zentatec.ngx.model;

/**
 * Configurations used by zentatec Navigation Engine to configure the routing
 * algorithm.
 */
public class SKRoute {

    /**
     * Car Shortest win path.
     */
    public static final byte SKROUTE_CAR_SHORTEST = 0;

    /**
     * Car fastest win path.
     */
    public static final byte SKROUTE_CAR_FASTEST = 1;

    /**
     * Car easy-to-drive win path.
     */
    public static final byte SKROUTE_EFFICIENT = 2;

    /**
     * Pedestrian win path.
     */
    public static final byte SKROUTE_PEDESTRIAN = 3;

    /**
     * Bicycle fastest win path.
     */
    public static final byte SKROUTE_BICYCLE_FASTEST = 4;

    /**
     * Bicycle shortest win path.
     */
    public static final byte SKROUTE_BICYCLE_SHORTEST = 5;

    /**
     * Bicycle quietest win path.
     */
    public static final byte SKROUTE_BICYCLE_QUIETEST = 6;

    /**
     * Route computed only using online service.
     */
    public static final byte SKROUTE_CONNECTION_ONLINE = 0;

    /**
     * Route computed only using offline map.
     */
    public static final byte SKROUTE_CONNECTION_OFFLINE = 1;

    /**
     * Route computed using a hybrid online / offline solution.
     */
    public static final byte SKROUTE_CONNECTION_HYBRID = 2;

    /**
     * Default value for the width of the route corridor
     */
    private static final int ROUTE_CORRIDOR_WIDTH_IN_METERS_DEF_VALUE = 2000;

    /**
     * Start point of path.
     */
    private SKPosition startCoordinate;

    /**
     * Destination point of path.
     */
    private SKPosition destinationCoordinate;

    /**
     * Routing mode - search for most fast, most efficient or most pedestrian
     * paths.
     */
    private byte routeMode;

    /**
     * Route connection mode - online, offline or hybrid.
     */
    private byte routeConnectionMode;

    /**
     * Number of routing path to be computed.
     */
    private int noOfRoutes;

    /**
     * Width (in meters) of route corridor to validate the generated route.
     */
    private int routeCorridorWidthInMeters;

    /**
     * Store the route mode for alternatives route.
     */
    private byte[] routeModesForAlternates;

    /**
     * The route corridor is used to enable that the local user location will be
     * continuously compared with this corridor regarding possibility of off
     * routing situations.
     */
    private boolean downloadRouteCorridor;

    /**
     * Boolean value set to true if the route calculation should wait until the
     * route corridor download is completed.
     */
    private boolean waitForCorridorDownload;

    /**
     * Boolean value true if destination is point.
     */
    private boolean destinationIsPoint;

    /**
     * Determines whether the route will be best fitted on screen.
     */
    private boolean zoomToRoute;

    /**
     * Indicates whether the computed paths will avoid traversing toll roads.
     */
    private boolean tollRoadsAvoided;

    /**
     * Indicates whether the computed paths will avoid traversing highways.
     */
    private boolean highWaysAvoided;

    /**
     * Indicates whether to returned the country codes within the routing
     * solution
     */
    private boolean countryCodesReturned;

    /**
     * Indicates whether to returned extended route points (containing extra
     * geometry details like speed limit, speed profile, maxspeed forward,
     * maxspeed backward) within the routing solution
     */
    private boolean extendedPointsReturned;

    /**
     * Constructs a new route object with default settings ready to compute
     * automobile routes.
     */
    public SKRoute() {
        // Both end points start at (0, 0) rather than null, so the getters return a position
        // before any setter runs; callers still have to replace them with real coordinates.
        startCoordinate = new SKPosition(0, 0);
        destinationCoordinate = new SKPosition(0, 0);
        // The mode constants share numeric values with the connection constants:
        // SKROUTE_CAR_FASTEST and SKROUTE_CONNECTION_OFFLINE are both 1. A mode passed into the
        // connection field, or the other way round, still compiles and is silently taken as a
        // different meaning.
        routeMode = SKROUTE_CAR_FASTEST;
        // Hybrid is the default connection, so a fresh route may use either the online service or
        // the offline map.
        routeConnectionMode = SKROUTE_CONNECTION_HYBRID;
        // One route is computed by default. The routeModesForAlternates array stays null until it
        // is set, so readers of it must handle null.
        noOfRoutes = 1;
        // The corridor width defaults to 2000 meters, which matches the value given in the
        // setter's documentation.
        routeCorridorWidthInMeters = ROUTE_CORRIDOR_WIDTH_IN_METERS_DEF_VALUE;
        // By default the corridor is downloaded, but route calculation does not wait for it,
        // because waitForCorridorDownload starts false.
        downloadRouteCorridor = true;
        waitForCorridorDownload = false;
        // The destination is treated as a point unless a caller turns this off.
        destinationIsPoint = true;
        zoomToRoute = true;
        tollRoadsAvoided = false;
        highWaysAvoided = false;
        countryCodesReturned = false;
        // All avoidance options and extra result data (country codes, extended points) are off by
        // default, so they must be enabled one by one.
        extendedPointsReturned = false;
    }

    /**
     * Returns the final destination point.
     *
     * @return the final destination point.
     */
    public SKPosition getDestinationCoordinate() {
        return destinationCoordinate;
    }

    /**
     * Returns whether the destination point set will be treated as a point.
     *
     * @return true if destination will be treated as a point, false otherwise.
     */
    public boolean getDestinationIsPoint() {
        return destinationIsPoint;
    }

    /**
     * Returns whether computed routes will download the route corridor
     * regarding possibility of off routing situations.
     *
     * @return true if computed routes will download the route corridor, false
     *         otherwise.
     */
    public boolean getDownloadRouteCorridor() {
        return downloadRouteCorridor;
    }

    /**
     * Returns the number of routes that will be downloaded.
     *
     * @return number of routes that will be downloaded.
     */
    public int getNoOfRoutes() {
        return noOfRoutes;
    }

    /**
     * Returns the route connection mode.
     *
     * @return the route connection mode(online, offline or hybrid).
     */
    public byte getRouteConnectionMode() {
        return routeConnectionMode;
    }

    /**
     * Returns the route corridor width in meters.
     *
     * @return the route corridor width in meters.
     */
    public int getRouteCorridorWidthInMeters() {
        return routeCorridorWidthInMeters;
    }

    /**
     * Returns the route mode(most efficient, most fast or most pedestrian).
     *
     * @return the route mode(most efficient, most fast or most pedestrian).
     */
    public byte getRouteMode() {
        return routeMode;
    }

    /**
     * Returns the array of route modes that are configured for the alternate of
     * this route.
     *
     * @return the array of route modes that are configured for the alternate of
     *         this route.
     */
    public byte[] getRouteModesForAlternates() {
        // This returns the stored array itself, not a copy. Changes made through it are seen by
        // this route, and the value is null if it was never set.
        return routeModesForAlternates;
    }

    /**
     * Returns the start point of the route.
     *
     * @return the start point of the route.
     */
    public SKPosition getStartCoordinate() {
        return startCoordinate;
    }

    /**
     * Returns whether the route will be best fitted on screen.
     *
     * @return true if the route will be best fitted on screen, false otherwise.
     */
    public boolean getZoomToRoute() {
        return zoomToRoute;
    }

    /**
     * Returns whether countryCodes Returned.
     *
     * @return the countryCodesReturned.
     */
    public boolean isCountryCodesReturned() {
        return countryCodesReturned;
    }

    /**
     * Returns whether extendedPointsReturned.
     *
     * @return the extendedPointsReturned.
     */
    public boolean isExtendedPointsReturned() {
        return extendedPointsReturned;
    }

    /**
     * Returns whether routes cannot use highways.
     *
     * @return true if computed paths won't traverse highways, false otherwise.
     */
    public boolean isHighWaysAvoided() {
        return highWaysAvoided;
    }

    /**
     * Returns whether routes won't use toll roads.
     *
     * @return true if computed paths won't traverse toll roads, false
     *         otherwise.
     */
    public boolean isTollRoadsAvoided() {
        return tollRoadsAvoided;
    }

    /**
     * Returns whether the route calculation should wait until the route
     * corridor download is completed.
     *
     * @return true if the route calculation waits until the route corridor
     *         download is completed, false otherwise.
     */
    public boolean isWaitForCorridorDownload() {
        return waitForCorridorDownload;
    }

    /**
     * Sets whether the countryCodes Returned.
     *
     * @param countryCodesReturned the countryCodesReturned to set
     */
    public void setCountryCodesReturned(boolean countryCodesReturned) {
        this.countryCodesReturned = countryCodesReturned;
    }

    /**
     * Sets the destination point coordinates.
     *
     * @param destinationCoordinate
     *            destination point coordinates. Cannot be null.
     */
    public void setDestinationCoordinate(SKPosition destinationCoordinate) {
        // There is no null check here; the "Cannot be null" rule depends entirely on the caller.
        this.destinationCoordinate = destinationCoordinate;
    }

    /**
     * Sets whether the destination will be treated as point.
     *
     * @param destinationIsPoint
     *            Set to true if the destination will be treated as a point,
     *            false otherwise.
     */
    public void setDestinationIsPoint(boolean destinationIsPoint) {
        this.destinationIsPoint = destinationIsPoint;
    }

    /**
     * Sets whether the route corridor will be downloaded.
     *
     * @param downloadRouteCorridor
     *            Set to true if computed routes should download the corridor,
     *            false otherwise.
     */
    public void setDownloadRouteCorridor(boolean downloadRouteCorridor) {
        this.downloadRouteCorridor = downloadRouteCorridor;
    }

    /**
     * Sets whether extendedPointsReturned.
     *
     * @param extendedPointsReturned the extendedPointsReturned to set
     */
    public void setExtendedPointsReturned(boolean extendedPointsReturned) {
        this.extendedPointsReturned = extendedPointsReturned;
    }

    /**
     * Sets whether routes should avoid highways.
     *
     * @param highWaysAvoided
     *            Set to true if the computed paths cannot traverse highways,
     *            false otherwise.
     */
    public void setHighWaysAvoided(boolean highWaysAvoided) {
        this.highWaysAvoided = highWaysAvoided;
    }

    /**
     * Sets the number of routes that will be downloaded.
     *
     * @param noOfRoutes
     *            number of routes that will be downloaded.
     */
    public void setNoOfRoutes(int noOfRoutes) {
        // The value is stored without any range check, so zero or a negative count is passed on as
        // given.
        this.noOfRoutes = noOfRoutes;
    }

    /**
     * Sets the route connection mode.
     *
     * @param routeConnectionMode
     *            the route connection mode(online, offline or hybrid).
     */
    public void setRouteConnectionMode(byte routeConnectionMode) {
        // The value is expected to be one of the SKROUTE_CONNECTION_* values (0 to 2); nothing
        // here checks this.
        this.routeConnectionMode = routeConnectionMode;
    }

    /**
     * Sets the route corridor width in meters.
     *
     * @param routeCorridorWidthInMeters
     *            the route corridor width in meters. Default value is 2000
     *            meters.
     */
    public void setRouteCorridorWidthInMeters(int routeCorridorWidthInMeters) {
        // There is no validation, so zero or negative widths are stored unchanged.
        this.routeCorridorWidthInMeters = routeCorridorWidthInMeters;
    }

    /**
     * Sets the route mode.
     *
     * @param routeMode
     *            the route mode, one of the SKROUTE_* route mode constants.
     */
    public void setRouteMode(byte routeMode) {
        // The value is expected to be one of the route mode constants (0 to 6); out-of-range bytes
        // are accepted without a check.
        this.routeMode = routeMode;
    }

    /**
     * Sets the route modes used for the alternate routes.
     *
     * @param routeModesForAlternates the route modes for the provided alternates
     */
    public void setRouteModesForAlternates(byte[] routeModesForAlternates) {
        // The array is kept by reference rather than copied, so later changes the caller makes to
        // it affect this route.
        this.routeModesForAlternates = routeModesForAlternates;
    }

    /**
     * Sets the start point coordinates.
     *
     * @param startCoordinate
     *            start point coordinates. Cannot be null.
     */
    public void setStartCoordinate(SKPosition startCoordinate) {
        // There is no null check here; the "Cannot be null" rule depends entirely on the caller.
        this.startCoordinate = startCoordinate;
    }

    /**
     * Sets whether computed routes will be tolerated to traverse toll roads.
     *
     * @param tollRoadsAvoided
     *            Set to true if the computed paths cannot traverse toll roads,
     *            false otherwise.
     */
    public void setTollRoadsAvoided(boolean tollRoadsAvoided) {
        this.tollRoadsAvoided = tollRoadsAvoided;
    }

    /**
     * Sets whether the route calculation should wait until the route corridor
     * download is completed.
     *
     * @param waitForCorridorDownload
     *            Set to true if the route calculation should wait until the
     *            route corridor download is completed, false otherwise
     */
    public void setWaitForCorridorDownload(boolean waitForCorridorDownload) {
        this.waitForCorridorDownload = waitForCorridorDownload;
    }

    /**
     * Sets whether the route will be best fitted on screen.
     *
     * @param zoomToRoute
     *            Set to true if the route will be best fitted on screen, false
     *            otherwise.
     */
    public void setZoomToRoute(boolean zoomToRoute) {
        this.zoomToRoute = zoomToRoute;
    }

}
