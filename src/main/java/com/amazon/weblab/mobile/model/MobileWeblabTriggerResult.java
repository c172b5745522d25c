/*
 * Whether a weblab trigger was recorded.
 */
package com.amazon.weblab.mobile.model;

public enum MobileWeblabTriggerResult {
    SUCCESSFUL,
    FAILED,
}
