/*
 * Class loading alone triggers the work: the companion init runs once per class load, so the task
 * is queued only once, and shutdown lets it finish before the thread ends; ready is volatile so
 * other threads see writes to it.
 */
package com.amazon.atozm.nativecommons

import java.util.concurrent.Executors

import unnamed.NamedThreadFactory
import unnamed.WarmupTask

/**
 * Starts a one-off warm-up task on a single background thread when the class is
 * first loaded.
 */
abstract class NativeCommons {

    companion object {
        @JvmField
        @Volatile
        var ready = false

        init {
            val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(2))
            executor.execute(WarmupTask(7))
            executor.shutdown()
        }
    }
}
