/*
 * Stand-in for the crash manager's CrashDetectionHelper. On first use it becomes the default
 * uncaught-exception handler, in front of the one that was there; an uncaught exception runs every
 * appended collector (a failing collector is skipped) and is then handed to the earlier handler.
 */
package com.amazon.device.crashmanager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CrashDetectionHelper implements Thread.UncaughtExceptionHandler {
    private static CrashDetectionHelper instance;

    private final List<CrashDetailsCollectable> collectors = new CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler previous;

    private CrashDetectionHelper(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static synchronized CrashDetectionHelper getInstance() {
        if (instance == null) {
            instance = new CrashDetectionHelper(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        return instance;
    }

    public void appendCrashDetailsCollector(CrashDetailsCollectable collector) {
        collectors.add(collector);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        for (CrashDetailsCollectable collector : collectors) {
            try {
                collector.collect(throwable);
            } catch (RuntimeException ignored) {
                // One collector's failure does not lose the crash.
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
