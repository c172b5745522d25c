/*
 * Adds crash reporting on top of the existing default uncaught-exception handler for launches that
 * use the hot-updater bundle. installReporting wraps the current default in a ReportingHandler.
 * That handler first passes the throwable to the CrashReporter, discarding anything the reporter
 * throws, then calls the wrapped handler. Installation is synchronized and is skipped when the
 * current default is already a ReportingHandler.
 */
package com.amazon.atozm.hotupdater;

import com.amazon.atozm.CrashReporter;

/**
 * Reports uncaught exceptions of hot-updater launches to a {@link CrashReporter} before the
 * previously installed default handler runs.
 */
public abstract class HotUpdaterCrashReporting
{
    /**
     * Wraps the current default handler, only for HOT_UPDATER launches and only once.
     */
    public static synchronized void installReporting(final HotUpdaterGate.LaunchSource launchSource,
                                                     final CrashReporter crashReporter)
    {
        // Mainline and packaged launches leave the handler chain untouched.
        if (launchSource != HotUpdaterGate.LaunchSource.HOT_UPDATER)
        {
            return;
        }

        try
        {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // Only the current default is checked, so a repeat call is a no-op unless another
            // handler has since been installed on top.
            if (previous instanceof ReportingHandler)
            {
                return;
            }

            Thread.setDefaultUncaughtExceptionHandler(new ReportingHandler(
                    previous, crashReporter));
        }
        catch (final RuntimeException e)
        {
            //CASE: Reporting is optional; boot must not fail because of it
        }
    }

    /** Reports, then hands over to the previous handler; reporting is best-effort */
    public static final class ReportingHandler implements Thread.UncaughtExceptionHandler
    {
        public final Thread.UncaughtExceptionHandler delegate;
        public final CrashReporter crashReporter;

        public ReportingHandler(final Thread.UncaughtExceptionHandler delegate, final CrashReporter crashReporter)
        {
            this.delegate = delegate;
            this.crashReporter = crashReporter;
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable throwable)
        {
            //CASE: A reporting failure must not mask the crash
            try
            {
                // Runs before the delegate, which may end the process without returning; anything
                // thrown by the reporter is discarded.
                this.crashReporter.report(throwable);
            }
            catch (final Throwable reportingFailure)
            {
            }
            // delegate is null when no default handler existed at install time.
            if (this.delegate != null)
            {
                this.delegate.uncaughtException(thread, throwable);
            }
        }
    }
}
