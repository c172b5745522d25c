/*
 * Adapts the native library's logging callback to StaticLogger, so messages from the metrics
 * service land in the app logs with a bracketed level such as "[WARN]".
 */
package com.amazon.atozm.nativecommons

import com.amazon.atozm.logging.StaticLogger

import uniffi.amzn_atoz_mobile_native_commons.LogLevel
import uniffi.amzn_atoz_mobile_native_commons.NativeLogger

// Forwards native-commons log calls into StaticLogger, prefixed with the log level.
internal class AndroidNativeCommonsLogger : NativeLogger {
    override fun log(level: LogLevel, tag: String, message: String) {
        // The when is an exhaustive expression over LogLevel, so a new level added to the native
        // enum breaks compilation here instead of being logged without a label.
        val levelStr = when (level) {
            LogLevel.DEBUG -> "[DEBUG]"
            LogLevel.INFO -> "[INFO]"
            LogLevel.WARN -> "[WARN]"
            LogLevel.ERROR -> "[ERROR]"
        }
        StaticLogger.log(levelStr, tag, message, null, null)
    }
}
