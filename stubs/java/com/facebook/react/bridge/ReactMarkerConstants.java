/*
 * Stand-in for React Native's ReactMarkerConstants: the host's start-up markers the app hears.
 */
package com.facebook.react.bridge;

public enum ReactMarkerConstants {
    CONTENT_APPEARED,
}
