/*
 * The app's uncaught-exception handler: it records each crash with the CrashThrottler, waits as
 * long as the throttler says, then hands the crash to the handler it wraps (which may be null).
 */
package com.amazon.atozm.crash;

import com.amazon.atozm.logging.StaticLogger;

public final class ThrottledExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler delegate;
    public final CrashThrottler throttler;

    public ThrottledExceptionHandler(Thread.UncaughtExceptionHandler delegate, CrashThrottler throttler) {
        this.delegate = delegate;
        this.throttler = throttler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            long delayMs = throttler.recordCrash(System.currentTimeMillis());
            StaticLogger.log("[ERROR]", "ThrottledExceptionHandler", "Uncaught exception on " + thread.getName()
                    + (delayMs > 0 ? ", crash loop: waiting " + delayMs + " ms" : ""), null, throwable);
            Thread.sleep(delayMs);
        } catch (InterruptedException | RuntimeException ignored) {
            // The crash is handed on whatever happened here.
        }
        if (delegate != null) {
            delegate.uncaughtException(thread, throwable);
        }
    }
}
