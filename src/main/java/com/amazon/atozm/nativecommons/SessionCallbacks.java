/*
 * Hears the app's session go to the background and come back to the foreground.
 */
package com.amazon.atozm.nativecommons;

public interface SessionCallbacks {
    void onBackground(SessionSource source);

    void onForeground(SessionSource source);
}
