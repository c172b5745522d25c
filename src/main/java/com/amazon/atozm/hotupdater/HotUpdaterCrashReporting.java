/*
 * Adds crash reporting on top of the existing default uncaught-exception handler for launches that
 * use the hot-updater bundle. installReporting wraps the current default in a ReportingHandler.
 * That handler first calls the wrapped handler, then passes the throwable to the CrashReporter and
 * discards anything the reporter throws. Installation is synchronized and is skipped when the
 * current default is already a ReportingHandler.
 */
package com.amazon.atozm.hotupdater;

import com.amazon.atozm.CrashReporter;

/**
 * Reports uncaught exceptions of hot-updater launches to a {@link CrashReporter} after the
 * previously installed default handler has run.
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
            if (previous instanceof HotUpdaterCrashReporting.ReportingHandler)
            {
                return;
            }

            Thread.setDefaultUncaughtExceptionHandler(new HotUpdaterCrashReporting.ReportingHandler(
                    previous, crashReporter));
        }
        catch (final RuntimeException e)
        {
            //CASE: Reporting is optional; boot must not fail because of it
        }
    }

    /** Hands over to the previous handler, then reports; reporting is best-effort */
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
            final CrashReporter crashReporter = this.crashReporter;

            try
            {
                // delegate is null when no default handler existed at install time; the report
                // still runs.
                if (this.delegate != null)
                {
                    this.delegate.uncaughtException(thread, throwable);
                }
            }
            finally
            {
                //CASE: A reporting failure must not mask the crash
                try
                {
                    // Placed in finally, so reporting is attempted even if the delegate throws;
                    // anything thrown by the reporter is discarded.
                    crashReporter.report(throwable);
                }
                catch (final Throwable reportingFailure)
                {
                }
            }
        }
    }
}
