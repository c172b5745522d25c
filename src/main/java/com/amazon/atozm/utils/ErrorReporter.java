/*
 * Reports a failure the caller recovers from: the message is logged and the caller goes on.
 */
package com.amazon.atozm.utils;

import com.amazon.atozm.logging.Logger;

public final class ErrorReporter {
    private static final Logger logger = new Logger("ErrorReporter");

    private ErrorReporter() {
    }

    public static void report(String message) {
        logger.error(message);
    }

    public static void report(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
