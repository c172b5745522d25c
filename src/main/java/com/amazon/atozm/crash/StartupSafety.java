/*
 * Sets up crash handling and hang detection for the app. installExceptionHandler builds one
 * CrashThrottler lazily and chains it with whatever default uncaught-exception handler is current.
 * It also registers a crash-details collector that increments and flushes the crash-count metric.
 * startAnrWatchdog builds and starts a single watchdog thread whose interceptor holds back short
 * stalls. The two entry points share only the instance fields and can be called in either order.
 */
package com.amazon.atozm.crash;

import android.content.Context;
import android.util.Log;

import com.amazon.atozm.ANRHandler;
import com.amazon.atozm.logging.StaticLogger;
import com.amazon.atozm.metrics.ESSMMetric;
import com.amazon.atozm.metrics.Metrics;
import com.amazon.atozm.utils.DeviceInformationProvider;
import com.amazon.device.crashmanager.CrashDetailsCollectable;
import com.github.anrwatchdog.ANRWatchDog;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Central coordinator for crash protection and detection in the app.
 *
 * <h2>What this class does</h2>
 * <ol>
 *   <li>Installs a {@link com.amazon.atozm.crash.ThrottledExceptionHandler} that wraps the default
 *       exception handler together with a {@link CrashThrottler}.</li>
 *   <li>Registers a {@link com.amazon.device.crashmanager.CrashDetailsCollectable} that records the
 *       {@code APP_CRASHES_COUNT} ESSM metric every time a crash is detected.</li>
 *   <li>Starts an ANR watchdog on request.</li>
 * </ol>
 */
public final class StartupSafety
{
    public final Context context;
    public CrashThrottler throttler;
    public volatile ANRWatchDog anrWatchdog;

    /**
     * Backed by an IdentityHashMap, so membership is decided by reference identity rather than
     * equals.
     */
    public static final Set activitySet =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public StartupSafety(final Context context, final DeviceInformationProvider deviceInformationProvider)
    {
        this.context = context;
    }

    /**
     * Starts the ANR watchdog once.
     */
    public final void startAnrWatchdog()
    {
        // The null check makes later calls no-ops once a watchdog has been stored, so sequential
        // calls start at most one thread per instance.
        if (this.anrWatchdog == null)
        {
            ANRWatchDog watchdog = new ANRWatchDog();
            watchdog.setANRListener(new ANRHandler());

            // ANRs shorter than 6000 ms are postponed for the remaining time
            watchdog.setANRInterceptor(new ANRWatchDog.ANRInterceptor()
            {
                @Override
                public long intercept(long timeMs)
                {
                    // This is the time remaining up to 6000 ms: a 2500 ms stall gives 3500. At
                    // 6000 ms or more the result is zero or negative and nothing is logged.
                    long postponeMs = 6000 - timeMs;
                    if (postponeMs > 0)
                    {
                        Log.w("ANRWatchdog", "Intercepted ANR that is too short ("
                                + timeMs + " ms), postponing for " + postponeMs + " ms.");
                    }
                    return postponeMs;
                }
            });

            watchdog.setIgnoreDebugger(true);
            watchdog.setReportMainThreadOnly();
            this.anrWatchdog = watchdog;
            // Started only after the listener, interceptor and flags are set, so the running
            // thread sees its full configuration.
            this.anrWatchdog.start();
        }
    }

    /**
     * Installs the throttled crash handler for exception tracking and registers the crash details collector.
     */
    public final void installExceptionHandler()
    {
        if (this.throttler == null)
        {
            // Created once per instance and reused if this method runs again.
            this.throttler = CrashThrottler.create(this.context);
        }

        try
        {
            // The handler that was the default before is captured so the throttled handler can
            // wrap it; it may be null when none was set.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            final Thread.UncaughtExceptionHandler throttledHandler =
                    new ThrottledExceptionHandler(defaultHandler, this.throttler);
            Thread.setDefaultUncaughtExceptionHandler(throttledHandler);
            StaticLogger.log("[INFO]", "StartupSafety",
                    "Installed throttled exception handler", null, null);
        }
        catch (final Exception e)
        {
            StaticLogger.log("[ERROR]", "StartupSafety", "Failed to install throttled exception handler", null, e);
        }

        // Registered outside the try, so the collector is added even when installing the handler
        // failed.
        com.amazon.device.crashmanager.CrashDetectionHelper.getInstance().appendCrashDetailsCollector(new CrashDetailsCollectable()
        {
            @Override
            public Map collect(Throwable throwable)
            {
                // Runs when a crash is detected. The count is incremented and the metrics and
                // logger are flushed at once. An empty map is returned, so no extra crash details
                // are attached.
                Metrics.getInstance().increment(ESSMMetric.APP_CRASHES_COUNT);
                Metrics.flush();
                StaticLogger.instance.flush();
                return Collections.emptyMap();
            }
        });
    }
}
