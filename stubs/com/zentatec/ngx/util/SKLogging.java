/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.util;

import android.util.Log;

/**
 * Log output of the map SDK. The callers pass 0 for debug lines and 2 for errors.
 */
public final class SKLogging {

    /** Level of plain progress lines. */
    public static final int LOG_DEBUG = 0;

    /** Level of lines about something unusual that the SDK carries on from. */
    public static final int LOG_WARNING = 1;

    /** Level of lines about a failure. */
    public static final int LOG_ERROR = 2;

    private SKLogging() {
    }

    /**
     * Writes one line to the Android log under the given tag: level 0 as debug, 1 as a warning,
     * 2 or more as an error.
     */
    public static void writeLog(String tag, String message, int level) {
        final String text = message == null ? "null" : message;
        if (level >= LOG_ERROR) {
            Log.e(tag, text);
        } else if (level == LOG_WARNING) {
            Log.w(tag, text);
        } else {
            Log.d(tag, text);
        }
    }
}
