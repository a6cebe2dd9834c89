package com.zentatec.ngx.model;

/**
 * Model class that stores information about the place type.
 *
 */
public class SKPlaceType {

    /** The identifier for the place type. */
    private int placeTypeId;

    /** Zoom level to start to display for this place type. */
    private int zoomLevel;

    /** The category name. */
    private String category;

    /** The category id. */
    private double categoryId;

    /** The name of the place type. */
    private String name;

    /** The texture id, if this place type has one. */
    private int textureId;

    /** The priority of the place type. */
    private int priority;

    /**
     * Gets the category name.
     *
     * @return the category name. {@link #category}
     */
    public String getCategory() {
        return category;
    }

    /**
     * Gets the category id.
     *
     * @return the category id. {@link #categoryId}
     */
    public double getCategoryId() {
        // The category id is held as a double, unlike the int category ID on SKPlace.
        return categoryId;
    }

    /**
     * Gets the name of the place type.
     *
     * @return the name of the place type. {@link #name}
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the identifier for the place type.
     *
     * @return the identifier for the place type. {@link #placeTypeId}
     */
    public int getPlaceTypeId() {
        return placeTypeId;
    }

    /**
     * Gets the priority of the place type.
     *
     * @return the priority of the place type. {@link #priority}
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Gets the texture id, if this place type has one.
     *
     * @return the texture id. {@link #textureId}
     */
    public int getTextureId() {
        return textureId;
    }

    /**
     * Gets the zoom level to start to display for this place type.
     *
     * @return Zoom level to start to display for this place type. {@link #zoomLevel}
     */
    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Sets the category name.
     *
     * @param category
     *            the new category name. {@link #category}
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Sets the category id.
     *
     * @param categoryId
     *            the new category id. {@link #categoryId}
     */
    public void setCategoryId(double categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Sets the name of the place type.
     *
     * @param name
     *            the new name of the place type. {@link #name}
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the identifier for the place type.
     *
     * @param placeTypeId
     *            the new identifier for the place type. {@link #placeTypeId}
     */
    public void setPlaceTypeId(int placeTypeId) {
        this.placeTypeId = placeTypeId;
    }

    /**
     * Sets the priority of the place type.
     *
     * @param priority
     *            the new priority of the place type. {@link #priority}
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Sets the texture id, if this place type has one.
     *
     * @param textureId
     *            the new texture id. {@link #textureId}
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * Sets the zoom level to start to display for this place type.
     *
     * @param zoomLevel
     *            the new zoom level to start to display for this place type. {@link #zoomLevel}
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    public String toString() {
        // The text names the class PlaceType2 and leaves out the priority.
        return "PlaceType2 [placeTypeId=" + placeTypeId + ", zoomLevel=" + zoomLevel + ", category=" + category + ", categoryId=" + categoryId + ", name="
                + name + ", textureId=" + textureId + "]";
    }

}
