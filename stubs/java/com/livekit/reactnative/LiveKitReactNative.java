/*
 * Stand-in for LiveKit's React Native setup: it applies the audio type to WebRTC's options and
 * then needs the device's audio service, failing when there is none.
 */
package com.livekit.reactnative;

import android.content.Context;

import com.livekit.reactnative.audio.AudioType;
import com.oney.WebRTCModule.WebRTCModuleOptions;

public final class LiveKitReactNative {
    private LiveKitReactNative() {
    }

    public static void setup(Context context, AudioType audioType) {
        WebRTCModuleOptions.getInstance().audioType = audioType;
        if (context.getSystemService(Context.AUDIO_SERVICE) == null) {
            throw new IllegalStateException("No audio service for " + audioType.getClass().getSimpleName());
        }
    }
}
