/*
 * Objects handed to the native side, by handle. An unknown handle is an InternalException.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    fun insert(obj: T): Long {
        // Handles count up from 0 and are never reused, so inserting the same object twice yields
        // two handles, each removed separately.
        val handle = counter.getAndAdd(1)
        map.put(handle, obj)
        return handle
    }

    fun get(handle: Long): T {
        // get leaves the entry in place and only remove forgets it; both throw InternalException
        // for a handle never issued or already removed.
        return map.get(handle) ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
    }

    fun remove(handle: Long): T {
        return map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
    }
}
