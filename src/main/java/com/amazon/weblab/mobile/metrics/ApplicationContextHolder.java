/*
 * Keeps one process-wide Android application context in a static field. setApplicationContext must
 * run before getApplicationContext, or the getter reports an error and returns null.
 */
package com.amazon.weblab.mobile.metrics;

import android.content.Context;

import com.amazon.weblab.util.ArgumentErrors;
import com.amazon.weblab.util.ErrorReporter;

public class ApplicationContextHolder {

    private static Context sApplicationContext;

    public static Context getApplicationContext() {
        if (sApplicationContext != null) {
            return sApplicationContext;
        } else {
            ErrorReporter.reportError("application context has not been set");
            return null;
        }

    }

    public static void setApplicationContext(Context applicationContext) {
        if (applicationContext != null) {
            // Stores the context's application context rather than the object passed in, so
            // handing in an Activity still stores the application-wide context.
            sApplicationContext = applicationContext.getApplicationContext();
        } else {
            ArgumentErrors.reportInvalidArgument("application context cannot be null");
        }
    }

}
