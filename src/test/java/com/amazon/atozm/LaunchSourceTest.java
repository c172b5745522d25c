/*
 * Checks how the application's choice of launch source responds to the package's manifest metadata
 * and to the hot updater's crash-loop count. Each test first restarts the metrics manager on this
 * test's application, so fallback events are recorded by a manager bound to it. A test then edits
 * the metadata bundle or the crash-loop preferences in place and calls chooseLaunchSource again on
 * the same application. The result is read back through HotUpdaterModule's constant and
 * HotUpdaterGate's static breaker, and fallback reasons are found by searching the metrics cache
 * for their event names.
 */
package com.amazon.atozm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.amazon.atozm.hotupdater.HotUpdaterCrashLoopBreaker;
import com.amazon.atozm.hotupdater.HotUpdaterGate;
import com.amazon.atozm.hotupdater.HotUpdaterModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchSourceTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppModules.startMetricsManager();
    }

    /**
     * The installed package's mutable metadata. Edits here are seen by the next chooseLaunchSource
     * call or constants read, with no reinstall.
     */
    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.amazon.atozm").applicationInfo.metaData;
    }

    private boolean enabledForLaunch() {
        return (Boolean) ((HotUpdaterModule) AppModules.module("HotUpdaterModule")).getConstants().get("hotUpdaterEnabledForLaunch");
    }

    @Test
    public void aConfiguredLaunchUsesTheHotUpdaterWithTheBreakerArmed() {
        // The application's start has chosen already.
        assertTrue(enabledForLaunch());
        // The store's pending count for the argument 1 is exactly one. The start counted this
        // launch, and nothing has shown content to clear it.
        assertEquals(1, HotUpdaterGate.crashLoopBreaker.store.getPendingLaunches(1));
    }

    @Test
    public void withoutABaseUrlOrChannelTheLaunchIsPackaged() throws Exception {
        metaData().remove("com.amazon.atozm.HOT_UPDATER_BASE_URL");
        app.chooseLaunchSource();
        assertFalse(enabledForLaunch());
        // A packaged launch leaves no breaker installed on the gate.
        assertNull(HotUpdaterGate.crashLoopBreaker);
        assertTrue(AppModules.metricsFile("metrics-cache.jsonl").contains("HOT_UPDATER_FALLBACK_NO_URL"));

        // The URL is put back, so the blank runtime version alone causes the second fallback.
        metaData().putString("com.amazon.atozm.HOT_UPDATER_BASE_URL", "https://localhost:8443");
        metaData().putString("expo.modules.updates.EXPO_RUNTIME_VERSION", " ");
        app.chooseLaunchSource();
        assertFalse(enabledForLaunch());
        assertTrue(AppModules.metricsFile("metrics-cache.jsonl").contains("HOT_UPDATER_FALLBACK_NO_CHANNEL"));
    }

    @Test
    public void threeLaunchesWithoutContentTripTheBreaker() throws Exception {
        // Seeds three pending launches under the same argument 1 before the choice runs. Three is
        // the count at which the breaker trips.
        new HotUpdaterCrashLoopBreaker.PreferencesStore(app.getSharedPreferences("hot_updater_crash_loop", Context.MODE_PRIVATE))
                .setPendingLaunches(3, 1);
        app.chooseLaunchSource();
        assertFalse(enabledForLaunch());
        String cache = AppModules.metricsFile("metrics-cache.jsonl");
        // The cache is passed as the assertion message, so a failure shows what was actually
        // logged.
        assertTrue(cache, cache.contains("{\"event_type\":\"HOT_UPDATER_FALLBACK_CRASH_LOOP\"") && cache.contains("{\"level\":\"INFO\"}"));
    }
}
