/*
 * Reports a rejected input: logs it and throws IllegalStateException, so the caller cannot go on.
 */
package com.amazon.weblab.mobile;

import android.util.Log;

public final class ValidationLogger {
    private ValidationLogger() {
    }

    public static void error(String message) {
        Log.e("MobileWeblab", message);
        throw new IllegalStateException(message);
    }
}
