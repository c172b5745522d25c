/*
 * Reports a failure of the weblab client. report, reportError and error log it and the caller goes
 * on (returning its fallback); info means the caller cannot go on and throws IllegalStateException.
 */
package com.amazon.weblab.util;

import android.util.Log;

public final class ErrorReporter {
    private static final String TAG = "MobileWeblab";

    private ErrorReporter() {
    }

    public static void report(String message) {
        Log.e(TAG, message);
    }

    public static void reportError(String message) {
        Log.e(TAG, message);
    }

    public static void info(String message) {
        throw new IllegalStateException(message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
