/*
 * The application: sets what its users read (instance, appContext), starts the native metrics
 * service and feeds it the session's background and foreground changes, and hands the app's
 * packages to React Native.
 */
package com.amazon.atozm;

import android.app.Application;
import android.content.Context;

import com.amazon.atozm.logging.StaticLogger;
import com.amazon.atozm.nativecommons.NativeCommons;
import com.amazon.atozm.nativecommons.NativeCommonsManager;
import com.amazon.atozm.nativecommons.SessionLifecycleObserver;
import com.amazon.atozm.nativecommons.SessionSource;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    public static MainApplication instance;
    public static Context appContext;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        // Loading NativeCommons starts the native library's warm-up on its own thread.
        StaticLogger.log("[INFO]", "MainApplication", "Native commons warm-up started, ready: " + NativeCommons.ready, null, null);
        NativeCommonsManager.Companion.initialize(this);
        registerActivityLifecycleCallbacks(new SessionSource(new SessionLifecycleObserver()));
    }
}
