package com.zentatec.ngx.manager;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.model.SKPointTypeName;
import com.zentatec.ngx.model.SKPosition;

import java.util.Arrays;
import java.util.List;

/**
 * This class provides track functionality for tracks in GPX or KML file formats.
 */
public final class SKTrackManager {

    /**
     * The GPX track file type
     */
    public static final byte TRACK_FILE_TYPE_GPX = 0;
    /**
     * The KML track file type
     */
    public static final byte TRACK_FILE_TYPE_KML = 1;
    /**
     * the object used to interact with the map rendering engine
     */
    private MapRenderer mapRenderer;

    /**
     * Creates a new instance of the track manager class
     */
    public SKTrackManager() {
        // Tracks are drawn through the shared renderer from the SKMaps singleton.
        this.mapRenderer = SKMaps.getInstance().getMapRenderer();
    }

    /**
     * Deletes the last rendered tracks from memory and removes them from the map view
     */
    public void clearTracks() {
        // No render is requested here, unlike route clearing; the view updates on its next render.
        mapRenderer.cleartracks();
    }

    /**
     * This feature will center and scale the map view to show the entire track
     *
     * @param animated whether the change of the map view is animated
     */
    public void fitTrackInView(boolean animated) {
        mapRenderer.fittrackinview(animated);
    }

    /**
     * Returns the point types and names of the current track
     *
     * @return the list of point types and names
     */
    public List<SKPointTypeName> getCurrentTrackTypesAndNames() {
        // The result is a fixed-size list backed by the array the renderer returns.
        return Arrays.asList(mapRenderer.getcurrenttracktypesandnames());
    }

    /**
     * Returns the points of a track for the provided file path and track name
     *
     * @param filePath  the path of the file which holds the track
     * @param trackName the name of the track
     * @return the list of track points
     */
    public List<SKPosition> getTrackPoints(String filePath, String trackName) {
        return Arrays.asList(mapRenderer.gettrackpoints(filePath, trackName));
    }

    /**
     * Loads and renders tracks from a file that exists on the disk
     *
     * @param fileName the name of file which holds the track, should be a full path the track
     * @param fileType the type of file which holds the track. Allowed constants are {@link #TRACK_FILE_TYPE_GPX TRACK_FILE_TYPE_GPX} and
     *                 {@link #TRACK_FILE_TYPE_KML TRACK_FILE_TYPE_KML}
     * @return true if the track or tracks were loaded and rendered properly, false otherwise
     */
    public boolean loadTracksFromFile(String fileName, int fileType) {
        // fileType is an int here while the constants are bytes; they widen to int without any
        // cast.
        return mapRenderer.loadtracksfromfile(fileName, fileType);
    }

    /**
     * Draws a line on a given set of points
     *
     * @param trackPoints the list of points
     */
    public void setTrackPoints(List<SKPosition> trackPoints) {
        // A null list throws here. Longitudes and latitudes go in two parallel arrays of equal
        // length, unlike the interleaved array used for GPS routes.
        double[] longs = new double[trackPoints.size()];
        double[] lats = new double[trackPoints.size()];
        int i = 0;
        // The index i keeps both arrays in the same order as the list, so entry i of each belongs
        // to the same point.
        for (SKPosition skPosition : trackPoints) {
            longs[i] = skPosition.getLongitude();
            lats[i] = skPosition.getLatitude();
            i++;
        }
        mapRenderer.settrackpoints(longs, lats);
    }

    /**
     * Temporarily visualizes one track (called more than once, it can show multiple tracks).
     *
     * @param duration    the period of time in seconds for which the track is shown on map
     * @param fileNames   the name of the file which holds the tracks
     * @param trackNames  the name of the tracks to be loaded
     * @param showArrows  if set to true, the direction arrows will be shown in the track path
     * @param showPointsOfInterests the flag which specifies if the points of interests on track will be shown
     * @return true if the track was loaded successfully, false otherwise
     */
    public boolean showLoadedTrack(int duration, String fileNames, String trackNames, boolean showArrows, boolean showPointsOfInterests) {
        return mapRenderer.showloadedtrack(duration, fileNames, trackNames, showArrows, showPointsOfInterests);
    }

    /**
     * Temporarily visualizes multiple tracks.
     *
     * @param duration    the period of time in seconds for which the track is shown on map
     * @param fileNames   the name of the file which holds the tracks
     * @param trackNames  the name of the tracks to be loaded
     * @param showArrows  if set to true, the direction arrows will be shown in the track path
     * @param showPointsOfInterests the flag which specifies if the points of interests on track will be shown
     * @return true if all tracks were loaded successfully, false otherwise
     */
    public boolean showLoadedTracks(int duration, String[] fileNames, String[] trackNames, boolean showArrows, boolean showPointsOfInterests) {
        // The file and track name arrays are passed unchanged; nothing here checks that their
        // lengths match.
        return mapRenderer.showloadedtracks(duration, fileNames, trackNames, showArrows, showPointsOfInterests);
    }

    /**
     * Enables or disables points of interest in the track
     *
     * @param showTrackPoiFlags the flag which enables or disables points of interests in the track
     */
    public void showTrackFlags(boolean showTrackPoiFlags) {
        mapRenderer.showtrackflags(showTrackPoiFlags);
    }

}
