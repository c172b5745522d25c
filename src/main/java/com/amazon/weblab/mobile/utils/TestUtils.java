package com.amazon.weblab.mobile.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;

public class TestUtils {

    private static final String IS_TEST_KEY = "com.amazon.mobile.weblab.test.isTest";

    /**
     * Volatile so a value cached by one thread is seen by others; races only repeat the same
     * preference read.
     */
    private static volatile Boolean isUnderTestCached = null;

    /**
     * Returns true if this application is running under test.
     * <p>
     * This method determines whether or not this application is running under test by checking whether or not the
     * preference for "com.amazon.mobile.weblab.test.isTest" in the default shared preferences is set to true.
     * <p>
     * The value is cached after the first successful read. If the application context is not yet available,
     * false is returned and nothing is cached.
     *
     * @return true if this application is running under test
     */
    public static boolean isUnderTest() {
        if (isUnderTestCached == null) {

            Context context;
            try {
                // Throws IllegalStateException before the holder has a context; we answer false
                // then without caching, so a later call can still find true.
                context = ApplicationContextHolder.getApplicationContext();
            } catch (IllegalStateException ex) {
                return false;
            }

            // A missing key reads as false, and that false is cached for the life of the process.
            isUnderTestCached = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_TEST_KEY, false);
        }

        return isUnderTestCached;
    }
    
    /**
     * Logs a debug message under the "MWAC" tag for automation.
     * 
     * @param message - message to log
     */
    public static void logDebugForAutomation(final String message) {
        // Logged at debug level regardless of whether the app is under test.
        Log.d("MWAC", message);
    }

}
