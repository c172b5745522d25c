/*
 * A tagged logger over android.util.Log.
 */
package com.amazon.atozm.logging;

import android.util.Log;

/**
 * Writes each message straight to android.util.Log under the tag fixed at construction, and
 * filters nothing by level.
 */
public class Logger {
    /**
     * Metrics.record stores the chosen constant's name, such as "INFO", as the record's level
     * attribute.
     */
    public enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR,
    }

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Writes exactly what error(message, throwable) writes.
     */
    public void exception(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
