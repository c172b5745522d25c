/*
 * Class loading alone triggers the work: the companion init runs once per class load, so the task
 * is queued only once, and shutdown lets it finish before the thread ends; ready is volatile so
 * other threads see writes to it.
 */
package com.amazon.atozm.nativecommons

import com.amazon.atozm.logging.StaticLogger

import java.util.concurrent.Executors

import uniffi.amzn_atoz_mobile_native_commons.helloWorld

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
            val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "NativeCommonsWarmup") }
            executor.execute {
                // Loading the native library once here keeps that cost off the first metric.
                try {
                    helloWorld()
                    ready = true
                } catch (e: Throwable) {
                    StaticLogger.log("[ERROR]", "NativeCommons", "Warm-up failed: ${e.message}", null, e)
                }
            }
            executor.shutdown()
        }
    }
}
