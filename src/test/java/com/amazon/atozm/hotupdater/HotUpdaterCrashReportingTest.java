/*
 * Tests the handler that wraps the default uncaught-exception handler on hot-updater launches. It
 * reports a crash before passing it on, carries on if reporting throws, and lets an exception from
 * the delegate escape. Installation is checked for both launch sources and for a repeated call.
 * This is a plain JUnit test with no Robolectric runner; the JVM-wide default handler is captured
 * when the test instance is created and restored after each test.
 */
package com.amazon.atozm.hotupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.atozm.CrashReporter;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HotUpdaterCrashReportingTest {
    /**
     * JUnit creates an instance per test, so this captures the handler in place before each test,
     * and restore puts it back.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * An ordered log of reporter and delegate calls, so tests can assert which ran and in what
     * order.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * With fails set, report throws after logging. This checks that the handler survives a failing
     * reporter.
     */
    private CrashReporter reporter(boolean fails) {
        return new CrashReporter() {
            @Override
            public void report(Throwable throwable) {
                calls.add("report " + throwable.getMessage());
                if (fails) {
                    throw new IllegalStateException("reporter down");
                }
            }
        };
    }

    @Test
    public void reportsBeforeDelegatingAndSwallowsReporterFailures() {
        Thread.UncaughtExceptionHandler delegate = (t, e) -> calls.add("delegate " + e.getMessage());
        // The reporter throws here, yet the delegate still receives the crash.
        new HotUpdaterCrashReporting.ReportingHandler(delegate, reporter(true))
                .uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertEquals(List.of("report boom", "delegate boom"), calls); // the delegate may end the process

        calls.clear();
        try {
            // A delegate that throws: its exception propagates out of the handler, and the report
            // was already logged before it.
            new HotUpdaterCrashReporting.ReportingHandler((t, e) -> {
                throw new IllegalStateException("delegate down");
            }, reporter(false)).uncaughtException(Thread.currentThread(), new RuntimeException("again"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("delegate down", e.getMessage());
        }
        assertEquals(List.of("report again"), calls);
    }

    @Test
    public void installsOnceAndOnlyForHotUpdaterLaunches() {
        Thread.UncaughtExceptionHandler base = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(base);
        // A packaged launch leaves the default handler untouched.
        HotUpdaterCrashReporting.installReporting(HotUpdaterGate.LaunchSource.PACKAGED, reporter(false));
        assertSame(base, Thread.getDefaultUncaughtExceptionHandler());

        HotUpdaterCrashReporting.installReporting(HotUpdaterGate.LaunchSource.HOT_UPDATER, reporter(false));
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof HotUpdaterCrashReporting.ReportingHandler);
        // The handler that was in place becomes the delegate.
        assertSame(base, ((HotUpdaterCrashReporting.ReportingHandler) installed).delegate);
        // A second install leaves the same wrapper in place rather than wrapping it again.
        HotUpdaterCrashReporting.installReporting(HotUpdaterGate.LaunchSource.HOT_UPDATER, reporter(false));
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
    }
}
