/*
 * Persists a per-versionCode count of launches that ended without React content, and checkAndTrip
 * decides when that count forces the packaged bundle. install wires a Lifecycle callback and a
 * ContentAppeared marker listener around one breaker instance. Both lock on the breaker, which
 * also guards its synchronized methods, so the in-memory flags and the stored count change
 * together. The launchCounted field marks that this process has already counted its launch; the
 * lasting trip is the trippedVersion preference. Once content appears, the listener clears the
 * count and removes both hooks.
 */
package com.amazon.atozm.hotupdater;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.atozm.logging.Logger;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;

/**
 * Counts hot-updater launches that never reached React content. Seeing {@link #THRESHOLD} such
 * launches in a row for the installed versionCode trips the breaker, which then stays tripped
 * until a new native build changes the versionCode.
 * <p>
 * A launch counts once per process when an activity is created or started. It is cleared when
 * content appears, and taken back when all activities stop before content appeared.
 */
public final class HotUpdaterCrashLoopBreaker
{
    public static final Logger log = new Logger("HotUpdaterCrashLoopBreaker");

    /** Hot-updater launches that never reached content before the breaker trips */
    static final int THRESHOLD = 3;

    public final PreferencesStore store;
    public final long versionCode;

    public boolean launchCounted;
    public boolean contentAppeared;

    public HotUpdaterCrashLoopBreaker(final PreferencesStore store, final long versionCode)
    {
        this.store = store;
        this.versionCode = versionCode;
    }

    /**
     * Registers the lifecycle and content-marker hooks. Only a foreground process counts its
     * launch right away.
     */
    public static void install(
            final HotUpdaterCrashLoopBreaker breaker,
            final boolean foreground,
            final ApplicationHolder holder)
    {
        final Lifecycle lifecycle = new Lifecycle(breaker);
        final ContentAppeared listener = new ContentAppeared(breaker);
        // The callback is set before the listener is registered, so the first CONTENT_APPEARED
        // marker can already unregister both hooks.
        listener.callback = () ->
        {
            holder.application.unregisterActivityLifecycleCallbacks(lifecycle);
            ReactMarker.removeListener(listener);
        };

        holder.application.registerActivityLifecycleCallbacks(lifecycle);
        ReactMarker.addListener(listener);

        synchronized (breaker)
        {
            if (foreground)
            {
                // Lifecycle callbacks may try to count the launch again later, but the flag in
                // incrementPendingLaunches keeps it to one increment per process.
                breaker.incrementPendingLaunches();
            }
        }
    }

    /** Counts this process's launch once. */
    public final synchronized void incrementPendingLaunches()
    {
        // This flag is set on the first count and cleared only by Lifecycle when the launch is
        // taken back. So the created and started callbacks of one launch add one, not two.
        if (this.launchCounted)
        {
            return;
        }

        this.launchCounted = true;
        // Read-modify-write under the instance lock. A stored 2 for this versionCode becomes 3,
        // and a count stored for another versionCode restarts at 1.
        this.store.setPendingLaunches(this.store.getPendingLaunches(this.versionCode) + 1, this.versionCode);
    }

    /** Trips when this versionCode's launches have reached {@link #THRESHOLD}; sticky for the versionCode. */
    public final synchronized boolean checkAndTrip()
    {
        // -1 is the default when no trip has been stored.
        long trippedVersion = -1L;
        try
        {
            trippedVersion = this.store.prefs.getLong("trippedVersion", -1L);
        }
        catch (final ClassCastException ignored)
        {
            //CASE: A key holding another type counts as not tripped
        }

        //CASE: Once tripped, this versionCode stays on the packaged bundle
        if (trippedVersion == this.versionCode)
        {
            return true;
        }

        // A count stored under a different versionCode reads as 0, so a new native build starts
        // from zero.
        final int pendingLaunches = this.store.getPendingLaunches(this.versionCode);

        if (pendingLaunches < THRESHOLD)
        {
            return false;
        }

        // commit writes synchronously and reports failure. If it fails, this call still returns
        // true, but the count is reset below, so the next check reads neither the version nor a
        // count.
        if (!this.store.prefs.edit().putLong("trippedVersion", this.versionCode).commit())
        {
            log.warn("hot-updater crash-loop breaker: write failed");
        }
        // With THRESHOLD 3, a stored count of 3 trips here and is reset to 0. Later calls return
        // true from the trippedVersion check instead.
        this.store.setPendingLaunches(0, this.versionCode);
        log.error("hot-updater crash-loop breaker tripped: " + pendingLaunches + " hot-updater launches in a row "
                + "never reached content; loading the packaged bundle until a new native build (versionCode "
                + this.versionCode + ")");
        return true;
    }

    public static final class Lifecycle implements Application.ActivityLifecycleCallbacks
    {
        public final HotUpdaterCrashLoopBreaker breaker;
        /**
         * Number of activities started and not yet stopped, never below zero.
         */
        public int startedActivities;

        public Lifecycle(final HotUpdaterCrashLoopBreaker breaker)
        {
            this.breaker = breaker;
        }

        @Override
        public void onActivityCreated(final Activity activity, final Bundle savedInstanceState)
        {
            // Either this callback or onActivityStarted may be the first to count the launch; the
            // breaker's flag keeps it to one increment.
            this.breaker.incrementPendingLaunches();
        }

        @Override
        public void onActivityStarted(final Activity activity)
        {
            this.startedActivities++;
            this.breaker.incrementPendingLaunches();
        }

        @Override
        public void onActivityResumed(final Activity activity)
        {
        }

        @Override
        public void onActivityPaused(final Activity activity)
        {
        }

        @Override
        public void onActivityStopped(final Activity activity)
        {
            // Floored at zero, so a stop without a matching start cannot make the count negative.
            this.startedActivities = Math.max(0, this.startedActivities - 1);
            if (this.startedActivities != 0)
            {
                return;
            }

            synchronized (this.breaker)
            {
                //CASE: The launch was left before content appeared: take back its count
                if (!this.breaker.launchCounted || this.breaker.contentAppeared)
                {
                    return;
                }

                // Clearing the flag lets a later activity count the launch again. A stored 2 drops
                // to 1, and a count already at zero stays zero.
                this.breaker.launchCounted = false;
                final int pendingLaunches = this.breaker.store.getPendingLaunches(this.breaker.versionCode);

                if (pendingLaunches > 0)
                {
                    this.breaker.store.setPendingLaunches(pendingLaunches - 1, this.breaker.versionCode);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(final Activity activity, final Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(final Activity activity)
        {
        }
    }

    public static final class ContentAppeared implements ReactMarker.MarkerListener
    {
        public final HotUpdaterCrashLoopBreaker breaker;
        public Runnable callback;

        public ContentAppeared(final HotUpdaterCrashLoopBreaker breaker)
        {
            this.breaker = breaker;
        }

        @Override
        public void logMarker(final ReactMarkerConstants name, final String instanceKey, final int tag)
        {
            if (name == ReactMarkerConstants.CONTENT_APPEARED)
            {
                synchronized (this.breaker)
                {
                    // Set under the lock, so a later onActivityStopped skips the take-back for
                    // this launch.
                    this.breaker.contentAppeared = true;

                    // Writes only when there is something to clear, which avoids a commit on every
                    // marker.
                    if (this.breaker.store.getPendingLaunches(this.breaker.versionCode) != 0)
                    {
                        this.breaker.store.setPendingLaunches(0, this.breaker.versionCode);
                    }
                }
                // Runs outside the lock and unregisters the Lifecycle callback and this listener,
                // so the launch is no longer tracked once content appears.
                if (this.callback != null)
                {
                    this.callback.run();
                }
            }
        }
    }

    /**
     * Preferences handle with commit-style writes; the pending count reads as zero when it was
     * stored for another versionCode.
     */
    public static final class PreferencesStore
    {
        public final SharedPreferences prefs;

        public PreferencesStore(final SharedPreferences prefs)
        {
            this.prefs = prefs;
        }

        public final int getPendingLaunches(final long versionCode)
        {
            try
            {
                // The count counts only when pendingVersion matches: a pending 2 stored for
                // version 41 reads as 0 for version 42.
                return this.prefs.getLong("pendingVersion", -1L) == versionCode
                        ? this.prefs.getInt("pending", 0)
                        : 0;
            }
            catch (final ClassCastException ignored)
            {
                //CASE: A key holding another type reads as zero
                return 0;
            }
        }

        public final void setPendingLaunches(final int pendingLaunches, final long versionCode)
        {
            // Version and count go into one commit, so they are always written as a pair; a
            // failure is only logged.
            if (!this.prefs.edit().putLong("pendingVersion", versionCode).putInt("pending", pendingLaunches).commit())
            {
                log.warn("hot-updater crash-loop breaker: write failed");
            }
        }
    }
}
