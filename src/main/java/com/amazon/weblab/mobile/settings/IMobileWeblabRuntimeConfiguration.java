/*
 * How a weblab client runs: its working directory, the service endpoint and what it does at start.
 */
package com.amazon.weblab.mobile.settings;

public interface IMobileWeblabRuntimeConfiguration {
    String getDirectory();

    MobileWeblabServiceEndpoint getEndpoint();

    boolean isCleanUpAtInitEnabled();

    boolean isUpdateAtInitEnabled();

    boolean isLoadCacheAtInitEnabled();

    boolean isDeferRustCoreEnabled();
}
