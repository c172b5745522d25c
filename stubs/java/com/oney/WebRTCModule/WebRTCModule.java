/*
 * Stand-in for react-native-webrtc's WebRTCModule (WebRTC needs Android's native libraries): the
 * module JavaScript reaches WebRTC through, under its name.
 */
package com.oney.WebRTCModule;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class WebRTCModule extends ReactContextBaseJavaModule {
    public WebRTCModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WebRTCModule";
    }
}
