package com.zentatec.ngx.settings;

import com.zentatec.ngx.SKMaps;

/**
 * Holds the navigation settings
 */
public class SKNavigationSettings {

    /**
     * Navigation type = Real navigation, using GPS positions
     */
    public static byte REAL_NAVIGATION_TYPE = 0;

    /**
     * Navigation type = Simulation of route using file with saved real
     * coordinates
     */
    public static final byte FILE_NAVIGATION_TYPE = 1;

    /**
     * Navigation type = Simulation of route using only start and end coordinates
     */
    public static byte SIMULATION_NAVIGATION_TYPE = 2;

    /**
     * Used to set the unit distance as Km and meter
     */
    public static final byte DISTANCE_UNIT_KILOMETER_METERS = 0;

    /**
     * Used to set the unit distance as Miles and feet
     */
    public static final byte DISTANCE_UNIT_MILES_FEET = 1;

    /**
     * Used to set the unit distance as Miles and yards
     */
    public static final byte DISTANCE_UNIT_MILES_YARDS = 2;

    /**
     * The distance unit (Kilometer-Meters, Miles-Feet, Miles-Yards)
     */
    private byte distanceUnit = DISTANCE_UNIT_KILOMETER_METERS;

    /**
     * The type of navigation (GPS, simulation or fake GPS from log file)
     */
    private int navigationType = REAL_NAVIGATION_TYPE;

    /**
     * Flag used to display the position indicator when using real navigation
     */
    private boolean showRealGPSPositions;

    /**
     * The path to the location of the file containing coordinates from a route
     */
    private String fileNavigationPath;

    /**
     * Flag used to specify whether the native debug information (e.g. gps
     * points, road codes) should be displayed or not
     */
    private boolean recordNaviPositions;

    /**
     * The path to the location of the file containing coordinates from a route
     */
    private String positionDebugFilePath;

    /**
     * In km/h: if the difference between the current speed and the max allowed
     * speed is less then this value, no warning message will be shown near the
     * speedometer
     */
    private double speedWarningThresholdInCity;

    /**
     * In km/h: if the difference between the current speed and the max allowed
     * speed is less then this value, no warning message will be shown near the
     * speedometer
     */
    private double speedWarningThresholdOutsideCity;

    /**
     * Returns the unit distance of kilometer or miles
     */
    public byte getDistanceUnit() {
        // Holds one of the DISTANCE_UNIT_* values.
        return distanceUnit;
    }

    /**
     * Gets the path to the location of the file containing coordinates from a
     * route
     */
    public String getFileNavigationPath() {
        return fileNavigationPath;
    }

    /**
     * Gets the type of the navigation
     */
    public int getNavigationType() {
        return navigationType;
    }

    /**
     * Gets the path to the location of the file containing coordinates from a
     * route
     */
    public String getPositionDebugFilePath() {
        return positionDebugFilePath;
    }

    /**
     * Returns true if the debug information (e.g. gps points, road codes) are
     * displayed
     */
    public boolean getRecordNaviPositions() {
        return recordNaviPositions;
    }

    /**
     * Gets the threshold value in the city, in km/h
     */
    public double getSpeedWarningThresholdInCity() {
        return speedWarningThresholdInCity;
    }

    /**
     * Gets the threshold value outside the city, in km/h
     */
    public double getSpeedWarningThresholdOutsideCity() {
        return speedWarningThresholdOutsideCity;
    }

    /**
     * Returns the flag used to display the position indicator when using real
     * navigation
     */
    public boolean isShowRealGPSPositions() {
        return showRealGPSPositions;
    }

    /**
     * Sets the unit distance into kilometer or miles {@link #distanceUnit}
     */
    public void setDistanceUnit(byte distanceUnit) {
        // Pushes the new unit to the shared SKMaps instance as well, so a settings object changes
        // the live engine unit even when it is not the active one.
        this.distanceUnit = distanceUnit;
        SKMaps.getInstance().setDistanceUnit(distanceUnit);
    }

    /**
     * Sets the path to the location of the file containing coordinates from a
     * route
     */
    public void setFileNavigationPath(String fileNavigationPath) {
        this.fileNavigationPath = fileNavigationPath;
    }

    /**
     * Sets the type of the navigation {@link #REAL_NAVIGATION_TYPE},
     * {@link #SIMULATION_NAVIGATION_TYPE}, {@link #FILE_NAVIGATION_TYPE}
     */
    public void setNavigationType(int navigationType) {
        // Takes a plain int and does not check it against the *_NAVIGATION_TYPE values.
        this.navigationType = navigationType;
    }

    /**
     * Sets the path to the location of the file containing coordinates from a
     * route
     */
    public void setPositionDebugFilePath(String positionDebugFilePath) {
        this.positionDebugFilePath = positionDebugFilePath;
    }

    /**
     * Can be used to set whether the debug information (e.g. gps points, road
     * codes) should be displayed or not
     */
    public void setRecordNaviPositions(boolean recordNaviPositions) {
        this.recordNaviPositions = recordNaviPositions;
    }

    /**
     * Can be used to set the flag to display the position indicator when using
     * real navigation
     */
    public void setShowRealGPSPositions(boolean showRealGPSPositions) {
        this.showRealGPSPositions = showRealGPSPositions;
    }

    /**
     * Sets the threshold value for in the city
     */
    public void setSpeedWarningThresholdInCity(double speedWarningThresholdInCity) {
        // A value in km/h; a speed excess smaller than this gives no warning.
        this.speedWarningThresholdInCity = speedWarningThresholdInCity;
    }

    /**
     * Sets the threshold value outside the city
     */
    public void setSpeedWarningThresholdOutsideCity(double speedWarningThresholdOutsideCity) {
        this.speedWarningThresholdOutsideCity = speedWarningThresholdOutsideCity;
    }

}
