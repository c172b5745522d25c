/*
 * Hears the ANR watchdog: an app-not-responding report is logged with the main thread's stack,
 * and the app goes on.
 */
package com.amazon.atozm;

import com.amazon.atozm.logging.StaticLogger;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

public class ANRHandler implements ANRWatchDog.ANRListener {
    @Override
    public void onAppNotResponding(ANRError error) {
        StaticLogger.log("[ERROR]", "ANRHandler", "Application not responding", null, error);
    }
}
