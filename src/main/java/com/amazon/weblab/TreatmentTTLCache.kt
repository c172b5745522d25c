/*
 * Caches treatment results by marketplace, experiment, directed id, session and token flag, and
 * drops every entry at once when the TTL has passed. get and put both call resetIfExpired first,
 * so expiry is checked only when the cache is used, with no timer thread.
 */
package com.amazon.weblab

import android.os.SystemClock

import com.amazon.weblab.util.AmazonWeblabTreatmentNoTriggerResult
import com.amazon.weblab.util.AmazonWeblabTreatmentResult
import com.amazon.weblab.util.AmazonWeblabTreatmentResultBase

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * A thread-safe cache for treatment results with time-based invalidation.
 *
 * The cache automatically clears based on a configurable TTL, with CAS-based
 * coordination to ensure only one thread clears at a time.
 *
 * @param initCapacity The initial capacity of the underlying ConcurrentHashMap.
 * @param ttl Time-to-live in milliseconds between cache clears.
 */
class TreatmentTTLCache(val initCapacity: Int, val ttl: Long = DEFAULT_CLEAR_INTERVAL_MILLIS) {
    /**
     * Volatile because a reset replaces the whole map instead of clearing it. Threads then read
     * the new empty map on their next access.
     */
    @Volatile
    private var cache =
        ConcurrentHashMap<TreatmentCacheKey, AmazonWeblabTreatmentResultBase>(initCapacity)
    /**
     * The clock starts at construction, so the first reset comes one TTL after the cache is built.
     * elapsedRealtime is monotonic, so changes to the wall clock do not move expiry.
     */
    private val lastClearTime = AtomicLong(SystemClock.elapsedRealtime())

    /**
     * Resets the cache if the TTL has elapsed since the last clear.
     * Uses CAS to ensure only one thread clears at a time.
     */
    private fun resetIfExpired() {
        val now = SystemClock.elapsedRealtime()
        val lastClear = lastClearTime.get()
        // With ttl 5000 and lastClear 10000, now 15000 gives a difference of 5000 and clears the
        // cache, while now 14999 keeps the entries.
        if (now - lastClear >= ttl) {
            if (lastClearTime.compareAndSet(lastClear, now)) {
                // Threads that lose the race skip the swap and go on using whichever map is
                // current.
                cache = ConcurrentHashMap(initCapacity)
            }
        }
    }

    fun get(
        obfuscatedMarketplaceId: String,
        experimentId: String,
        directedId: String,
        sessionId: String,
        isTreatmentResultHasToken: Boolean,
    ): AmazonWeblabTreatmentResultBase? {
        resetIfExpired()
        val key =
            TreatmentCacheKey(
                obfuscatedMarketplaceId,
                experimentId,
                directedId,
                sessionId,
                isTreatmentResultHasToken,
            )
        // Returns null on a miss, including right after a reset. The flag must match the type the
        // result was stored with, or the lookup misses.
        return cache[key]
    }

    fun put(
        obfuscatedMarketplaceId: String,
        experimentId: String,
        directedId: String,
        sessionId: String,
        result: AmazonWeblabTreatmentResultBase,
    ) {
        resetIfExpired()
        // The token flag comes from the result's type: AmazonWeblabTreatmentResult maps to false
        // and AmazonWeblabTreatmentNoTriggerResult maps to true.
        val key =
            TreatmentCacheKey(
                obfuscatedMarketplaceId,
                experimentId,
                directedId,
                sessionId,
                when (result) {
                    is AmazonWeblabTreatmentResult -> false
                    is AmazonWeblabTreatmentNoTriggerResult -> true
                    else -> {
                        // A result of any other type is reported and is not stored.
                        error("Unexpected treatment result: $result")
                        return
                    }
                },
            )
        cache[key] = result
    }

    companion object {
        const val DEFAULT_CLEAR_INTERVAL_MILLIS = 5000L // 5 seconds
    }
}
