/*
 * Writes weblab log messages to Android logcat. It drops any message whose level is ordered after
 * the configured minimum, and it never prints debug or trace. The level-specific methods all pass
 * through the private log filter. Batches of AmazonWeblabLog entries are split into parallel
 * level-string and message lists, and logsInternal decodes the strings back to levels. The
 * companion hands out one shared Logger: a Logger set as the global logger wins, and otherwise a
 * lazily created instance is used whose minimum level is fixed by the first initialize call.
 */
package com.amazon.weblab

import android.util.Log
import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.util.AmazonWeblabLog

/**
 * A logger class that can handle multiple logging levels.
 */
class Logger(
    private val minLevel: AmazonWeblabLogLevel
) : IWeblabLogger {
    /**
     * Logs an error message.
     * @param tag A tag identifying the source of the log.
     * @param message The message content to be logged.
     */
    fun error(tag: String, message: String) {
        this.log(AmazonWeblabLogLevel.ERROR, tag, message)
    }

    /**
     * Logs a debug message.
     * @param tag A tag identifying the source of the log.
     * @param message The message content to be logged.
     */
    fun debug(tag: String, message: String) {
        this.log(AmazonWeblabLogLevel.DEBUG, tag, message)
    }

    /**
     * Goes straight to Log.e with the stack trace, so unlike the other methods it ignores
     * minLevel.
     */
    fun error(tag: String, message: String, exception: Exception) {
        Log.e(tag, message, exception)
    }

    /**
     * Logs an informational message.
     * @param tag A tag identifying the source of the log.
     * @param message The message content to be logged.
     */
    fun info(tag: String, message: String) {
        this.log(AmazonWeblabLogLevel.INFO, tag, message)
    }

    public override fun logs(logs: List<AmazonWeblabLog>) {
        // The level's value is turned into text so logsInternal can decode it, and both lists come
        // from the same input, so their sizes always match.
        val logLevelList = logs.map { it.level.value.toString() }
        val messageList = logs.map { it.message }

        logsInternal(logLevelList, messageList)
    }

    /**
     * Logs a warning message.
     * @param tag A tag identifying the source of the log.
     * @param message The message content to be logged.
     */
    fun warn(tag: String, message: String) {
        this.log(AmazonWeblabLogLevel.WARN, tag, message)
    }

    private fun log(level: AmazonWeblabLogLevel, tag: String, msg: String) {
        // Enum comparison follows declaration order, so a message passes only when its level is
        // declared no later than minLevel.
        if(level <= minLevel) {
            when(level) {
                AmazonWeblabLogLevel.ERROR -> Log.e(tag, msg)
                AmazonWeblabLogLevel.WARN -> Log.w(tag, msg)
                AmazonWeblabLogLevel.INFO -> Log.i(tag, msg)
                // Debug and trace messages are not written to logcat
                AmazonWeblabLogLevel.DEBUG, AmazonWeblabLogLevel.TRACE -> {}
            }
        }
    }

    fun logsInternal(levels: List<String>, messages: List<String>) {
        if (levels.size != messages.size) {
            log(AmazonWeblabLogLevel.ERROR, "AmazonMobileWeblabLogger", "Invalid log levels and messages size")
            return
        }

        levels.forEachIndexed { i, levelInString ->
            if (i >= messages.size) {
                log(AmazonWeblabLogLevel.ERROR, "AmazonMobileWeblabLogger", "Invalid log levels and messages size")
                return
            }

            // Unrecognised level strings fall back to INFO, so "7" or "warn" is printed with Log.i
            // whenever INFO passes the filter.
            val level = when (levelInString) {
                "0" -> AmazonWeblabLogLevel.ERROR
                "1" -> AmazonWeblabLogLevel.WARN
                "2" -> AmazonWeblabLogLevel.INFO
                "3" -> AmazonWeblabLogLevel.DEBUG
                "4" -> AmazonWeblabLogLevel.TRACE
                else -> AmazonWeblabLogLevel.INFO
            }

            log(level, "AmazonMobileWeblabLogger", messages[i])
        }
    }

    companion object {
        @Volatile
        private var instance: Logger? = null

        @JvmStatic
        fun getInstance(): Logger {
            (WeblabGlobalServices.getLogger() as? Logger)?.let { return it }

            instance?.let { return it }

            // If not initialized and no global logger is set, we silently initialize the Logger
            // with the info log level.
            val logLevel = AmazonWeblabLogLevel.INFO
            initialize(logLevel)

            return instance ?: Logger(logLevel) // Should never get here
        }

        @JvmStatic
        fun initialize(logLevel: AmazonWeblabLogLevel) {
            // The volatile read skips the lock once the instance is set, and the second check
            // stops two racing threads from both creating a Logger; a later call with another
            // level is ignored.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = Logger(logLevel)
                    }
                }
            }
        }

        @JvmStatic
        fun reset() {
            // Clearing the instance lets the next initialize or getInstance create a new Logger
            // with a new level.
            synchronized(this) {
                instance = null
            }
        }
    }
}
