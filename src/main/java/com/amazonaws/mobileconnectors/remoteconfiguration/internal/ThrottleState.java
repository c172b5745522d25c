/*
 * Immutable sync-timing record: the next allowed sync time in UTC milliseconds, an int cause code
 * and the lastSyncAttrHash value, all set once in the constructor.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

/**
 * Throttle metadata used to control sync timing.
 */
public final class ThrottleState {
    private final long mNextSyncTimeUtcMs;
    /**
     * Kept as a plain int, separate from the Cause enum in ThrottleInfo.
     */
    private final int mCause;
    private final int mLastSyncAttrHash;

    public ThrottleState(long nextSyncTimeUtcMs, final int cause, final int lastSyncAttrHash) {
        mNextSyncTimeUtcMs = nextSyncTimeUtcMs;
        mCause = cause;
        mLastSyncAttrHash = lastSyncAttrHash;
    }

    public int getCause() {
        return mCause;
    }

    public int getLastSyncAttrHash() {
        return mLastSyncAttrHash;
    }

    public long getNextSyncTimeUtcMs() {
        return mNextSyncTimeUtcMs;
    }
}
