// Missing part of the bundled attribution SDK com.rallelio.sdk (its own bundled package
// com.rallelio.thirdparty.a.a), written from its caller EventQueue: the in-memory queue used
// when no events file can be opened.
package com.rallelio.thirdparty.a.a;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class MemoryQueue<T> implements Queue<T> {

    private final LinkedList<T> mEntries = new LinkedList<>();

    @Override
    public synchronized void add(final T entry) {
        mEntries.addLast(entry);
    }

    @Override
    public synchronized T peek() {
        return mEntries.peekFirst();
    }

    @Override
    public synchronized List<T> peek(final int max) {
        final int count = Math.min(Math.max(max, 0), mEntries.size());
        return new ArrayList<>(mEntries.subList(0, count));
    }

    @Override
    public synchronized void remove() {
        if (mEntries.isEmpty()) {
            throw new NoSuchElementException("Queue is empty");
        }
        mEntries.removeFirst();
    }

    @Override
    public synchronized void remove(final int n) {
        if (n < 0 || n > mEntries.size()) {
            throw new IllegalArgumentException("Cannot remove " + n + " of " + mEntries.size()
                    + " entries");
        }
        mEntries.subList(0, n).clear();
    }

    @Override
    public synchronized int size() {
        return mEntries.size();
    }

    @Override
    public synchronized String toString() {
        return "MemoryQueue{size=" + mEntries.size() + '}';
    }
}
