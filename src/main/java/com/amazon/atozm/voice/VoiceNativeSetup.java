/*
 * Applies LiveKit's communication audio setup at most once per process and reports "success" or
 * "failure". The ready and failed flags, guarded by this object's monitor, hold the outcome.
 * ensureSetup sets ready itself, but failed is set only by callers, so an unrecorded failure is
 * tried again on the next call.
 */
package com.amazon.atozm.voice;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.livekit.reactnative.LiveKitReactNative;
import com.livekit.reactnative.audio.AudioType;
import com.oney.WebRTCModule.WebRTCModuleOptions;

/**
 * Applies LiveKit's native audio configuration once per process.
 */
final class VoiceNativeSetup {
    private static final String TAG = "PeccyVoiceNative";


    public static final VoiceNativeSetup INSTANCE = new VoiceNativeSetup();
    /**
     * Once true, every later call returns "success" without redoing setup.
     */
    public boolean ready = false;
    /**
     * Public and set from LazyVoicePackage; when true, calls return "failure" without attempting
     * setup.
     */
    public boolean failed = false;

    public VoiceNativeSetup() {}

    /**
     * Synchronized so that two threads cannot run LiveKit setup at the same time.
     */
    public final synchronized String ensureSetup(ReactApplicationContext reactContext) {
        if (ready) {
            return "success";
        }
        if (failed) {
            return "failure";
        }
        try {
            final var context = reactContext.getApplicationContext();
            final var audioSettings = WebRTCModuleOptions.getInstance();
            // Saved before setup so it can be written back if setup throws.
            final var savedAudioType = audioSettings.audioType;
            try {
                LiveKitReactNative.setup(
                        context, new AudioType.CommunicationAudioType());
            } catch (Throwable error) {
                // restore the previous value only when setup fails
                audioSettings.audioType = savedAudioType;
                // Rethrown so the outer catch logs it and returns "failure".
                throw error;
            } finally {
                // Runs on both success and failure, so enableMediaProjectionService is always
                // false after an attempt.
                audioSettings.enableMediaProjectionService = false;
            }
            ready = true;
            return "success";
        } catch (Throwable error) {
            Log.w(TAG, "LiveKit native setup failed", error);
            return "failure";
        }
    }
}
