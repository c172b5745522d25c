/*
 * Immutable retry policy for RetryUtil: how many retries are allowed, the millisecond delay before
 * the first retry, and the delay before each later one.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

public final class RetryConfig {
    /**
     * Zero or less disables retrying.
     */
    private final int mMaxRetries;
    private final long mInitialDelayMs;
    private final long mSubsequentDelayMs;

    public RetryConfig(int maxRetries, long initialDelayMs, long subsequentDelayMs) {
        mMaxRetries = maxRetries;
        mInitialDelayMs = initialDelayMs;
        mSubsequentDelayMs = subsequentDelayMs;
    }

    public long getInitialDelayMs() {
        return mInitialDelayMs;
    }

    public int getMaxRetries() {
        return mMaxRetries;
    }

    public long getSubsequentDelayMs() {
        return mSubsequentDelayMs;
    }
}
