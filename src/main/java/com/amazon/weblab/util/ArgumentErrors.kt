/*
 * Refuses an invalid argument with IllegalArgumentException.
 */
package com.amazon.weblab.util

object ArgumentErrors {
    @JvmStatic
    fun reportInvalidArgument(message: String) {
        throw IllegalArgumentException(message)
    }
}
