/*
 * Bridge module that lets JavaScript trigger the shared voice native setup and learn its outcome
 * as a string. The work and its state live in the VoiceNativeSetup object it holds, which
 * LazyVoicePackage also uses.
 */
package com.amazon.atozm.voice;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Reports the state of Peccy Android-native setup.
 *
 * The JS side calls {@link #ensureVoiceNativeSetup()} to initiate the setup and check whether it
 * was successful.
 */
public class PeccyVoiceNativeModule extends ReactContextBaseJavaModule {
    public static final String NAME = "PeccyVoiceNative";
    /**
     * Normally the process-wide VoiceNativeSetup.INSTANCE, so results are shared with
     * LazyVoicePackage.
     */
    final VoiceNativeSetup setup;

    public PeccyVoiceNativeModule(ReactApplicationContext reactContext, VoiceNativeSetup setup) {
        super(reactContext);
        this.setup = setup;
    }

    /**
     * Convenience form that binds the process-wide singleton.
     */
    public PeccyVoiceNativeModule(ReactApplicationContext reactContext) {
        this(reactContext, VoiceNativeSetup.INSTANCE);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Ensures LiveKit native setup has been applied, and returns the result.
     *
     * @return "success" if native setup completed without errors, "failure" if not.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String ensureVoiceNativeSetup() {
        // Runs on the JavaScript thread and blocks it until setup finishes. After a recorded
        // success or failure it returns at once, otherwise it tries setup again.
        return setup.ensureSetup(getReactApplicationContext());
    }
}
