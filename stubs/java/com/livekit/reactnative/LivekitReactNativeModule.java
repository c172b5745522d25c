/*
 * Stand-in for LiveKit's React Native module (LiveKit's Android SDK needs WebRTC's native
 * libraries): the module JavaScript reaches LiveKit through, under its name.
 */
package com.livekit.reactnative;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class LivekitReactNativeModule extends ReactContextBaseJavaModule {
    public LivekitReactNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LivekitReactNativeModule";
    }
}
