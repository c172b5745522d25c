/*
 * Pairs a remote configuration with its throttle state so both can be read together as one value;
 * fields are final and set only in the constructor.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.model.RemoteConfiguration;

/**
 * An immutable, point-in-time snapshot of config and sync state.
 */
public final class ConfigurationSnapshot {
    private final RemoteConfiguration mRemoteConfiguration;
    private final ThrottleState mThrottleState;

    /**
     * References are stored as given, with no null check or copy.
     */
    public ConfigurationSnapshot(
            RemoteConfiguration remoteConfiguration, final ThrottleState throttleState) {
        mRemoteConfiguration = remoteConfiguration;
        mThrottleState = throttleState;
    }

    public RemoteConfiguration getRemoteConfiguration() {
        return mRemoteConfiguration;
    }

    public ThrottleState getThrottleState() {
        return mThrottleState;
    }
}
