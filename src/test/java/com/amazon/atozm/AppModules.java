package com.amazon.atozm;

import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;

/** The modules as the app registers them, through MainApplication's React host. */
public final class AppModules {
    private AppModules() {
    }

    public static ReactApplicationContext context() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) context().getNativeModule(name);
    }
}
