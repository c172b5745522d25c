/*
 * Process-wide registry of Runnable callbacks for two events. subscribe appends to lists held in
 * the companion object. onAllocationFileUpdate or onTaoUpdate runs every callback registered for
 * that event in a new coroutine on the context y71.a. Firing an event returns at once, without
 * waiting for the callbacks.
 */
package com.amazon.weblab

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

class CallBackEventSubscriber private constructor() {

    companion object {
        private const val TAG = "CallBackEventSubscriber"
        // Copy-on-write, so each event walks a snapshot while subscribe adds from any thread or
        // from inside a running callback.
        internal val onAllocationFileUpdateSubscriptionList = CopyOnWriteArrayList<Runnable>()
        internal val onTaoUpdateSubscriptionList = CopyOnWriteArrayList<Runnable>()

        private var instance = CallBackEventSubscriber()

        @JvmStatic
        fun getInstance(): CallBackEventSubscriber {
            return instance
        }
    }

    fun onAllocationFileUpdate() {
        CoroutineScope(Dispatchers.Default).launch {
            // Callbacks run in registration order. One that throws an Exception is logged and
            // skipped, so the rest still run.
            onAllocationFileUpdateSubscriptionList.forEach { callback ->
                try {
                    callback.run()
                } catch (e: Exception) {
                    Log.e(TAG, "failed to run onAllocationFileUpdate callback: $e")
                }
            }
        }
    }

    fun onTaoUpdate() {
        CoroutineScope(Dispatchers.Default).launch {
            onTaoUpdateSubscriptionList.forEach { callback ->
                try {
                    callback.run()
                } catch (e: Exception) {
                    Log.e(TAG, "failed to run onTAOUpdate callback: $e")
                }
            }
        }
    }

    /**
     * Either argument may be null to subscribe to one event only. The same Runnable passed twice
     * is stored twice and runs twice per event.
     */
    fun subscribe(onAllocationFileUpdateCallback: Runnable? = null, onTaoUpdate: Runnable? = null) {
        onAllocationFileUpdateCallback?.let { onAllocationFileUpdateSubscriptionList.add(it) }
        onTaoUpdate?.let { onTaoUpdateSubscriptionList.add(it) }
    }
}
