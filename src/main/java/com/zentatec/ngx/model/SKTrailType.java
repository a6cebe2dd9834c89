package com.zentatec.ngx.model;

/**
 * The SKTrailType class is used to store the trail type of a route.
 */
public class SKTrailType {

    /**
     * Holds value that determines if the trail will be dotted or not.
     */
    private boolean dotted;

    /**
     * Holds the trail color.
     */
    private float[] color;

    /**
     * Size of the trail displayed on the map.
     */
    private int size;

    /**
     * Creates a trail type object with the given display settings.
     *
     * @param dotted boolean value that determines if the trail will be dotted or not.
     * @param color the trail color - represent the RGBA color model of the trail - expects 4
     *              components (RGBA). R - value between 0 and 1 specifying the red component of
     *              the color. G - value between 0 and 1 specifying the green component of the
     *              color. B - value between 0 and 1 specifying the blue component of the color. A
     *              - value between 0 and 1 determining the trail opacity 0 = transparent, 1=
     *              maximum opacity)
     * @param size the size of the trail displayed on the map.
     */
    public SKTrailType(boolean dotted, float[] color, int size) {

        this.dotted = dotted;
        // The array is kept by reference, so changing the caller's array changes this trail's
        // color. It is expected to hold 4 RGBA components in the range 0 to 1.
        this.color = color;
        this.size = size;
    }

    /**
     * Returns trail color.
     *
     * @return trail color.
     */
    public float[] getColor() {

        // This returns the stored array itself, so writing into it changes the trail.
        return color;
    }

    /**
     * Returns trail size.
     *
     * @return the size.
     */
    public int getSize() {

        return size;
    }

    /**
     * Returns if the trail is dotted.
     *
     * @return true if the trail is dotted, false otherwise.
     */
    public boolean isDotted() {

        return dotted;
    }

    /**
     * Sets the trail color.
     *
     * @param color the trail color, with components between 0 and 1 in the RGBA color model.
     */
    public void setColor(float[] color) {

        // The array length is not checked, so an array other than 4 components is stored as given.
        this.color = color;
    }

    /**
     * Sets whether the trail is dotted.
     *
     * @param dotted set/unset dotted trail
     */
    public void setDotted(boolean dotted) {

        this.dotted = dotted;
    }

    /**
     * Sets the trail size.
     *
     * @param size the size.
     */
    public void setSize(int size) {

        this.size = size;
    }

    @Override
    public String toString() {

        // Only the color is printed, not dotted or size; for example "[1.0, 0.0, 0.0, 1.0]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        String delimitator = "";
        // If color is null this loop throws a NullPointerException. An empty array prints "[]".
        for (float value : color) {
            sb.append(delimitator + value);
            // The delimiter is empty before the first value and ", " after it, so no separator
            // appears in front of the first component.
            delimitator = ", ";
        }
        sb.append("]");
        return sb.toString();
    }
}
