/*
 * How a weblab client runs: its working directory and what it does at start.
 */
package com.amazon.weblab.mobile.settings;

public interface IMobileWeblabRuntimeConfiguration {
    String getDirectory();

    boolean isLoadCacheAtInitEnabled();

    boolean isDeferRustCoreEnabled();
}
