/*
 * Lazily creates and returns one shared instance, kept in a public static field.
 */
package com.amazon.atozm.utils;

public final class DemoModeManager {
    public static DemoModeManager instance = null;

    private DemoModeManager() {
    }

    public static DemoModeManager getInstance() {
        if (instance == null) {
            instance = new DemoModeManager();
        }
        return instance;
    }
}
