package com.zentatec.ngx.model;

/**
 * The SKMapCustomPOI represents the custom POI that has to be added on the map.
 *
 */
public class SKMapCustomPOI {
    /** The unique custom POI identifier. */
    private int uniqueID;

    /** The location of the custom POI. */
    private double longitude, latitude;

    /** The mercator coordinates used to represent the location of the custom POI. */
    private double mercatorX, mercatorY;

    /** The layer for this custom POI. */
    private int layer;

    /** The priority of this custom POI. */
    private int priority;

    /** The texture ID of the custom POI. */
    private int textureID;

    /**
     * The texture ID for the cluster image.
     *
     * @see #textureID
     */
    private int clusterTextureID;

    /**
     * The map texture ID.
     *
     * @see #textureID
     */
    private int mapTextureID;

    /** The zoom level at which the custom POI is being added. */
    private int zoomLevel = 17;

    /** The color for the POI. */
    private String color;

    /** The path for the image that will be added as a custom POI. */
    private String imagePath;

    /** The x screen coordinate corresponding to the geographical coordinates at this POI. */
    private double screenX;

    /** The y screen coordinate corresponding to the geographical coordinates at this POI. */
    private double screenY;

    /** The xPixels offset for the custom POI. */
    private int xPixels;

    /** The yPixels offset for the custom POI. */
    private int yPixels;

    /**
     * Gets the Cluster Texture ID.
     *
     * @return the cluster texture ID {@link #clusterTextureID}
     */
    public int getClusterTextureID() {
        // Every texture ID defaults to zero until set, and nothing here checks whether a texture
        // exists.
        return clusterTextureID;
    }

    /**
     * Gets the color of the custom POI.
     *
     * @return the color for the POI
     */
    public String getColor() {
        return color;
    }

    /**
     * Gets the path for the image that will be added as a custom POI.
     *
     * @return the image path
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Gets the latitude of the custom POI.
     *
     * @return the latitude of the POI.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Gets the layer for the custom POIs.
     *
     * @return the layer
     */
    public int getLayer() {
        return layer;
    }

    /**
     * Gets the longitude of the custom POI.
     *
     * @return the longitude of the POI.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Gets the Map Texture ID.
     *
     * @return the map texture ID. {@link #mapTextureID}
     */
    public int getMapTextureID() {
        return mapTextureID;
    }

    /**
     * Gets the X position in mercator projection.
     *
     * @return the x position in mercator projection
     */
    public double getMercatorX() {
        return mercatorX;
    }

    /**
     * Gets the Y position in mercator projection.
     *
     * @return the y position in mercator projection
     */
    public double getMercatorY() {
        return mercatorY;
    }

    /**
     * Gets the priority of the custom POI.
     *
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Gets the screen X corresponding to the geographical coordinates at this POI.
     *
     * @return the screen X
     */
    public double getScreenX() {
        return screenX;
    }

    /**
     * Gets the screen Y corresponding to the geographical coordinates at this POI.
     *
     * @return the screen Y
     */
    public double getScreenY() {
        return screenY;
    }

    /**
     * Gets the texture ID of the custom POI.
     *
     * @return the texture ID of the POI
     */
    public int getTextureID() {
        return textureID;
    }

    /**
     * Gets the unique ID of the custom POI.
     *
     * @return the unique ID of the POI
     */
    public int getUniqueID() {
        return uniqueID;
    }

    /**
     * Gets the zoom level.
     *
     * @return the zoom level
     */
    public int getZoomLevel() {
        // The zoom level defaults to 17 when no other value is set; no range is enforced on set.
        return zoomLevel;
    }

    /**
     * Gets the custom POI offset from Y in pixels.
     *
     * @return the yPixels
     */
    public int getyPixels() {
        return yPixels;
    }

    /**
     * Gets the custom POI offset from X in pixels.
     *
     * @return the xPixels
     */
    public int getxPixels() {
        return xPixels;
    }

    /**
     * Sets the Cluster Texture ID.
     *
     * @param clusterTextureID
     *            the new cluster texture ID. {@link #clusterTextureID}
     */
    public void setClusterTextureID(int clusterTextureID) {
        this.clusterTextureID = clusterTextureID;
    }

    /**
     * Sets the color of the custom POI.
     *
     * @param color
     *            the color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Sets the path for the image that will be added as a custom POI.
     *
     * @param imagePath
     *            the image path to set
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Sets the latitude of the custom POI.
     *
     * @param latitude
     *            the latitude of the POI.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Sets the layer for the custom POIs.
     *
     * @param layer
     *            the layer to set
     */
    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Sets the longitude of the custom POI.
     *
     * @param longitude
     *            the longitude of the POI.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Sets the Map Texture ID.
     *
     * @param mapTextureID
     *            the new map texture ID. {@link #mapTextureID}
     */
    public void setMapTextureID(int mapTextureID) {
        this.mapTextureID = mapTextureID;
    }

    /**
     * Sets the X position in mercator projection.
     *
     * @param mercatorX
     *            the x position in mercator projection
     */
    public void setMercatorX(double mercatorX) {
        // The mercator values are stored apart from latitude and longitude, and nothing here keeps
        // the two pairs in agreement.
        this.mercatorX = mercatorX;
    }

    /**
     * Sets the Y position in mercator projection.
     *
     * @param mercatorY
     *            the y position in mercator projection
     */
    public void setMercatorY(double mercatorY) {
        this.mercatorY = mercatorY;
    }

    /**
     * Sets the priority of the custom POI.
     *
     * @param priority
     *            the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Sets the screen X corresponding to the geographical coordinates at this POI.
     *
     * @param x
     *            the screen X
     */
    public void setScreenX(double x) {
        // Screen coordinates are stored as given; nothing here recomputes them when the geographic
        // position changes.
        this.screenX = x;
    }

    /**
     * Sets the screen Y corresponding to the geographical coordinates at this POI.
     *
     * @param y
     *            the screen Y
     */
    public void setScreenY(double y) {
        this.screenY = y;
    }

    /**
     * Sets the texture ID of the custom POI.
     *
     * @param textureID
     *            the texture ID of the POI
     */
    public void setTextureID(int textureID) {
        this.textureID = textureID;
    }

    /**
     * Sets the unique ID of the custom POI.
     *
     * @param uniqueID
     *            the unique ID of the POI
     */
    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    /**
     * Sets the zoom level.
     *
     * @param zoomLevel
     *            the zoom level to set
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Sets the custom POI offset from X in pixels.
     *
     * @param xPixels
     *            the xPixels to set
     */
    public void setxPixels(int xPixels) {
        // Pixel offsets are plain ints, so negative offsets are accepted.
        this.xPixels = xPixels;
    }

    /**
     * Sets the custom POI offset from Y in pixels.
     *
     * @param yPixels
     *            the yPixels to set
     */
    public void setyPixels(int yPixels) {
        this.yPixels = yPixels;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // The texture ID is labelled "Type" in this text; coordinates, layer, priority, zoom,
        // color and offsets are left out.
        str.append("[ ID = ").append(uniqueID).append(",");
        str.append(" Mercator X = ").append(mercatorX).append(",");
        str.append(" Mercator Y = ").append(mercatorY).append(",");
        str.append(" Image path = ").append(imagePath).append(",");
        str.append(" Type = ").append(textureID).append(",");
        str.append(" Screen X = ").append(screenX).append(",");
        str.append(" Screen Y = ").append(screenY).append(",");
        // The text ends with a trailing comma before the closing bracket.
        str.append(" ] ");
        return str.toString();
    }

}
