/*
 * Records why a launch fell back to the packaged bundle. reportFallback takes the metric tied to
 * the reason and records it at INFO for a crash loop and at WARN otherwise. It then logs the
 * failure's class name when one is given. Each step catches its own errors, so reporting does not
 * throw to the caller.
 */
package com.amazon.atozm.hotupdater;

import com.amazon.atozm.logging.Logger;
import com.amazon.atozm.metrics.ESSMMetric;
import com.amazon.atozm.metrics.Metrics;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HotUpdaterTelemetry
{
    public static final Logger log = new Logger("HotUpdaterTelemetry");

    public static final AtomicBoolean reported = new AtomicBoolean();

    /**
     * @param failure logged by class name only; may be null
     */
    public static void reportFallback(final FallbackReason reason, final Throwable failure)
    {
        //CASE: A crash-loop fallback is expected and recorded at INFO level, the others at WARN
        final ESSMMetric metric = reason.metric;
        final Logger.Level level = reason == FallbackReason.CRASH_LOOP
                ? Logger.Level.INFO
                : Logger.Level.WARN;

        try
        {
            // LinkageError is caught as well, so a missing or mismatched metrics class does not
            // propagate.
            Metrics.getInstance().record(metric, level);
        }
        catch (final RuntimeException ignored)
        {
            //CASE: Telemetry must never take down the caller
        }
        catch (final LinkageError ignored)
        {
            //CASE: Telemetry must never take down the caller
        }

        if (failure != null)
        {
            try
            {
                // Only the class name is logged, not the message or the stack trace.
                log.error("hot-updater packaged fallback " + reason + ": " + failure.getClass().getName());
            }
            catch (final RuntimeException ignored)
            {
                //CASE: Logging failures must not reach the caller
            }
        }
    }

    public enum FallbackReason
    {
        /**
         * Each reason maps to exactly one fallback metric, fixed when the enum constant is built.
         */
        NO_URL(ESSMMetric.HOT_UPDATER_FALLBACK_NO_URL),
        NO_CHANNEL(ESSMMetric.HOT_UPDATER_FALLBACK_NO_CHANNEL),
        CONFIGURE_FAILED(ESSMMetric.HOT_UPDATER_FALLBACK_CONFIGURE_FAILED),
        LOOKUP_FAILED(ESSMMetric.HOT_UPDATER_FALLBACK_LOOKUP_FAILED),
        CRASH_LOOP(ESSMMetric.HOT_UPDATER_FALLBACK_CRASH_LOOP);

        public final ESSMMetric metric;

        FallbackReason(final ESSMMetric metric)
        {
            this.metric = metric;
        }
    }
}
