package com.zentatec.ngx.manager;

import android.graphics.Color;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKMapSurfaceView;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.listener.SKRouteListener;
import com.zentatec.ngx.model.SKExtendedRoutePosition;
import com.zentatec.ngx.model.SKPosition;
import com.zentatec.ngx.model.SKRoute;
import com.zentatec.ngx.model.SKRouteAdvice;
import com.zentatec.ngx.model.SKRouteInfo;
import com.zentatec.ngx.model.SKRouteJsonAnswer;
import com.zentatec.ngx.util.SKDataProcessingUtils;
import com.zentatec.ngx.util.SKLogging;

import java.util.Arrays;
import java.util.List;

/**
 * This class provides routing functionality.
 */
public final class SKRouteManager {

    private static final String TAG = "SKRouteManager";
    /**
     * this is the map surface view on which routes are drawn
     */
    private SKMapSurfaceView mapView;
    /**
     * the object used to interact with the route rendering engine
     */
    private MapRenderer mapRenderer;

    /**
     * Creates a new instance of the route manager class
     *
     * @param mapView       the view component on which routes are drawn
     * @param routeListener the listener set for callbacks about current route
     */
    public SKRouteManager(SKMapSurfaceView mapView, SKRouteListener routeListener) {
        this.mapView = mapView;
        // The renderer comes from the SKMaps singleton, so every manager built this way shares one
        // engine instance and its state.
        mapRenderer = SKMaps.getInstance().getMapRenderer();
        // Setting the listener here replaces any route listener set earlier on the shared
        // renderer, including one set by another route manager.
        mapRenderer.setRouteListener(routeListener);
    }

    /**
     * Calculates a route from a starting point to a destination point using the modes specified
     *
     * @param route the route parameters
     */
    public void calculateRoute(SKRoute route) {
        // A null route is ignored silently: no routes are cleared, nothing is calculated and
        // nothing is logged.
        if (route != null) {
            // Existing routes are cleared before the new request, so a failed calculation still
            // leaves the map without the previous routes.
            clearRoutes();
            SKPosition startCoordinate = route.getStartCoordinate();
            SKPosition destinationCoordinate = route.getDestinationCoordinate();
            // When alternate route modes are given, the single route mode and the number of routes
            // are not passed on; the alternates list decides both.
            if (route.getRouteModesForAlternates() == null) {
                // Coordinates are passed longitude first, then latitude, for both start and
                // destination.
                mapRenderer.setroute(startCoordinate.getLongitude(), startCoordinate.getLatitude(), destinationCoordinate.getLongitude(),
                        destinationCoordinate.getLatitude(), route.getRouteConnectionMode(), route.getRouteMode(), route.getZoomToRoute(),
                        route.getRouteCorridorWidthInMeters(), route.getDownloadRouteCorridor(), route.isWaitForCorridorDownload(),
                        route.getDestinationIsPoint(), route.isTollRoadsAvoided(), route.isHighWaysAvoided(), route.getNoOfRoutes(),
                        route.isCountryCodesReturned(), route.isExtendedPointsReturned());
            } else {
                mapRenderer.setroutewithdifferentmodes(startCoordinate.getLongitude(), startCoordinate.getLatitude(), destinationCoordinate
                        .getLongitude(), destinationCoordinate.getLatitude(), route.getRouteConnectionMode(), route.getZoomToRoute(), route
                        .getRouteCorridorWidthInMeters(), route.getDownloadRouteCorridor(), route.isWaitForCorridorDownload(), route
                        .getDestinationIsPoint(), route.isTollRoadsAvoided(), route.isHighWaysAvoided(), route.getRouteModesForAlternates(),
                        route.isCountryCodesReturned(), route.isExtendedPointsReturned());
            }
            // The log line always reports route mode and number of routes, even on the alternates
            // path where neither was used.
            SKLogging.writeLog(TAG, "MAKE A ROUTE " + startCoordinate.getLongitude() + "  " + startCoordinate.getLatitude() + "  "
                    + destinationCoordinate.getLongitude() + "  " + destinationCoordinate.getLatitude() + " " + (int) route.getRouteConnectionMode()
                    + " routeMode= " + (int) route.getRouteMode() + " noOFRoutes=" + route.getNoOfRoutes(), 0);
        }
    }

    /**
     * Calculates a route using an OnboardRequest object which is a JSON format object
     *
     * @param json the String format of the JSON object
     */
    public void calculateRouteByOnboardRequest(String json) {
        // The JSON string is passed to the renderer unchanged; nothing here checks its form or
        // clears earlier routes.
        mapRenderer.setroutebyonboardrequest(json);
    }

    /**
     * Clears all GPS points routes
     */
    public void clearGpsPointsRoutes() {
        mapRenderer.clearauxroutes();
    }

    /**
     * Clears all current routes
     */
    public void clearRoutes() {
        SKLogging.writeLog(TAG, "Clear current route", 0);
        // False clears every route, including the main one; deleteAlternativeRoutes passes true to
        // keep the main route.
        mapRenderer.clearroutes(false);
        // A render is requested so the cleared routes disappear without waiting for another map
        // change.
        mapView.requestRender();
    }

    /**
     * Clears all current routes, except main route
     */
    public void deleteAlternativeRoutes() {
        mapRenderer.clearroutes(true);
        mapView.requestRender();
    }

    /**
     * Draws a route on a given set of points
     *
     * @param gpsPoints the list of GPS points
     */
    public void drawGpsPointsAsRoute(List<SKPosition> gpsPoints) {
        // A null list draws nothing; an empty list still draws, with a zero-length point array.
        if (gpsPoints != null) {
            // The points are flattened into interleaved pairs, longitude then latitude, so three
            // points give an array of six values.
            double[] gpsPointsArray = new double[gpsPoints.size() * 2];
            int index = 0;
            for (SKPosition skPosition : gpsPoints) {
                gpsPointsArray[index] = skPosition.getLongitude();
                gpsPointsArray[index + 1] = skPosition.getLatitude();
                index = index + 2;
            }
            // The second argument is the array length, which is twice the number of points, not
            // the point count.
            mapRenderer.addauxroutegps(gpsPointsArray, gpsPointsArray.length, new double[0], 0, Color.RED, 3, 0f);
        }
    }

    /**
     * Returns the list of route advices
     *
     * @return the list of route advices
     */
    public List<SKRouteAdvice> getAdvicesListAsGPS() {
        // False is passed to get the advice list in the form this method's name refers to as GPS.
        byte[] gpsPointsArray = mapRenderer.getadvicelist(false);
        if (gpsPointsArray != null) {
            return SKDataProcessingUtils.processRouteDirections(gpsPointsArray);
        }
        // Null, not an empty list, is returned when the renderer gives no data, so callers must
        // check for null.
        return null;
    }

    /**
     * Returns the list of countries traversed by a specific route
     *
     * @param uniqueID the identified of the route
     * @return the list of countries
     */
    public List<String> getCountriesTraversedByRouteByUniqueId(int uniqueID) {
        // Arrays.asList gives a fixed-size list backed by the returned array; adding or removing
        // elements throws.
        return Arrays.asList(mapRenderer.getroutebyuniqueidastraversedcountries(uniqueID));
    }

    /**
     * Returns the list of countries traversed by the route at the given index
     *
     * @param routeIndex the index of the route
     * @return the list of countries
     */
    public List<String> getCountriesTraversedByRoute(int routeIndex) {
        return Arrays.asList(mapRenderer.getcountriestraversedbyroute(routeIndex));
    }

    /**
     * Returns the points of the route with the given unique identifier
     *
     * @param uniqueID the identified of the route
     * @return the list of route points
     */
    public List<SKPosition> getRoutePointsByUniqueId(int uniqueID) {
        byte[] gpsPointsArray = mapRenderer.getroutebyuniqueidasgpspoints(uniqueID);
        if (gpsPointsArray != null) {
            return SKDataProcessingUtils.processRoutePoints(gpsPointsArray);
        }
        return null;
    }

    /**
     * Returns the extended points of the route with the given unique identifier
     *
     * @param uniqueID the identified of the route
     * @return the list of extended route points
     */
    public List<SKExtendedRoutePosition> getExtendedRoutePointsByUniqueId(int uniqueID) {
        return Arrays.asList(mapRenderer.getroutebyuniqueidasextendedpoints(uniqueID));
    }

    /**
     * Returns the extended points of the route at the given index
     *
     * @param routeIndex the index of the route
     * @return the list of extended route points
     */
    public List<SKExtendedRoutePosition> getExtendedRoutePoints(int routeIndex) {
        return Arrays.asList(mapRenderer.getrouteasextendedpointsbyrouteindex(routeIndex));
    }

    /**
     * Returns the extended points of the current active route
     *
     * @return the list of extended route points
     */
    public List<SKExtendedRoutePosition> getExtendedRoutePoints() {
        return Arrays.asList(mapRenderer.getrouteasextendedpoints());
    }

    /**
     * Returns the index of the current active route
     *
     * @return the index of the current active route
     */
    public int getCurrentRouteIndex() {
        return mapRenderer.getcurrentrouteindex();
    }

    /**
     * Returns the number of routes
     *
     * @return the number of routes
     */
    public int getNumberOfRoutes() {
        return mapRenderer.getnumberofroutes();
    }

    /**
     * Returns a SKRouteJsonAnswer instance, which contains all the route information
     *
     * @return the SKRouteJsonAnswer instance
     */
    public SKRouteJsonAnswer getRouteAsJson() {
        return mapRenderer.getonboardjsonanswer();
    }

    /**
     * Returns the route length
     *
     * @param routeIndex the index of the route
     * @return the route length
     */
    public int getRouteDistance(int routeIndex) {
        return mapRenderer.getroutedistance(routeIndex);
    }

    /**
     * Returns the route information object
     *
     * @param routeIndex the index of the route
     * @return the route information
     */
    public SKRouteInfo getRouteInfo(int routeIndex) {
        return mapRenderer.getrouteinfo(routeIndex);
    }

    /**
     * Returns the points of the current route
     *
     * @return the list of route points
     */
    public List<SKPosition> getRoutePoints() {
        byte[] gpsPointsArray = mapRenderer.getrouteasgpspoints();
        if (gpsPointsArray != null) {
            return SKDataProcessingUtils.processRoutePoints(gpsPointsArray);
        }
        return null;
    }

    /**
     * Returns the status of the route
     *
     * @param index the index of the route
     * @return the route status
     */
    public boolean getRouteStatus(int index) {
        return mapRenderer.getroutestatus(index);
    }

    /**
     * Returns the route travel time
     *
     * @param index the index of the route
     * @return the route travel time
     */
    public int getRouteTime(int index) {
        return mapRenderer.getroutetime(index);
    }

    /**
     * Sets the current active route by its index
     *
     * @param index the index of the route
     * @return true if the route was successfully set, false otherwise
     */
    public boolean setCurrentRoute(int index) {
        // The index is first turned into a route id, because the renderer selects the current
        // route by unique id only.
        return mapRenderer.setcurrentroutebyuniqueid(mapRenderer.getrouteidfromindex(index));
    }

    /**
     * Sets the current active route
     *
     * @param routeID the identifier of the route
     * @return true if the route was successfully set, false otherwise
     */
    public boolean setCurrentRouteByUniqueId(int routeID) {
        return mapRenderer.setcurrentroutebyuniqueid(routeID);
    }

    /**
     * Draws the route on a map from the generated GPX file, at a specified path
     *
     * @param gpxFilePath         the path to the GPX file
     * @param routeMode           the route mode
     * @param zoomToRouteAfter    the flag which specifies if the camera will be zoomed to the generated route after calculation
     * @param avoidTolls          the flag which specifies if the route will be toll free
     * @param avoidHighways       the flag which specifies if the route will avoid highways
     * @param returnCountryCodes  the flag which specifies if the country codes and names will be returned
     */
    public void setRouteFromGPXFile(String gpxFilePath, int routeMode, boolean zoomToRouteAfter, boolean avoidTolls, boolean avoidHighways,
                                    boolean returnCountryCodes) {
        mapRenderer.setroutefromgpxfile(gpxFilePath, routeMode, zoomToRouteAfter, avoidTolls, avoidHighways, returnCountryCodes);
    }

    /**
     * Draws the route on a map from a track of a GPX file
     *
     * @param name                the name of track
     * @param gpxFilePath         the path to the GPX file which holds the track
     * @param routeMode           the route mode
     * @param zoomToRouteAfter    the flag which specifies if the camera will be zoomed to the generated route after calculation
     * @param avoidTolls          the flag which specifies if the route will be toll free
     * @param avoidHighways       the flag which specifies if the route will avoid highways
     * @param returnCountryCodes  the flag which specifies if the country codes and names will be returned
     */
    public void setRouteFromGPXTrack(String name, String gpxFilePath, int routeMode, boolean zoomToRouteAfter, boolean avoidTolls,
                                     boolean avoidHighways, boolean returnCountryCodes) {
        // Unlike setRouteFromGPXFile, this clears the current routes and requests a render before
        // loading the track.
        clearRoutes();
        mapRenderer.setroutefromgpxtrack(name, gpxFilePath, routeMode, zoomToRouteAfter, avoidTolls, avoidHighways, returnCountryCodes);
    }

    /**
     * Set a listener for receiving notifications about routes
     *
     * @param routeListener - The route listener instance
     */
    public void setRouteListener(SKRouteListener routeListener) {
        // This replaces the route listener on the shared renderer for every manager that uses it.
        mapRenderer.setRouteListener(routeListener);
    }

    /**
     * Zooms the camera to all current routes
     *
     * @param centerFactorX   - Factor by which to multiply the center X coordinate of the available screen area
     *                        (screen dimension minus left and right margins)
     * @param centerFactorY   - Factor by which to multiply the center Y coordinate of the available screen area
     *                        (screen dimension minus top and down margins)
     * @param routeID         - Number of route index
     * @param topMargin       - Top margin of the screen size, which
     *                        will be excluded from the zoom-to-route fitting area
     * @param horizontalMargin- Horizontal (left and right) margin of the
     *                        vertical screen size, which will be excluded from the zoom-to-route fitting area
     * @param bottomMargin    - Down margin of the screen size which will be
     *                        excluded from the zoom-to-route fitting area
     */
    public void zoomToRoute(float centerFactorX, float centerFactorY, int routeID, int topMargin, int horizontalMargin, int bottomMargin) {
        mapRenderer.zoomtoroute(centerFactorX, centerFactorY, routeID, topMargin, horizontalMargin, bottomMargin);
    }

    /**
     * Zooms the camera to original route boundaries.
     *
     * @param routeID - Number of route index
     */
    public void zoomToRoute(int routeID) {
        //depending on what the device screen size is, different parameters for zooming to route should be used
        int screenSize = mapView.getDeviceScreenType();
        // Screen types 0 and 1 get their own vertical center factors; every other value falls
        // through to the last branch. The margins are the same for all three.
        if (screenSize == 0) {
            // The fixed arguments are, in order, the center factor X, the center factor Y, the
            // route id, the top margin, the horizontal margin and the bottom margin.
            mapRenderer.zoomtoroute(1.3f, 1.5f, routeID, 10, 5, 5);
        } else if (screenSize == 1) {
            mapRenderer.zoomtoroute(1.3f, 2.5f, routeID, 10, 5, 5);
        } else {
            mapRenderer.zoomtoroute(1.3f, 2.2f, routeID, 10, 5, 5);
        }
    }

}
