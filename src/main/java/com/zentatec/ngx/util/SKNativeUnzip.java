package com.zentatec.ngx.util;

import com.zentatec.ngx.listener.SKUnzipListener;

import java.io.File;

/**
 * Class used to unzip zip file using native calls
 */
public class SKNativeUnzip {

    static {
        // The native library is loaded when the class is first used; if it is missing, class
        // loading fails.
        System.loadLibrary("skounzip");
    }
    /**
     * SKUnzipListener object that will receive the update notifications
     */
    private SKUnzipListener unzipListener;

    /**
     * Installed bytes
     */
    private long installedBytes = 0L;
    /**
     * Time when unzip started
     */
    private long timeWhenUnzipStarted = 0L;
    /**
     * Time between the moment when the unzip started and the moment when new installed bytes information was retrieved
     */
    private long timeForInstalledBytes = 0L;
    /**
     * True if it's an install resources process
     */
    private boolean isResource;

    public SKNativeUnzip() {
        // Gives native code this class path and the callback method name. Renaming
        // notifyUnzipProgress or moving the class breaks the callback.
        setupp("com/zentatec/ngx/util/SKNativeUnzip", "notifyUnzipProgress");
    }

    /**
     * Unzips the given file to the destPath location using native code
     *
     * @param zipFile
     * @param destPath
     * @param isResource
     */
    public void unzipFile(File zipFile, String destPath, boolean isResource) {
        this.isResource = isResource;
        timeWhenUnzipStarted = System.currentTimeMillis();
        // Progress accumulates from earlier calls because installedBytes is never reset between
        // unzips.
        unzipp(zipFile.getAbsolutePath(), destPath);
    }

    private native void setupp(String classPath, String method);

    private native void unzipp(String zipFilePath, String destPath);

    /**
     * Called by C to notify about unzipping progress
     *
     * @param notifiedInstalledBytes
     */
    private void notifyUnzipProgress(int notifiedInstalledBytes) {
        // The count is cumulative across callbacks, and the elapsed time is measured from the
        // start of unzipFile.
        installedBytes += notifiedInstalledBytes;
        timeForInstalledBytes = System.currentTimeMillis() - timeWhenUnzipStarted;
        if (isResource) {
            // A listener must be set before resource unzips, or this call fails.
            unzipListener.onInstallProgress(installedBytes, timeForInstalledBytes);
        }
    }

    /**
     * Sets the SKUnzipListener that will receive the update notifications
     *
     * @param unzipListener
     */
    public void setUnzipListener(SKUnzipListener unzipListener) {
        this.unzipListener = unzipListener;
    }
}
