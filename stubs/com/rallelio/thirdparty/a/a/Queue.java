// Missing part of the bundled attribution SDK com.rallelio.sdk (its own bundled package
// com.rallelio.thirdparty.a.a), written from its caller EventQueue: a FIFO queue of entries.
package com.rallelio.thirdparty.a.a;

import java.util.List;

public interface Queue<T> {

    /** Adds an entry at the tail. */
    void add(T entry);

    /** The head entry, or null when the queue is empty. */
    T peek();

    /** Up to {@code max} entries from the head, in order. */
    List<T> peek(int max);

    /** Removes the head entry; throws NoSuchElementException when empty. */
    void remove();

    /** Removes {@code n} entries from the head; throws when fewer than n are queued. */
    void remove(int n);

    int size();
}
