/*
 * A coarse performance tier of this device, from its processor count: 0 (up to 2), 1 (up to 4)
 * or 2.
 */
package com.amazon.weblab.util

object DeviceUtil {
    fun devicePerformanceTier(): Int {
        val processors = Runtime.getRuntime().availableProcessors()
        return when {
            processors <= 2 -> 0
            processors <= 4 -> 1
            else -> 2
        }
    }
}
