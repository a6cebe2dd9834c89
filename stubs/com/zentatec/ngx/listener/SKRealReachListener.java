/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.listener;

/**
 * Receives the end of a real reach computation with its extent in screen coordinates.
 */
public interface SKRealReachListener {

    void onRealReachCalculationCompleted(int startPositionX, int endPositionX,
            int startPositionY, int endPositionY);
}
