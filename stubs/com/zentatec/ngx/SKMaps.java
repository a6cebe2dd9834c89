/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files and the app's map files. It is not the vendor's code.
 *
 * The native map library (libngnative, behind MapRenderer's native methods) is not part of
 * this build and is not rebuilt. Where it cannot be loaded, the map SDK is left uninitialised,
 * getMapRenderer says so, and nothing is drawn.
 */
package com.zentatec.ngx;

import com.zentatec.ngx.listener.SKMapUpdateListener;
import com.zentatec.ngx.settings.SKMapsInitSettings;
import com.zentatec.ngx.util.SKLogging;

/**
 * Entry point of the map SDK: holds the one MapRenderer that every SKMapSurfaceView and manager
 * of the process shares, made from the init settings the first time the maps are initialised.
 */
public final class SKMaps {

    private static final String TAG = "SKMaps";

    private static SKMaps instance;

    private MapRenderer mapRenderer;

    private boolean initialized;

    /** Set when the native library could not be loaded; says why. */
    private String failure;

    private SKMapUpdateListener mapUpdateListener;

    private SKMaps() {
    }

    public static synchronized SKMaps getInstance() {
        if (instance == null) {
            instance = new SKMaps();
        }
        return instance;
    }

    /**
     * True once initializeMapsWithSettings made the shared renderer.
     */
    public synchronized boolean isSKMapsInitialized() {
        return initialized;
    }

    /**
     * Makes the shared renderer from the given settings, once per process; later calls keep the
     * renderer made first. The native library is set up by the renderer itself when its first
     * surface is created. Where the native library is missing, the maps stay uninitialised.
     */
    public synchronized void initializeMapsWithSettings(SKMapsInitSettings settings) {
        if (initialized) {
            return;
        }
        SKLogging.writeLog(TAG, "initializeMapsWithSettings, maps path " + settings.getMapsPath(),
                0);
        try {
            final MapRenderer renderer = new MapRenderer(settings);
            if (mapUpdateListener != null) {
                renderer.setMapUpdateListener(mapUpdateListener);
            }
            mapRenderer = renderer;
            initialized = true;
            failure = null;
        } catch (LinkageError e) {
            // UnsatisfiedLinkError from System.loadLibrary("ngnative"), first as the cause of an
            // ExceptionInInitializerError and on later tries as NoClassDefFoundError.
            failure = "the native map renderer (libngnative) is not in this build, so the map"
                    + " draws nothing: " + e;
            SKLogging.writeLog(TAG, failure, 2);
        }
    }

    /**
     * Sets the listener told about the map version check that the renderer starts at init.
     */
    public synchronized void setMapUpdateListener(SKMapUpdateListener listener) {
        this.mapUpdateListener = listener;
        if (mapRenderer != null) {
            mapRenderer.setMapUpdateListener(listener);
        }
    }

    /**
     * The shared renderer.
     *
     * @throws IllegalStateException before initializeMapsWithSettings, or when the native
     *             library is missing (the message says so)
     */
    public synchronized MapRenderer getMapRenderer() {
        if (mapRenderer == null) {
            throw new IllegalStateException(failure != null ? failure
                    : "SKMaps.initializeMapsWithSettings was not called");
        }
        return mapRenderer;
    }

    /**
     * Sets the unit in which the map shows distances (the SDK's distance unit code, passed on to
     * the renderer as its measurement unit). Without a renderer there is nothing to set.
     */
    public synchronized void setDistanceUnit(byte distanceUnit) {
        if (mapRenderer == null) {
            SKLogging.writeLog(TAG, "distance unit " + distanceUnit + " not set, no renderer", 0);
            return;
        }
        try {
            mapRenderer.setmeasurementunit(distanceUnit);
        } catch (UnsatisfiedLinkError e) {
            SKLogging.writeLog(TAG, "measurement unit not set, native renderer missing: " + e, 2);
        }
    }
}
