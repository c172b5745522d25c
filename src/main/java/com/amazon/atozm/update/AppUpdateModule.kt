/*
 * Exposes an update-availability check to JavaScript. getUpdateAvailability starts the Task
 * returned by checkForUpdate, and the Task's listeners settle the promise: on success with a map
 * built by createResult, on failure with a rejection. Both dependencies are constructor lambdas so
 * they can be swapped out.
 */
package com.amazon.atozm.update

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
@ReactModule(name = AppUpdateModule.NAME)
class AppUpdateModule @JvmOverloads constructor(
    reactContext: ReactApplicationContext,
    private val checkForUpdate: () -> Task<AppUpdateInfo> = {
        AppUpdateManagerFactory.create(reactContext).appUpdateInfo
    },
    private val createResult: () -> WritableMap = {
        Arguments.createMap()
    }
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun getUpdateAvailability(promise: Promise) {
        try {
            // Both listeners run on the main-thread executor. A synchronous throw while creating the
            // task or attaching listeners is caught below. It is rejected with the same code as an
            // asynchronous failure, so JavaScript handles both the same way.
            checkForUpdate()
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { info ->
                    val result = createResult()
                    result.putInt("updateAvailability", info.updateAvailability())
                    result.putInt("availableVersionCode", info.availableVersionCode())
                    result.putInt("installStatus", info.installStatus())
                    promise.resolve(result)
                }
                .addOnFailureListener(TaskExecutors.MAIN_THREAD) { error ->
                    promise.reject("E_PLAY_UPDATE_CHECK", error)
                }
        } catch (e: Exception) {
            promise.reject("E_PLAY_UPDATE_CHECK", e)
        }
    }

    companion object {
        const val NAME = "AppUpdateModule"
    }
}
