package com.amazon.atozm;

import com.amazon.atozm.nativecommons.NativeCommonsManager;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The modules as the app registers them, through MainApplication's React host. */
public final class AppModules {
    private AppModules() {
    }

    public static ReactApplicationContext context() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
    }

    /** The metrics manager is process-wide; a test forgets it as a new process would not have it. */
    public static void forgetMetricsManager() throws Exception {
        Field field = NativeCommonsManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the metrics manager afresh on this test's application. */
    public static void startMetricsManager() throws Exception {
        forgetMetricsManager();
        NativeCommonsManager.Companion.initialize((MainApplication) RuntimeEnvironment.getApplication());
    }

    /** A file of the native metrics service's storage: its cache or a stream's file. */
    public static String metricsFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "NativeCommonsMetrics/" + name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) context().getNativeModule(name);
    }
}
