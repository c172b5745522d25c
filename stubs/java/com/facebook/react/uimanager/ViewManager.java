/*
 * Stand-in for React Native's ViewManager: makes the native views JavaScript renders by name.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}
