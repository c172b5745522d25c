/*
 * Checks the startup crash and ANR protections. An uncaught exception on a worker thread is
 * followed into the crash throttler's preferences and the metrics stream file. The throttler's
 * delay rule is traced with explicit timestamps. The ANR watchdog is checked to start only once,
 * carrying the app's listener and an interceptor, whose private fields are read by reflection.
 */
package com.amazon.atozm.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.atozm.ANRHandler;
import com.amazon.atozm.AppModules;
import com.amazon.atozm.utils.DeviceInformationProvider;
import com.github.anrwatchdog.ANRWatchDog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartupSafetyTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aWorkerThreadCrashReachesTheThrottledHandlerAndTheCollector() throws Exception {
        // The metrics manager must be running before the crash, so the collector has a manager to
        // record into.
        AppModules.startMetricsManager();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        // Joining ensures the default uncaught-exception handler has finished before preferences
        // and files are read.
        worker.join();
        assertTrue(context.getSharedPreferences("crash_throttler", Context.MODE_PRIVATE).getString("crashTimes", "").length() > 0);
        // The collector records the crash count and flushes it to the stream at once.
        assertTrue(AppModules.metricsFile("atoz-mobile-metrics.stream.jsonl").contains("\"APP_CRASHES_COUNT\""));
    }

    @Test
    public void crashesBeyondTwoInAMinuteAreSlowedDown() {
        CrashThrottler throttler = CrashThrottler.create(context);
        // Two crashes within the minute pass with no delay. The third waits 2 000 ms, and the
        // fourth doubles that to 4 000 ms.
        assertEquals(0, throttler.recordCrash(1_000));
        assertEquals(0, throttler.recordCrash(2_000));
        assertEquals(2_000, throttler.recordCrash(3_000));
        assertEquals(4_000, throttler.recordCrash(4_000));
        // At 64 500 the window starts at 4 500, so all four earlier crashes have aged out and the
        // delay returns to 0.
        assertEquals(0, throttler.recordCrash(64_500));
        for (int i = 0; i < 10; i++) {
            throttler.recordCrash(70_000 + i);
        }
        // The window now holds 64 500 plus ten crashes at 70 000–70 009. Doubling would go far
        // past 10 000, so the delay stops at a ceiling of 10 000 ms.
        assertEquals(10_000, throttler.recordCrash(71_000));
    }

    @Test
    public void theWatchdogStartsOnceAndPostponesShortStalls() throws Exception {
        StartupSafety safety = new StartupSafety(context, DeviceInformationProvider.getInstance(context));
        safety.startAnrWatchdog();
        ANRWatchDog watchdog = safety.anrWatchdog;
        // A second start keeps the existing watchdog instead of starting another thread.
        safety.startAnrWatchdog();
        assertSame(watchdog, safety.anrWatchdog);
        assertTrue(watchdog.isAlive());

        Field listener = ANRWatchDog.class.getDeclaredField("_anrListener");
        listener.setAccessible(true);
        assertTrue(listener.get(watchdog) instanceof ANRHandler);
        Field interceptor = ANRWatchDog.class.getDeclaredField("_anrInterceptor");
        interceptor.setAccessible(true);
        ANRWatchDog.ANRInterceptor postpone = (ANRWatchDog.ANRInterceptor) interceptor.get(watchdog);
        // The interceptor returns how many ms to postpone the report. A 2 500 ms stall waits 3 500
        // more, a 7 000 ms stall gives −1 000, which reports at once; both sum to 6 000.
        assertEquals(3_500, postpone.intercept(2_500));
        assertEquals(-1_000, postpone.intercept(7_000));
    }
}
