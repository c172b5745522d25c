/*
 * The weblab service endpoints a client can be configured for.
 */
package com.amazon.weblab.mobile.settings;

public enum MobileWeblabServiceEndpoint {
    PROD,
}
