/*
 * The operating systems a weblab client reports.
 */
package com.amazon.weblab.mobile.settings;

public enum MobileWeblabOS {
    ANDROID,
}
