/*
 * Stand-in for the crash manager's CrashDetailsCollectable: adds details to a crash report.
 */
package com.amazon.device.crashmanager;

import java.util.Map;

public interface CrashDetailsCollectable {
    Map collect(Throwable throwable);
}
