/*
 * Replacement for a missing Java part of the bundled vendor map SDK (com.zentatec.ngx), written
 * from its callers in the SDK's own files. It is not the vendor's code.
 */
package com.zentatec.ngx.util;

import android.content.Context;
import android.provider.Settings;

import com.zentatec.ngx.settings.SKMapsInitSettings;

/**
 * Device facts that MapRenderer passes to the native map library.
 */
public final class SKLibUtils {

    private SKLibUtils() {
    }

    /**
     * How capable the device is, as one of SKMapsInitSettings.DEVICE_TYPE_HIGH, _MEDIUM and _LOW,
     * from the heap this process may use and the processor count: at least 128 MiB and 2 cores
     * is high end, at least 64 MiB medium, anything less low end. The native library scales its
     * caches and detail by it.
     */
    public static byte getDeviceType() {
        final long heapMiB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        final int cores = Runtime.getRuntime().availableProcessors();
        if (heapMiB >= 128 && cores >= 2) {
            return SKMapsInitSettings.DEVICE_TYPE_HIGH;
        } else if (heapMiB >= 64) {
            return SKMapsInitSettings.DEVICE_TYPE_MEDIUM;
        }
        return SKMapsInitSettings.DEVICE_TYPE_LOW;
    }

    /**
     * Whether the developer option "Don't keep activities" is on, in which case every activity
     * is destroyed when left, and the map's GL surface needs a full setup each time it is made.
     */
    public static boolean isDestroyActivitySettingOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }
}
