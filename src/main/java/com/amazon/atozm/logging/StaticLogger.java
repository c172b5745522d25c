/*
 * Process-wide logging for code without a Logger of its own: a bracketed level ("[INFO]",
 * "[WARN]", "[ERROR]", "[DEBUG]"), a tag and a message, with an optional throwable.
 */
package com.amazon.atozm.logging;

import android.util.Log;

public final class StaticLogger {
    public static final StaticLogger instance = new StaticLogger();

    private StaticLogger() {
    }

    public static void log(String level, String tag, String message, Object context, Throwable throwable) {
        int priority = "[ERROR]".equals(level) ? Log.ERROR
                : "[WARN]".equals(level) ? Log.WARN
                : "[DEBUG]".equals(level) ? Log.DEBUG
                : Log.INFO;
        Log.println(priority, tag, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
    }

    /** android.util.Log writes each line through at once, so nothing is held back to flush. */
    public void flush() {
    }
}
