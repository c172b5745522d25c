/*
 * Reports an uncaught exception of a hot-updater launch: it is logged, and the log flushed, before
 * the process ends.
 */
package com.amazon.atozm;

import com.amazon.atozm.logging.StaticLogger;

public class CrashReporter {
    public void report(Throwable throwable) {
        StaticLogger.log("[ERROR]", "CrashReporter", "Uncaught exception in a hot-updater launch", null, throwable);
        StaticLogger.instance.flush();
    }
}
