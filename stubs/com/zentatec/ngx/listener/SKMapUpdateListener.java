/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.listener;

/**
 * Receives the outcome of the map version check that MapRenderer starts with updatemapversion.
 */
public interface SKMapUpdateListener {

    void onVersionFileDownloadTimeout();

    void onNoNewVersionDetected();

    /** A remote map version other than the local one exists. */
    void onNewVersionDetected(int version);

    /** A map version is set locally and the map can be used. */
    void onMapVersionSet();
}
