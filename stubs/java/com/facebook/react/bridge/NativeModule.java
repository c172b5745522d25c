/*
 * Stand-in for React Native's NativeModule (the host that calls modules cannot run on a JVM).
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    default void invalidate() {
    }
}
