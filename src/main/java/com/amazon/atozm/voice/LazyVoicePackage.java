/*
 * Supplies the voice native modules on demand by name, running the shared VoiceNativeSetup
 * singleton before the LiveKit and WebRTC modules are built. It also hands that same singleton to
 * PeccyVoiceNativeModule, so setup state is shared across all three. Its only view manager is the
 * WebRTC video view.
 */
package com.amazon.atozm.voice;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.livekit.reactnative.LivekitReactNativeModule;
import com.oney.WebRTCModule.RTCVideoViewManager;
import com.oney.WebRTCModule.WebRTCModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazy ReactPackage that runs VoiceNativeSetup before creating WebRTCModule and
 * LivekitReactNativeModule, and provides PeccyVoiceNativeModule.
 */
public class LazyVoicePackage extends BaseReactPackage {

    @Override
    public final ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            Map<String, ReactModuleInfo> modules = new LinkedHashMap<>();
            for (String name : new String[] {"LivekitReactNativeModule", "WebRTCModule", PeccyVoiceNativeModule.NAME}) {
                modules.put(name, new ReactModuleInfo(name, name, false, false, false, false));
            }
            return modules;
        };
    }

    @Override
    public final NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Modules are created only when requested by name; each call builds a new instance.
        switch (name) {
            case "LivekitReactNativeModule":
                // The outcome is ignored, so the LiveKit module is built even if setup failed, and
                // a failure here is not recorded, so the next call tries setup again.
                VoiceNativeSetup.INSTANCE.ensureSetup(reactContext);
                return new LivekitReactNativeModule(reactContext);
            case "WebRTCModule": {
                VoiceNativeSetup setup = VoiceNativeSetup.INSTANCE;
                // ensureSetup is synchronized on this same instance, so holding the lock across
                // the call and the flag write keeps another thread from running setup in between.
                synchronized (setup) {
                    // remember a failed setup so it is not retried
                    if ("failure".equals(setup.ensureSetup(reactContext))) {
                        setup.failed = true;
                    }
                }
                // Built whether or not setup succeeded.
                return new WebRTCModule(reactContext);
            }
            case PeccyVoiceNativeModule.NAME:
                return new PeccyVoiceNativeModule(reactContext, VoiceNativeSetup.INSTANCE);
            default:
                // Returning null means this package does not provide that name.
                return null;
        }
    }

    @Override
    public final List createViewManagers(ReactApplicationContext reactContext) {
        // Returns a one-item list holding a fresh RTCVideoViewManager.
        return Collections.singletonList(new RTCVideoViewManager());
    }
}
