/*
 * Authentication state shared with JavaScript: the emitter of the current React context, through
 * which authentication events reach JavaScript.
 */
package com.amazon.atozm.auth;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.atomic.AtomicReference;

public class AuthenticationStateManager {
    public final AtomicReference<DeviceEventManagerModule.RCTDeviceEventEmitter> deviceEventEmitter =
            new AtomicReference<>();
}
