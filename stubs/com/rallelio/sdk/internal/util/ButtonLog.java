// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its callers
// (LineItem, EventQueue, EventFileConverter, the commands, InstallReferrerReceiver): the SDK's
// logger. info/warn are the SDK's own debug log lines; visible lines are the ones the SDK
// shows to the integrating developer, so they always go to the log at INFO level.
package com.rallelio.sdk.internal.util;

import android.util.Log;

import java.util.Locale;

public final class ButtonLog {

    private static final String VISIBLE_TAG = "ButtonSDK";

    private ButtonLog() {
    }

    public static void info(final String tag, final String message) {
        Log.d(tag, message);
    }

    public static void infoFormat(final String tag, final String format, final Object... args) {
        info(tag, format(format, args));
    }

    public static void warn(final String tag, final String message, final Throwable error) {
        Log.w(tag, message, error);
    }

    public static void warnFormat(final String tag, final String format, final Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void visible(final String message) {
        Log.i(VISIBLE_TAG, message);
    }

    public static void visibleFormat(final String format, final Object... args) {
        visible(format(format, args));
    }

    private static String format(final String format, final Object... args) {
        // Locale.US keeps numbers in ASCII digits whatever the device locale.
        return String.format(Locale.US, format, args);
    }
}
