/*
 * Connects the app's session callbacks to MetricsService so it learns when the app goes to the
 * background or comes back to the foreground. Both handlers do nothing before NativeCommonsManager
 * is initialized, so transitions that happen earlier are never replayed. Service errors are logged
 * here and never thrown back to whoever raised the session event.
 */
package com.amazon.atozm.nativecommons

// Forwards app background/foreground transitions to the metrics service.
class SessionLifecycleObserver : SessionCallbacks {
    override fun onBackground(source: SessionSource) {
        val manager = NativeCommonsManager.instance ?: return
        try {
            manager.service.onBackground()
        } catch (e: Exception) {
            com.amazon.atozm.logging.StaticLogger.log(
                "[ERROR]",
                "NativeCommonsManager",
                "onBackground failed: ${e.message}",
                null,
                e,
            )
        }
    }

    override fun onForeground(source: SessionSource) {
        val manager = NativeCommonsManager.instance ?: return
        try {
            manager.service.onForeground()
        } catch (e: Exception) {
            com.amazon.atozm.logging.StaticLogger.log(
                "[ERROR]",
                "NativeCommonsManager",
                "onForeground failed: ${e.message}",
                null,
                e,
            )
        }
    }
}
