/*
 * Tests the hot updater's crash-loop breaker against a preferences file separate from the app's
 * own. The first test installs a breaker and then drives activity start and stop and the
 * content-appeared marker, showing when the pending count rises, falls back and stops being
 * tracked. The second test checks the trip threshold, that a trip persists, and that counts are
 * kept per version code.
 */
package com.amazon.atozm.hotupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.amazon.atozm.MainApplication;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HotUpdaterCrashLoopBreakerTest {
    /**
     * A separate preferences file, so the breaker the app installed at startup does not affect
     * these counts.
     */
    private final HotUpdaterCrashLoopBreaker.PreferencesStore store = new HotUpdaterCrashLoopBreaker.PreferencesStore(
            RuntimeEnvironment.getApplication().getSharedPreferences("breaker-test", Context.MODE_PRIVATE));

    @Test
    public void countsALaunchOnceTakesItBackAndClearsOnContent() {
        HotUpdaterCrashLoopBreaker breaker = new HotUpdaterCrashLoopBreaker(store, 7);
        // Installing counts this launch at once, before any activity has started.
        HotUpdaterCrashLoopBreaker.install(breaker, true, new ApplicationHolder((MainApplication) RuntimeEnvironment.getApplication()));
        assertEquals(1, store.getPendingLaunches(7));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        // Starting the first activity after install does not count the launch a second time.
        assertEquals(1, store.getPendingLaunches(7));
        activity.stop();
        // Stopping before content has appeared takes the launch back.
        assertEquals(0, store.getPendingLaunches(7));
        activity.start();
        assertEquals(1, store.getPendingLaunches(7));

        // Once content appears the count is cleared, and later stops and starts no longer change
        // it.
        ReactMarker.logMarker(ReactMarkerConstants.CONTENT_APPEARED);
        assertEquals(0, store.getPendingLaunches(7));
        activity.stop().start();
        assertEquals(0, store.getPendingLaunches(7));
    }

    @Test
    public void tripsAtThreeLaunchesAndStaysTrippedForThatVersionCode() {
        store.setPendingLaunches(2, 7);
        // Two pending launches are below the threshold of three.
        assertFalse(new HotUpdaterCrashLoopBreaker(store, 7).checkAndTrip());
        store.setPendingLaunches(3, 7);
        assertTrue(new HotUpdaterCrashLoopBreaker(store, 7).checkAndTrip());
        // Tripping resets the count to zero.
        assertEquals(0, store.getPendingLaunches(7));
        // Even with the count at zero, the breaker stays tripped for version code 7.
        assertTrue(new HotUpdaterCrashLoopBreaker(store, 7).checkAndTrip());

        // A new version code starts untripped.
        assertFalse(new HotUpdaterCrashLoopBreaker(store, 8).checkAndTrip());
        store.setPendingLaunches(3, 7);
        // Three launches stored under 7 leave the count under 8 at zero.
        assertEquals(0, store.getPendingLaunches(8));
    }
}
