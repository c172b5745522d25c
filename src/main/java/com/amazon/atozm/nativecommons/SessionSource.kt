/*
 * The app's session, from its activities: the session is in the foreground while at least one
 * activity is started, and goes to the background when the last one stops.
 */
package com.amazon.atozm.nativecommons

import android.app.Activity
import android.app.Application
import android.os.Bundle

class SessionSource(private val callbacks: SessionCallbacks) : Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) {
            callbacks.onForeground(this)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) {
            callbacks.onBackground(this)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
