/*
 * React Native bridge module that lets JavaScript choose the app's night mode. The constructor
 * lambdas default to the real UI-thread dispatcher and AppCompatDelegate, so tests can replace
 * them without touching Android.
 */
package com.amazon.atozm.theme

import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ThemeModeModule.NAME)
class ThemeModeModule @JvmOverloads constructor(
    reactContext: ReactApplicationContext,
    private val runOnUiThread: (Runnable) -> Unit = { UiThreadUtil.runOnUiThread(it) },
    private val setDefaultNightMode: (Int) -> Unit = { AppCompatDelegate.setDefaultNightMode(it) },
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = NAME

    @ReactMethod
    fun setColorScheme(style: String?) {
        // Only the exact lowercase strings "dark" and "light" pick a fixed mode. Null, "Dark" or
        // any other value falls back to following the system setting.
        val nightMode = when (style) {
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

        runOnUiThread(Runnable { setDefaultNightMode(nightMode) })
    }

    companion object {
        const val NAME = "ThemeModeModule"
    }
}
