/*
 * Stand-in for React Native's BaseJavaModule: a NativeModule with optional constants.
 */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
    public Map<String, Object> getConstants() {
        return null;
    }
}
