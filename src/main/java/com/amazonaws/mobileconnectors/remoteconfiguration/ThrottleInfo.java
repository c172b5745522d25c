/*
 * Immutable value holding a wait period in milliseconds and which side, client or server, caused
 * the throttle.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

public class ThrottleInfo {
    private final long mWaitPeriodMillis;
    private final Cause mCause;

    /**
     * No range or null check is made.
     */
    public ThrottleInfo(long waitPeriodMillis, Cause cause) {
        mWaitPeriodMillis = waitPeriodMillis;
        mCause = cause;
    }

    public Cause getCause() {
        return mCause;
    }

    public long getWaitPeriodMillis() {
        return mWaitPeriodMillis;
    }

    public enum Cause {
        CLIENT_SIDE,
        SERVER_SIDE
    }
}
