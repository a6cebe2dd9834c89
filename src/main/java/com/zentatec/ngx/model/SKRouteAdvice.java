package com.zentatec.ngx.model;

/**
 * The SKRouteAdvice class stores the route advice.
 */

public class SKRouteAdvice {

    /**
     * Stores the position of the route advice.
     */
    private SKPosition advicePosition;

    /**
     * Screen pixel relative to the center of the screen view on which this
     * route advice occurred:x relative
     */
    private int adviceCoordinateX;

    /**
     * Screen pixel relative to the center of the screen view on which this
     * route advice occurred:y relative
     */
    private int adviceCoordinateY;

    /**
     * Stores the distance to the route advice.
     */
    private int distanceToAdvice;

    /**
     * Stores the distance to the destination from this advice.
     */
    private int distanceToDestination;

    /**
     * Stores the time to the route advice.
     */
    private long timeToAdvice;

    /**
     * Stores the time to the destination from this advice.
     */
    private long timeToDestination;

    /**
     * Stores the name of the street.
     */
    private String streetName;

    /**
     * Stores the instruction from this advice.
     */
    private String adviceInstruction;

    /**
     * The absolute filename of the image file that represents the advice for
     * turning.
     */
    private String visualAdviceFile;

    /**
     * The absolute filename of the corresponding audio file for this advice.
     */
    private String audioFilePlaylist;

    /**
     * Stores the advice ID
     */
    private int adviceID;

    /**
     * Constructs a route advice with given position and instruction.
     *
     * @param position    the position of the route advice
     * @param instruction the instruction of the route advice
     */
    public SKRouteAdvice(SKPosition position, String instruction) {

        // Only the position and instruction are set here. The distances, times and screen offsets
        // stay 0, the strings stay null, and adviceID stays 0 until their setters run.
        this.advicePosition = position;
        // The instruction is stored as given, and null is accepted.
        this.adviceInstruction = instruction;
    }

    /**
     * Returns the screen pixel relative to the center of the screen view on
     * which this route advice occurred:x relative
     *
     * @return the screen pixel relative to the center of the screen view on
     * which this route advice occurred:x relative
     */
    public int getAdviceCoordinateX() {

        // This offset is measured from the screen center, not from a corner, so negative values
        // are valid.
        return adviceCoordinateX;
    }

    /**
     * Returns the screen pixel relative to the center of the screen view on
     * which this route advice occurred:y relative
     *
     * @return the screen pixel relative to the center of the screen view on
     * which this route advice occurred:y relative
     */
    public int getAdviceCoordinateY() {

        // Like the x offset, this is measured from the screen center, so it may be negative.
        return adviceCoordinateY;
    }

    /**
     * Returns the advice ID
     *
     * @return the advice ID
     */
    public int getAdviceID() {

        // This is 0 unless setAdviceID was called, so 0 cannot be told apart from an unset ID.
        return adviceID;
    }

    /**
     * Returns the instruction of the route advice.
     *
     * @return the instruction
     */
    public String getAdviceInstruction() {

        return adviceInstruction;
    }

    /**
     * Returns the position of the route advice.
     *
     * @return the position
     */
    public SKPosition getAdvicePosition() {

        return advicePosition;
    }

    /**
     * Returns the corresponding audio file for this advice.
     *
     * @return the corresponding audio file for this advice
     */
    public String getAudioFilePlaylist() {

        // This is null until setAudioFilePlaylist is called.
        return audioFilePlaylist;
    }

    /**
     * Returns the distance to the route advice.
     *
     * @return the distance to the route advice
     */
    public int getDistanceToAdvice() {

        // Distances are held as int while times are held as long. Code that mixes the two must
        // keep those types in mind.
        return distanceToAdvice;
    }

    /**
     * Returns the distance to the destination from this advice.
     *
     * @return the distance to the destination from this advice
     */
    public int getDistanceToDestination() {

        return distanceToDestination;
    }

    /**
     * Returns the name of the street.
     *
     * @return the name of the street
     */
    public String getStreetName() {

        return streetName;
    }

    /**
     * Returns the time to the route advice.
     *
     * @return the time to the route advice
     */
    public long getTimeToAdvice() {

        return timeToAdvice;
    }

    /**
     * Returns time to the destination from this advice.
     *
     * @return time to the destination from this advice
     */
    public long getTimeToDestination() {

        // This is 0 until set, so 0 may mean either already at the destination or not yet filled
        // in.
        return timeToDestination;
    }

    /**
     * Returns the absolute filename of the image file that represents the
     * advice for turning.
     *
     * @return the absolute filename of the image file that represents the
     * advice for turning
     */
    public String getVisualAdviceFile() {

        // This is null until setVisualAdviceFile is called.
        return visualAdviceFile;
    }

    /**
     * Sets the screen pixel relative to the center of the screen view on which
     * this route advice occurred:x relative.
     *
     * @param adviceCoordinateX the screen pixel relative to the center of the screen view on which
     *                          this route advice occurred:x relative
     */
    public void setAdviceCoordinateX(int adviceCoordinateX) {

        this.adviceCoordinateX = adviceCoordinateX;
    }

    /**
     * Sets the screen pixel relative to the center of the screen view on which
     * this route advice occurred:y relative.
     *
     * @param adviceCoordinateY the screen pixel relative to the center of the screen view on which
     *                          this route advice occurred:y relative
     */
    public void setAdviceCoordinateY(int adviceCoordinateY) {

        this.adviceCoordinateY = adviceCoordinateY;
    }

    /**
     * Sets the advice ID.
     *
     * @param adviceID the advice ID
     */
    public void setAdviceID(int adviceID) {

        this.adviceID = adviceID;
    }

    /**
     * Sets the instruction of the route advice.
     *
     * @param adviceInstruction the instruction
     */
    public void setAdviceInstruction(String adviceInstruction) {

        this.adviceInstruction = adviceInstruction;
    }

    /**
     * Sets the position of the route advice.
     *
     * @param advicePosition the position
     */
    public void setAdvicePosition(SKPosition advicePosition) {

        this.advicePosition = advicePosition;
    }

    /**
     * Sets the corresponding audio file for this advice.
     *
     * @param audioFilePlaylist the corresponding audio file for this advice
     */
    public void setAudioFilePlaylist(String audioFilePlaylist) {

        this.audioFilePlaylist = audioFilePlaylist;
    }

    /**
     * Sets the distance to the route advice.
     *
     * @param distanceToAdvice the distance to the route advice
     */
    public void setDistanceToAdvice(int distanceToAdvice) {

        this.distanceToAdvice = distanceToAdvice;
    }

    /**
     * Sets the distance to the destination from this advice.
     *
     * @param distanceToDestination the distance to the destination from this advice
     */
    public void setDistanceToDestination(int distanceToDestination) {

        this.distanceToDestination = distanceToDestination;
    }

    /**
     * Sets the name of the street.
     *
     * @param streetName the name of the streets
     */
    public void setStreetName(String streetName) {

        this.streetName = streetName;
    }

    /**
     * Sets the time to the route advice.
     *
     * @param timeToAdvice the time to the route advice
     */
    public void setTimeToAdvice(long timeToAdvice) {

        this.timeToAdvice = timeToAdvice;
    }

    /**
     * Sets time to the destination from this advice.
     *
     * @param timeToDestination time to the destination from this advice
     */
    public void setTimeToDestination(long timeToDestination) {

        this.timeToDestination = timeToDestination;
    }

    /**
     * Sets the absolute filename of the image file that represents the advice
     * for turning.
     *
     * @param visualAdviceFile the absolute filename of the image file that represents
     *                         the advice for turning
     */
    public void setVisualAdviceFile(String visualAdviceFile) {

        // The path is stored without checking that the file exists.
        this.visualAdviceFile = visualAdviceFile;
    }
}
