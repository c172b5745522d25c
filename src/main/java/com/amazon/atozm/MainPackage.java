/*
 * The app's own React Native package: every native module of the app.
 */
package com.amazon.atozm;

import com.amazon.atozm.attestation.SecureKeyModule;
import com.amazon.atozm.fcm.PushNotificationModule;
import com.amazon.atozm.hotupdater.HotUpdaterModule;
import com.amazon.atozm.liveaudio.LiveAudioModule;
import com.amazon.atozm.nativecommons.MetricsBridgeModule;
import com.amazon.atozm.theme.ThemeModeModule;
import com.amazon.atozm.update.AppUpdateModule;
import com.amazon.atozm.utils.ApplicationStateModule;
import com.amazon.atozm.utils.DeviceInformationProvider;
import com.amazon.atozm.utils.DeviceStateModule;
import com.amazon.atozm.utils.LocaleModule;
import com.amazon.atozm.utils.ManagedConfigurationsModule;
import com.amazon.atozm.weblab.WeblabModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the native modules React Native registers for the app; a module missing here cannot be
 * found by name, as the example launcher's getNativeModule lookup does.
 */
public class MainPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new fixed-size list on each call. Every module is constructed with the given context
        // except DeviceInformationProvider, which comes from its getInstance factory.
        // SystemBarInsetsModule is in this package, so it needs no import.
        return Arrays.asList(
                new AppUpdateModule(reactContext),
                new ApplicationStateModule(reactContext),
                DeviceInformationProvider.getInstance(reactContext),
                new DeviceStateModule(reactContext),
                new HotUpdaterModule(reactContext),
                new LiveAudioModule(reactContext),
                new LocaleModule(reactContext),
                new MetricsBridgeModule(reactContext),
                new ManagedConfigurationsModule(reactContext),
                new PushNotificationModule(reactContext),
                new SecureKeyModule(reactContext),
                new SystemBarInsetsModule(reactContext),
                new ThemeModeModule(reactContext),
                new WeblabModule(reactContext));
    }
}
