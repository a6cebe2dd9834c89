package com.rallelio.sdk.internal.events;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.rallelio.sdk.internal.api.models.ClientEventDTO;
import com.rallelio.sdk.internal.util.ButtonLog;
import com.rallelio.thirdparty.a.a.FileQueue;
import com.rallelio.thirdparty.a.a.MemoryQueue;
import com.rallelio.thirdparty.a.a.Queue;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * EventQueue
 * <p/>
 * This queue is used to keep track of {@link ClientEventDTO} entries, backed by a file
 * when possible and by memory otherwise.
 */
public class EventQueue {

    // Private Constants

    private final static String TAG = "EventQueue";

    // Instance Variables

    @Nullable
    private Queue<ClientEventDTO> mQueue;

    @Nullable
    private File mEventsFile;

    // Constructor

    public EventQueue(@Nullable final File eventsDirectory, final String eventFileName) {
        // A null directory leaves mEventsFile null, which makes getQueue use memory only.
        if (eventsDirectory != null) {
            mEventsFile = new File(eventsDirectory, eventFileName);
        }
    }

    // Public API

    /**
     * Add events to the queue.
     *
     * @param event the event to add to the queue.
     */
    @WorkerThread
    public void add(final ClientEventDTO event) {
        getQueue().add(event);
    }

    /**
     * Try to get the next event in the queue, if it exists.
     *
     * @return the next {@link ClientEventDTO} in the queue or null if it's empty
     */
    @Nullable
    @WorkerThread
    public ClientEventDTO peek() {
        return getQueue().peek();
    }

    /**
     * Try to get the next X events in the queue, if they exist.
     *
     * @param number of events you want.
     * @return an ordered list of events up to the number requested.
     */
    @WorkerThread
    public List<ClientEventDTO> peek(int number) {
        return getQueue().peek(number);
    }

    /**
     * Remove the next event in the queue.
     */
    @WorkerThread
    public void remove() {
        getQueue().remove();
    }

    /**
     * Remove the next X events in the queue, if they exist.
     */
    @WorkerThread
    public void remove(int number) {
        // Only bulk removal swallows failures; a failed removal leaves those events in the queue
        // to be read again.
        try {
            getQueue().remove(number);
        } catch (Exception err) {
            ButtonLog.warn(TAG, "Exception while removing from queue.", err);
        }
    }

    /**
     * Get the the amount of events available in the queue.
     *
     * @return number of events in the queue.
     */
    public int size() {
        // Calling size() also triggers queue creation, so it can open the file.
        return getQueue().size();
    }

    // Package-Private API

    void test_close() {
        // Only a file-backed queue holds a file to close; a memory queue needs nothing.
        if (mQueue instanceof FileQueue) {
            ((FileQueue)mQueue).close();
        }
    }

    // Private API

    private synchronized Queue<ClientEventDTO> getQueue() {
        // The queue is built lazily on first use so file I/O runs on the worker thread, not in the
        // constructor; synchronized keeps two threads from opening the file twice.
        if (mQueue == null) {
            if (mEventsFile != null) {
                try {
                    mQueue = new FileQueue<>(mEventsFile, new EventFileConverter());
                    ButtonLog.infoFormat(TAG, "Initialized EventQueue at %s with entries: %s",
                            mEventsFile.getPath(), mQueue.size());
                } catch (IOException err) {
                    // If the file cannot be opened, events are kept in memory and are lost when
                    // the process ends.
                    ButtonLog.warn(TAG, "Could not create file queue at " + mEventsFile.getPath()
                            + " falling back to in-memory only.", err);
                    mQueue = new MemoryQueue<>();
                }
            } else {
                mQueue = new MemoryQueue<>();
            }
        }
        return mQueue;
    }

    // Standard Object Overrides

    @Override
    public String toString() {
        // Reads mQueue directly so printing never creates the queue as a side effect.
        return "EventQueue{" +
            "mQueue=" + (mQueue != null ? mQueue : "null") +
        '}';
    }
}
