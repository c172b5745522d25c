/*
 * The application: sets what its users read (instance, appContext), installs crash safety and the
 * ANR watchdog, starts the native metrics service and feeds it the session's background and
 * foreground changes, picks this launch's bundle source, creates the weblab client, and hands the
 * app's packages to React Native.
 */
package com.amazon.atozm;

import android.app.Application;
import android.content.Context;

import com.amazon.atozm.crash.StartupSafety;
import com.amazon.atozm.hotupdater.HotUpdaterConfig;
import com.amazon.atozm.hotupdater.HotUpdaterCrashLoopBreaker;
import com.amazon.atozm.hotupdater.HotUpdaterCrashReporting;
import com.amazon.atozm.hotupdater.HotUpdaterGate;
import com.amazon.atozm.hotupdater.HotUpdaterTelemetry;
import com.amazon.atozm.logging.StaticLogger;
import com.amazon.atozm.nativecommons.NativeCommons;
import com.amazon.atozm.nativecommons.NativeCommonsManager;
import com.amazon.atozm.nativecommons.SessionLifecycleObserver;
import com.amazon.atozm.nativecommons.SessionSource;
import com.amazon.atozm.utils.AppVersion;
import com.amazon.atozm.utils.DeviceInformationProvider;
import com.amazon.atozm.voice.LazyVoicePackage;
import com.amazon.atozm.weblab.WeblabWrapper;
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
            return Arrays.asList(new MainPackage(), new LazyVoicePackage());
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
        StartupSafety startupSafety = new StartupSafety(this, DeviceInformationProvider.getInstance(this));
        startupSafety.installExceptionHandler();
        startupSafety.startAnrWatchdog();
        // Loading NativeCommons starts the native library's warm-up on its own thread.
        StaticLogger.log("[INFO]", "MainApplication", "Native commons warm-up started, ready: " + NativeCommons.ready, null, null);
        NativeCommonsManager.Companion.initialize(this);
        registerActivityLifecycleCallbacks(new SessionSource(new SessionLifecycleObserver()));
        chooseLaunchSource();
        WeblabWrapper.getInstance(appContext);
    }

    /**
     * This launch loads the hot-updater bundle when a base URL and a channel are configured and
     * the crash-loop breaker has not tripped for this versionCode; else the packaged bundle, with
     * the reason recorded.
     */
    void chooseLaunchSource() {
        HotUpdaterGate.LaunchSource source = HotUpdaterGate.LaunchSource.PACKAGED;
        HotUpdaterCrashLoopBreaker breaker = new HotUpdaterCrashLoopBreaker(
                new HotUpdaterCrashLoopBreaker.PreferencesStore(getSharedPreferences("hot_updater_crash_loop", MODE_PRIVATE)),
                AppVersion.fromInstalledPackage(this).versionCode);
        if (HotUpdaterConfig.getBaseUrl(this) == null) {
            HotUpdaterTelemetry.reportFallback(HotUpdaterTelemetry.FallbackReason.NO_URL, null);
        } else if (HotUpdaterConfig.getRuntimeVersionTag(this) == null) {
            HotUpdaterTelemetry.reportFallback(HotUpdaterTelemetry.FallbackReason.NO_CHANNEL, null);
        } else if (breaker.checkAndTrip()) {
            HotUpdaterTelemetry.reportFallback(HotUpdaterTelemetry.FallbackReason.CRASH_LOOP, null);
        } else {
            source = HotUpdaterGate.LaunchSource.HOT_UPDATER;
        }
        HotUpdaterGate.launchSource = source;
        HotUpdaterGate.crashLoopBreaker = source == HotUpdaterGate.LaunchSource.HOT_UPDATER ? breaker : null;
        HotUpdaterGate.arm(this);
        HotUpdaterCrashReporting.installReporting(source, new CrashReporter());
    }
}
