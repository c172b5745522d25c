/*
 * Logs a rejected input; the caller decides what to return.
 */
package com.amazon.weblab.mobile;

import android.util.Log;

public final class ValidationLogger {
    private ValidationLogger() {
    }

    public static void error(String message) {
        Log.e("MobileWeblab", message);
    }
}
