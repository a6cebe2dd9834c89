// Missing part of the bundled attribution SDK com.rallelio.sdk (its own bundled package
// com.rallelio.thirdparty.a.a), written from its callers EventQueue and EventFileConverter: a
// queue kept in one file so queued entries survive the process.
//
// File layout: a 12-byte header (int entry count, long offset of the head entry) followed by
// records of [int length][length bytes], appended at the end. A record is written before the
// header counts it, so a write cut short leaves the queue as it was. Removing moves the head
// offset; the file is cut back to the header when the queue empties and compacted when the
// removed part outgrows the live part.
package com.rallelio.thirdparty.a.a;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class FileQueue<T> implements Queue<T> {

    /** Turns entries into bytes for the file and back. */
    public interface Converter<T> {

        T from(byte[] bytes) throws IOException;

        void toStream(T entry, OutputStream bytes) throws IOException;
    }

    private static final int HEADER_LENGTH = 12;
    private static final int COMPACT_THRESHOLD = 64 * 1024;

    private final File mFile;
    private final Converter<T> mConverter;
    private RandomAccessFile mRaf;
    private int mCount;
    private long mHead;

    /**
     * Opens the queue in {@code file}, creating the file if it doesn't exist; throws
     * IOException when the file can't be opened or its contents are not a queue.
     */
    public FileQueue(final File file, final Converter<T> converter) throws IOException {
        mFile = file;
        mConverter = converter;
        final File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        mRaf = new RandomAccessFile(file, "rw");
        try {
            if (mRaf.length() < HEADER_LENGTH) {
                mCount = 0;
                mHead = HEADER_LENGTH;
                writeHeader();
                mRaf.setLength(HEADER_LENGTH);
            } else {
                mRaf.seek(0);
                mCount = mRaf.readInt();
                mHead = mRaf.readLong();
                checkContents();
            }
        } catch (IOException e) {
            mRaf.close();
            throw e;
        }
    }

    @Override
    public synchronized void add(final T entry) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            mConverter.toStream(entry, bytes);
            final byte[] data = bytes.toByteArray();
            final long end = mRaf.length();
            mRaf.seek(end);
            mRaf.writeInt(data.length);
            mRaf.write(data);
            mCount++;
            if (mCount == 1) {
                mHead = end;
            }
            writeHeader();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot add to " + mFile, e);
        }
    }

    @Override
    public synchronized T peek() {
        final List<T> head = peek(1);
        return head.isEmpty() ? null : head.get(0);
    }

    @Override
    public synchronized List<T> peek(final int max) {
        final int count = Math.min(Math.max(max, 0), mCount);
        final List<T> entries = new ArrayList<>(count);
        try {
            long position = mHead;
            for (int i = 0; i < count; i++) {
                mRaf.seek(position);
                final int length = mRaf.readInt();
                final byte[] data = new byte[length];
                mRaf.readFully(data);
                entries.add(mConverter.from(data));
                position += 4 + length;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + mFile, e);
        }
        return entries;
    }

    @Override
    public synchronized void remove() {
        if (mCount == 0) {
            throw new NoSuchElementException("Queue is empty");
        }
        remove(1);
    }

    @Override
    public synchronized void remove(final int n) {
        if (n < 0 || n > mCount) {
            throw new IllegalArgumentException("Cannot remove " + n + " of " + mCount
                    + " entries");
        }
        if (n == 0) {
            return;
        }
        try {
            long position = mHead;
            for (int i = 0; i < n; i++) {
                mRaf.seek(position);
                position += 4 + mRaf.readInt();
            }
            mCount -= n;
            mHead = mCount == 0 ? HEADER_LENGTH : position;
            writeHeader();
            if (mCount == 0) {
                mRaf.setLength(HEADER_LENGTH);
            } else if (mHead - HEADER_LENGTH > COMPACT_THRESHOLD
                    && mHead - HEADER_LENGTH > mRaf.length() - mHead) {
                compact();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot remove from " + mFile, e);
        }
    }

    @Override
    public synchronized int size() {
        return mCount;
    }

    /** Closes the file; the queue can't be used afterwards. */
    public synchronized void close() {
        try {
            mRaf.close();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot close " + mFile, e);
        }
    }

    @Override
    public synchronized String toString() {
        return "FileQueue{file=" + mFile + ", size=" + mCount + '}';
    }

    private void writeHeader() throws IOException {
        mRaf.seek(0);
        mRaf.writeInt(mCount);
        mRaf.writeLong(mHead);
    }

    /** Walks the records once so a damaged file is refused at open rather than on read. */
    private void checkContents() throws IOException {
        final long length = mRaf.length();
        if (mCount < 0 || mHead < HEADER_LENGTH || mHead > length) {
            throw new IOException("Not a queue file: " + mFile);
        }
        long position = mHead;
        for (int i = 0; i < mCount; i++) {
            if (position + 4 > length) {
                throw new IOException("Truncated queue file: " + mFile);
            }
            mRaf.seek(position);
            final int recordLength = mRaf.readInt();
            if (recordLength < 0 || position + 4 + recordLength > length) {
                throw new IOException("Truncated queue file: " + mFile);
            }
            position += 4 + recordLength;
        }
        // Bytes past the last counted record belong to an add that was cut short.
        if (position < length) {
            mRaf.setLength(position);
        }
    }

    /** Moves the live records to just after the header. */
    private void compact() throws IOException {
        final long liveLength = mRaf.length() - mHead;
        final byte[] buffer = new byte[8192];
        long read = mHead;
        long write = HEADER_LENGTH;
        while (read < mHead + liveLength) {
            final int chunk = (int) Math.min(buffer.length, mHead + liveLength - read);
            mRaf.seek(read);
            mRaf.readFully(buffer, 0, chunk);
            mRaf.seek(write);
            mRaf.write(buffer, 0, chunk);
            read += chunk;
            write += chunk;
        }
        mHead = HEADER_LENGTH;
        writeHeader();
        mRaf.setLength(HEADER_LENGTH + liveLength);
    }
}
