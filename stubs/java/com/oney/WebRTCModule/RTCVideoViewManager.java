/*
 * Stand-in for react-native-webrtc's RTCVideoViewManager: the manager of WebRTC's video view.
 */
package com.oney.WebRTCModule;

import com.facebook.react.uimanager.ViewManager;

public class RTCVideoViewManager extends ViewManager {
    @Override
    public String getName() {
        return "RTCVideoView";
    }
}
