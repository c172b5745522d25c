/*
 * Hears the app's session go to the background and come back to the foreground.
 */
package com.amazon.atozm.nativecommons

interface SessionCallbacks {
    fun onBackground(source: SessionSource)

    fun onForeground(source: SessionSource)
}
