/*
 * Holds process-wide hot-updater state in volatile statics. These are the chosen launch source,
 * which HotUpdaterModule and HotUpdaterCrashReporting compare against HOT_UPDATER, and an optional
 * crash-loop breaker. arm installs that breaker's hooks on the application and tells it whether
 * this process is already in the foreground.
 */
package com.amazon.atozm.hotupdater;

import android.app.ActivityManager;

import com.amazon.atozm.MainApplication;
import com.amazon.atozm.logging.Logger;

/**
 * Launch-source state for the hot-updater and the crash-loop breaker it arms.
 */
public abstract class HotUpdaterGate
{
    public static volatile HotUpdaterCrashLoopBreaker crashLoopBreaker;

    public static final Logger log = new Logger("HotUpdaterGate");

    /** Which bundle source this launch uses */
    public static volatile LaunchSource launchSource = LaunchSource.MAINLINE;

    /**
     * Installs the crash-loop breaker's hooks, if a breaker is set.
     */
    public static void arm(final MainApplication application)
    {
        // Read once into a local, so the null check and the install use the same instance.
        final HotUpdaterCrashLoopBreaker breaker = crashLoopBreaker;
        if (breaker != null)
        {
            try
            {
                final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
                // Fills in the importance of this process. Lower values mean more important, so
                // IMPORTANCE_FOREGROUND or below counts as foreground.
                ActivityManager.getMyMemoryState(process);
                //CASE: Only a foreground process counts its launch right away
                HotUpdaterCrashLoopBreaker.install(breaker, process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND,
                        new ApplicationHolder(application));
            }
            catch (final RuntimeException e)
            {
                // Any runtime failure here leaves the breaker unarmed instead of propagating.
                HotUpdaterCrashLoopBreaker.log.warn("hot-updater crash-loop breaker not armed: " + e.getClass().getName());
            }
        }
    }

    /**
     * Which bundle source this launch uses. {@code HotUpdaterModule.getConstants} presents
     * HOT_UPDATER through {@code hotUpdaterEnabledForLaunch}.
     */
    public enum LaunchSource
    {
        MAINLINE,
        HOT_UPDATER,
        PACKAGED,
    }
}
