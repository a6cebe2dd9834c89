package com.zentatec.ngx.model;

import java.util.ArrayList;

/**
 * Class to keep details about a custom cluster or map poi. All parameters are non-final and are set after creation of SKMapInfo.
 *
 */
public class SKMapInfo {

    /** describe the map clusterTypes. */
    public static final byte MAP_POI_TYPE = 0, CUSTOM_POI_TYPE = 1, MAP_CLUSTER_TYPE = 2, CUSTOM_CLUSTER_TYPE = 3, USER_POSITION_TYPE = 4;

    /** The type. */
    private byte type;

    /** The place. */
    private SKPlace place;

    /** The mapClusterPlaces. */
    private ArrayList<SKPlace> mapClusterPlaces;

    /** The customClusterPlacesIds. */
    private ArrayList<Integer> customClusterPlacesIds;

    /** The screen x coordinate. */
    private float screenX;

    /** The screen y coordinate. */
    private float screenY;

    /**
     * Gets the customClusterPlacesIds.
     *
     * @return the customClusterPlacesIds
     */
    public ArrayList<Integer> getCustomClusterPlacesIds() {
        // The list itself is returned, so a caller's changes affect this object; it is null until
        // set.
        return customClusterPlacesIds;
    }

    /**
     * Gets the mapClusterPlaces.
     *
     * @return the mapClusterPlaces
     */
    public ArrayList<SKPlace> getMapClusterPlaces() {
        // The list itself is returned and is null until set.
        return mapClusterPlaces;
    }

    /**
     * Gets the place.
     *
     * @return the place
     */
    public SKPlace getPlace() {
        return place;
    }

    /**
     * Gets the screenX.
     *
     * @return the screenX
     */
    public float getScreenX() {
        return screenX;
    }

    /**
     * Gets the screenY.
     *
     * @return the screenY
     */
    public float getScreenY() {
        return screenY;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public byte getType() {
        // The type is expected to be one of the MAP_POI_TYPE to USER_POSITION_TYPE constants, but
        // setType accepts any byte.
        return type;
    }

    /**
     * Sets the customClusterPlacesIds.
     *
     * @param customClusterPlacesIds
     *            the customClusterPlacesIds to set
     */
    public void setCustomClusterPlacesIds(ArrayList<Integer> customClusterPlacesIds) {
        // The list is kept by reference, so later changes by the caller show through here.
        this.customClusterPlacesIds = customClusterPlacesIds;
    }

    /**
     * Sets the mapClusterPlaces.
     *
     * @param mapClusterPlaces
     *            the mapClusterPlaces to set
     */
    public void setMapClusterPlaces(ArrayList<SKPlace> mapClusterPlaces) {
        this.mapClusterPlaces = mapClusterPlaces;
    }

    /**
     * Sets the place.
     *
     * @param place
     *            the place to set
     */
    public void setPlace(SKPlace place) {
        this.place = place;
    }

    /**
     * Sets the screenX.
     *
     * @param screenX
     *            the screenX to set
     */
    public void setScreenX(float screenX) {
        this.screenX = screenX;
    }

    /**
     * Sets the screenY.
     *
     * @param screenY
     *            the screenY to set
     */
    public void setScreenY(float screenY) {
        this.screenY = screenY;
    }

    /**
     * Sets the type.
     *
     * @param type
     *            the type to set
     */
    public void setType(byte type) {
        this.type = type;
    }

}
