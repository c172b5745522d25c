/*
 * Stand-in for React Native's ReactMarkerConstants: the host's start-up markers the app hears.
 */
package com.facebook.react.bridge;

public enum ReactMarkerConstants {
    CREATE_REACT_CONTEXT_START,
    CREATE_REACT_CONTEXT_END,
    CONTENT_APPEARED,
}
