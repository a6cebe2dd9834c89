// Missing part of the bundled attribution SDK com.rallelio.sdk, written from its caller
// (InstallReferrerReceiver, through Button.getEventTracker()): records tracked events into the
// SDK's EventQueue. The queue does file I/O, so events are added on the tracker's own worker
// thread, in the order they were tracked.
package com.rallelio.sdk.internal.events;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.rallelio.sdk.internal.api.models.ClientEventDTO;
import com.rallelio.sdk.internal.util.ButtonLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.Executor;

public class EventTracker {

    private static final String TAG = "EventTracker";

    private final EventQueue mQueue;
    private final Executor mWorker;

    public EventTracker(@NonNull final EventQueue queue, @NonNull final Executor worker) {
        mQueue = queue;
        mWorker = worker;
    }

    /**
     * Queues the event {@code name} with one property {@code key}={@code value} (a null value
     * leaves the property out), stamped with the current time and a new id.
     */
    public void trackEventWithProperties(@NonNull final String name, @NonNull final String key,
                                         @Nullable final String value) {
        final ClientEventDTO event;
        try {
            final JSONObject properties = new JSONObject();
            properties.putOpt(key, value);
            final JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("uuid", UUID.randomUUID().toString());
            json.put("time", System.currentTimeMillis());
            json.put("properties", properties);
            event = new ClientEventDTO(json);
        } catch (JSONException e) {
            ButtonLog.warn(TAG, "Could not build event " + name, e);
            return;
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                mQueue.add(event);
                ButtonLog.infoFormat(TAG, "Queued %s, %d events waiting", event, mQueue.size());
            }
        });
    }
}
