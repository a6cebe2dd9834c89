/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.listener;

/**
 * Receives the progress of SKNativeUnzip.
 */
public interface SKUnzipListener {

    /** So many bytes are installed so far, taking the given time. */
    void onInstallProgress(long installedBytes, long timeForInstalledBytes);
}
