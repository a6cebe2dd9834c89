/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.listener;

/**
 * Receives navigation events forwarded by MapRenderer's native navigation callbacks.
 */
public interface SKNavigationListener {

    void onDestinationReached();

    void onReRoutingStarted();

    /** A rerouting ended with a new route of the given distance, advice count and route id. */
    void onReroutingFinished(int distance, int steps, int routeId);

    void onSpeedExceeded(String[] nearbySpeedCameras, boolean far);

    void onSignalNewAdvice(String[] advices, boolean isLastAdvice);

    /** Free drive state: current street, next street, a native value and two numbers. */
    void onFreeDriveUpdated(String currentStreetName, String nextStreetName, int value,
            double firstNumber, double secondNumber);

    void onUpdateRoutesState(String[] firstTexts, String[] secondTexts, int[] values,
            double[] numbers);
}
