/*
 * Keeps one Android Context for the whole process: init stores it, replacing any earlier one, and
 * internal getContext returns it, or null until init has run.
 */
package com.amazon.weblab.util

import android.content.Context
import android.util.Log

object ContextHolder {
    private var context: Context? = null

    // Reports a missing init() call when no context has been stored yet.
    internal fun getContext(): Context? {
        return if (context != null) {
            context
        } else {
            ErrorReporter.reportError("ContextHolder not initialized. Call ContextHolder.init(context) " +
                    "in your Application class.")
            null
        }
    }

    fun init(context: Context) {
        Log.d("ContextHolder", "init called: $context")
        // Qualified because the parameter shadows the property.
        ContextHolder.context = context
    }
}
