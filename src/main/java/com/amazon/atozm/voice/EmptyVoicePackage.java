/*
 * Voice package whose two factory methods always return empty lists, so registering it adds no
 * native modules or view managers.
 */
package com.amazon.atozm.voice;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * No-op package.
 * Does not trigger any lazy loading of voice dependencies.
 */
public class EmptyVoicePackage implements ReactPackage {

    @Override
    public final List createNativeModules(ReactApplicationContext reactContext) {
        // Immutable empty list; nothing is created, so no voice setup runs.
        return Collections.emptyList();
    }

    @Override
    public final List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
