/*
 * Immutable holder that passes the MainApplication to HotUpdaterCrashLoopBreaker.install, which
 * registers and later unregisters its lifecycle callbacks through it.
 */
package com.amazon.atozm.hotupdater;

import com.amazon.atozm.MainApplication;

/**
 * Gives the crash-loop breaker access to the application to register its lifecycle callback.
 */
class ApplicationHolder
{
    public final MainApplication application;

    public ApplicationHolder(final MainApplication application)
    {
        this.application = application;
    }
}
