/*
 * A client whose assignment core can be started after the client itself.
 */
package com.amazon.weblab.mobile;

public interface IMobileWeblabRustCoreClient {
    boolean initRustCore();
}
