/*
 * Push notifications opened by the user: the URL of the notification that started the app (cold
 * start), which JavaScript asks for, and each notification intent handled, emitted to JavaScript
 * as PushNotificationOpened {url}.
 */
package com.amazon.atozm.fcm;

import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Holds the cold-start URL for JavaScript to read once and emits later opened notifications as
 * events, so JavaScript has to both ask for the initial URL and listen for PushNotificationOpened.
 */
@ReactModule(name = PushNotificationModule.NAME)
public class PushNotificationModule extends ReactContextBaseJavaModule {
    public static final String NAME = "PushNotificationModule";
    public static final String EVENT_NAME = "PushNotificationOpened";

    /**
     * volatile so a URL set on one thread is seen when getInitialUrl runs on another.
     */
    private volatile String initialUrl;

    public PushNotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Replaces any earlier value; an intent without data sets it back to null.
     */
    public void setInitialUrlFromColdStartIntent(Intent intent) {
        initialUrl = intent.getDataString();
    }

    /**
     * Intents without data, or no intent at all, emit nothing.
     */
    public void handle(Intent intent) {
        if (intent == null || intent.getDataString() == null) {
            return;
        }
        // The payload is {url: the intent's data string}.
        WritableMap event = Arguments.createMap();
        event.putString("url", intent.getDataString());
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_NAME, event);
    }

    @ReactMethod
    public void getInitialUrl(Promise promise) {
        // Resolves null when no cold-start URL was set.
        promise.resolve(initialUrl);
    }
}
