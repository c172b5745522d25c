/*
 * Keeps one shared instance, reachable only through getInstance since the constructor is private,
 * whose callback method does nothing.
 */
package com.amazon.weblab

/**
 * A singleton class exposing a callback hook for forced overrides downloads.
 */
class ForceDownloadOverridesCallback private constructor() {

    fun callback() {
        // intentionally empty
    }

    companion object {
        private var instance: ForceDownloadOverridesCallback =  ForceDownloadOverridesCallback()

        @JvmStatic
        fun getInstance(): ForceDownloadOverridesCallback = instance
    }
}
