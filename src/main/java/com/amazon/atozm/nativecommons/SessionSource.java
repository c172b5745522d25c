/*
 * The app's session, from its activities: the session is in the foreground while at least one
 * activity is started, and goes to the background when the last one stops.
 */
package com.amazon.atozm.nativecommons;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class SessionSource implements Application.ActivityLifecycleCallbacks {
    private final SessionCallbacks callbacks;
    private int startedActivities;

    public SessionSource(SessionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            callbacks.onForeground(this);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            callbacks.onBackground(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
