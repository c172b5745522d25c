/*
 * Keeps a bounded, insertion-ordered record of request entries for the rate limiter's policies to
 * inspect. addEntry appends at the tail and drops from the head once the size limit is passed.
 * getHistoryEntries exposes a read-only view of the current entries.
 */
package com.amazon.weblab.mobile.service.ratelimiter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import unnamed.Logger;

/**
 * Collection of {@link RequestEntry} instances instances stored with FIFO
 * (First In, First Out) approach, with maximum size limit specified on creation.
 */
final class RequestHistory {

    private final int mMaxSize;
    private final LinkedList<RequestEntry> mEntries = new LinkedList<RequestEntry>();

    /**
     * Constructs new instance of {@link RequestHistory}. The maximum number of entries
     * which can be stored in history is limited to maxSize parameter.
     * A negative maxSize is rejected.
     */
    public RequestHistory(int maxSize) {
        // Zero is allowed: each added entry is removed at once, so the history stays empty.
        if (maxSize < 0) {
            Logger.error("Size is negative");
            throw null;
        }
        mMaxSize = maxSize;
    }

    /**
     * Adds new instance of {@link RequestEntry} to the history.
     * If addition of the entry will result in exceeding the maximum size then
     * the oldest entry will be removed from the history.
     */
    public void addEntry(RequestEntry entry) {
        mEntries.addLast(entry);
        // Entries arrive one at a time, so one removal restores the limit. With maxSize 3 holding
        // e1, e2, e3, adding e4 drops e1.
        if (mEntries.size() > mMaxSize) {
            mEntries.removeFirst();
        }
    }

    /**
     * Returns unmodifiable list containing history entries. The history entries are kept
     * in insertion order and the last item is the newest one.
     */
    public List<RequestEntry> getHistoryEntries() {
        // The view wraps the live list, so entries added later are visible through a list obtained
        // earlier.
        return Collections.unmodifiableList(mEntries);
    }

    /**
     * Returns the maximum size of this history instance
     */
    public int getMaxSize() {
        return mMaxSize;
    }
}
