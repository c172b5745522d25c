/*
 * Reports a failure of the weblab client. report, reportError and error log it and the caller goes
 * on (returning its fallback); info means the caller cannot go on and throws IllegalStateException.
 */
package com.amazon.weblab.util

import android.util.Log

object ErrorReporter {
    private const val TAG = "MobileWeblab"

    @JvmStatic
    fun report(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun reportError(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun info(message: String) {
        throw IllegalStateException(message)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }
}
