/*
 * Stand-in for react-native-webrtc's WebRTCModuleOptions (WebRTC needs Android's native
 * libraries): the process-wide options the WebRTC module is built with.
 */
package com.oney.WebRTCModule;

import com.livekit.reactnative.audio.AudioType;

public final class WebRTCModuleOptions {
    private static final WebRTCModuleOptions instance = new WebRTCModuleOptions();

    /** The audio the WebRTC audio device is set up for; null until LiveKit's setup applies one. */
    public AudioType audioType;
    public boolean enableMediaProjectionService;

    public static WebRTCModuleOptions getInstance() {
        return instance;
    }
}
