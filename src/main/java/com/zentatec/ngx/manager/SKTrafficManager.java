package com.zentatec.ngx.manager;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKMapSurfaceView;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.model.SKTrafficInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides traffic functionality.
 */
public class SKTrafficManager {

    /**
     * Traffic classes are clamped into 0 to 3, so four classes in all.
     */
    private static final int TRAFFIC_CLASSES_NUMBER = 4;

    SKMapSurfaceView mapView;
    MapRenderer mapRenderer;

    public SKTrafficManager(SKMapSurfaceView mapView) {
        this.mapView = mapView;
        mapRenderer = SKMaps.getInstance().getMapRenderer();
    }

    /**
     * Shows the traffic (Inrix) on map.
     */
    public void addTrafficInfo(final List<SKTrafficInfo> trafficInfoList) {
        // The conversion runs on a new thread each call; concurrent calls may add traffic in any
        // order, and the list must not change while this runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SKTrafficInfo> newTrafficInfoList = new ArrayList<SKTrafficInfo>();

                for (int i = 0; i < trafficInfoList.size(); i++) {
                    SKTrafficInfo trafficInfo = trafficInfoList.get(i);
                    //convert the segments ID to actual segments related to the offline map resources
                    SKTrafficInfo[] infoArray = mapRenderer.inrixtrafficadapterconvert(trafficInfo.getSegmentIndex());
                    //make traffic classes range between 0 and TRAFFIC_CLASSES_NUMBER - 1
                    int trafficClass = Math.min(Math.max(0, trafficInfo.getTrafficClass() - 1), TRAFFIC_CLASSES_NUMBER - 1);
                    //add all the new segments resulted to the traffic information list
                    for (int j = 0; j < infoArray.length; j++) {
                        //set the traffic class value to all the new segments
                        infoArray[j].setTrafficClass(trafficClass);
                        // One input entry can turn into many segments, and all of them get the
                        // class of the entry they came from.
                        newTrafficInfoList.add(infoArray[j]);
                    }
                }

                // The parallel arrays share an index, so entry i of each describes the same
                // segment.
                int[] tiles = new int[newTrafficInfoList.size()];
                int[] indexes = new int[newTrafficInfoList.size()];
                boolean[] directions = new boolean[newTrafficInfoList.size()];
                int[] seriousness = new int[newTrafficInfoList.size()];

                for (int i = 0; i < newTrafficInfoList.size(); i++) {
                    SKTrafficInfo trafficInfo = newTrafficInfoList.get(i);
                    tiles[i] = trafficInfo.getTileNumber();
                    indexes[i] = trafficInfo.getSegmentIndex();
                    directions[i] = trafficInfo.isDirection();
                    seriousness[i] = trafficInfo.getTrafficClass();
                }

                // The renderer and the view are called from the worker thread, not the UI thread.
                mapRenderer.addtrafficinfo(tiles, indexes, directions, seriousness);
                mapView.requestRender();
            }
        }).start();
    }

    /**
     * Removes all the offline traffic information from memory
     */
    public void clearTrafficAdapter() {
        mapRenderer.inrixtrafficadapterclear();
        // A render is requested so traffic drawn from the adapter data is refreshed.
        mapView.requestRender();
    }

    /**
     * Removes all current traffic information on map
     */
    public void clearTrafficInfo() {
        // No render is requested here, unlike clearTrafficAdapter, so the map changes only on its
        // next render.
        mapRenderer.cleartrafficinfo();
    }

    /**
     * Initialize the usage of the Inrix data adapter
     *
     * @param inrixMappingPath the path to the Inrix mapping file
     */
    public boolean initializeTrafficAdapter(String inrixMappingPath) {
        return mapRenderer.inrixtrafficadapterinit(inrixMappingPath);
    }

}
