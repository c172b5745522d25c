/*
 * How a weblab client runs: its working directory, the service endpoint, whether it cleans up and
 * updates at start, loads its treatment cache at start (yes) and defers its assignment core (no).
 */
package com.amazon.weblab.mobile.settings;

public class MobileWeblabRuntimeConfiguration implements IMobileWeblabRuntimeConfiguration {
    private final String directory;
    private MobileWeblabServiceEndpoint endpoint = MobileWeblabServiceEndpoint.PROD;
    private boolean cleanUpAtInitEnabled = true;
    private boolean updateAtInitEnabled;

    public MobileWeblabRuntimeConfiguration(String directory) {
        this.directory = directory;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public MobileWeblabServiceEndpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(MobileWeblabServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public boolean isCleanUpAtInitEnabled() {
        return cleanUpAtInitEnabled;
    }

    public void setCleanUpAtInitEnabled(boolean enabled) {
        cleanUpAtInitEnabled = enabled;
    }

    @Override
    public boolean isUpdateAtInitEnabled() {
        return updateAtInitEnabled;
    }

    public void setUpdateAtInitEnabled(boolean enabled) {
        updateAtInitEnabled = enabled;
    }

    @Override
    public boolean isLoadCacheAtInitEnabled() {
        return true;
    }

    @Override
    public boolean isDeferRustCoreEnabled() {
        return false;
    }
}
