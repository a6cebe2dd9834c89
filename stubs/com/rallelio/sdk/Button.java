// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its caller
// (InstallReferrerReceiver): the SDK's entry point, one per application. It holds the SDK's
// Storage and its EventTracker, whose events are queued in <files>/rallelio/events.
package com.rallelio.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.rallelio.sdk.internal.core.Storage;
import com.rallelio.sdk.internal.events.EventQueue;
import com.rallelio.sdk.internal.events.EventTracker;
import com.rallelio.sdk.internal.util.ButtonLog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Button {

    private static final String EVENTS_DIRECTORY = "rallelio";
    private static final String EVENTS_FILE = "events";

    private static Button sInstance;

    private final Context mContext;
    private final Storage mStorage;
    private final ExecutorService mWorker;
    private EventTracker mEventTracker;
    private boolean mStarted;

    private Button(@NonNull final Context context) {
        mContext = context;
        mStorage = new Storage(context);
        mWorker = Executors.newSingleThreadExecutor();
    }

    /**
     * The application's Button; the first call creates it.
     */
    @NonNull
    public static synchronized Button getButton(@NonNull final Context context) {
        if (sInstance == null) {
            sInstance = new Button(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Starts the SDK: opens its events folder and event tracker. Calling it again does nothing.
     */
    public synchronized void start() {
        if (mStarted) {
            return;
        }
        final File eventsDirectory = new File(mContext.getFilesDir(), EVENTS_DIRECTORY);
        // Without a folder EventQueue keeps its events in memory.
        final boolean haveDirectory = eventsDirectory.isDirectory() || eventsDirectory.mkdirs();
        mEventTracker = new EventTracker(
                new EventQueue(haveDirectory ? eventsDirectory : null, EVENTS_FILE), mWorker);
        mStarted = true;
        ButtonLog.visibleFormat("Button SDK started for %s.", mContext.getPackageName());
    }

    @NonNull
    public Storage getStorage() {
        return mStorage;
    }

    /**
     * The tracker for SDK events; start() must have been called.
     */
    @NonNull
    public synchronized EventTracker getEventTracker() {
        if (!mStarted) {
            throw new IllegalStateException("Button.start() must be called first");
        }
        return mEventTracker;
    }
}
