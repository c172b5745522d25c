/*
 * Build and network facts the weblab client checks: whether this is a debug build of the app, and
 * whether the device has no network right now.
 */
package com.amazon.weblab.util

import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager

val debugFromBuildConfig: Boolean
    get() = ((ContextHolder.getContext()?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0

fun networkOutageHappening(): Boolean {
    val connectivity = ContextHolder.getContext()?.getSystemService(ConnectivityManager::class.java) ?: return false
    return connectivity.activeNetwork == null
}
