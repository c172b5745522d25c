/*
 * Keeps weblab treatment overrides as integers in a private SharedPreferences file, keyed by
 * weblab name, so they outlive the process. Set, remove and clear write synchronously with commit
 * and return its result. get and getAll read the values back, and applyAllOverrides pushes every
 * stored override into a WeblabClientBehavior through setLocalOverride. Every method treats a null
 * context as if nothing were stored: reads return null or an empty map, and writes return false
 * without touching storage.
 */
package com.amazon.weblab

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Helper object for managing persistent Weblab local overrides using SharedPreferences.
 */
object WeblabDebugOverrideHelper {
    /**
     * Every method opens this same file, so an override written by one call is seen by all the
     * others.
     */
    private const val PREFS_NAME = "weblab_debug_overrides"
    private const val TAG = "WeblabLocalOverride"

    /**
     * Sets a local override for a weblab treatment.
     * This persists to SharedPreferences.
     *
     * @param context Android context
     * @param weblabName The weblab name (e.g., "T1234567")
     * @param treatment The treatment value
     * @return true if successful, false otherwise
     */
    fun setOverride(
        context: Context?,
        weblabName: String,
        treatment: Int,
    ): Boolean {
        // Returns before any storage access, so nothing is written.
        if (context == null) {
            Log.w(TAG, "Context is null, cannot persist override for $weblabName")
            return false
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // putInt replaces any earlier value stored under the same name. commit writes the change
        // before returning and reports whether it succeeded, which gives callers a real result,
        // but it blocks the calling thread while it writes.
        val result =
            prefs
                .edit()
                .putInt(weblabName, treatment)
                .commit()

        if (!result) {
            Log.w(TAG, "Failed to persist override for $weblabName to SharedPreferences")
        }

        return result
    }

    /**
     * Gets a persisted override for a weblab treatment.
     *
     * @param context Android context
     * @param weblabName The weblab name (e.g., "T1234567")
     * @return The treatment value if an override exists, null otherwise
     */
    fun getOverride(
        context: Context?,
        weblabName: String,
    ): Int? {
        if (context == null) {
            return null
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The contains check tells a missing key from a stored -1. After setOverride(ctx, name,
        // -1) this returns -1, while a name that was never set gives null.
        return if (prefs.contains(weblabName)) {
            prefs.getInt(weblabName, -1) // -1 is default but will be overridden by contains check
        } else {
            null
        }
    }

    /**
     * Gets all persisted overrides.
     *
     * @param context Android context
     * @return Map of weblab names to their persisted treatment values
     */
    fun getAllOverrides(context: Context?): Map<String, Int> {
        if (context == null) {
            return emptyMap()
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Entries whose value is not an Int are skipped, so only integer overrides come back.
        // toMap builds a new map, so later edits to the preferences do not change it.
        return prefs.all.mapNotNull { (key, value) ->
            if (value is Int) {
                key to value
            } else {
                null
            }
        }.toMap()
    }

    /**
     * Removes a persisted override for a weblab treatment.
     *
     * @param context Android context
     * @param weblabName The weblab name (e.g., "T1234567")
     * @return true if removal was successful, false otherwise
     */
    fun removeOverride(
        context: Context?,
        weblabName: String,
    ): Boolean {
        if (context == null) {
            Log.w(TAG, "Context is null, cannot remove override for $weblabName")
            return false
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val result =
            prefs
                .edit()
                .remove(weblabName)
                .commit()

        if (!result) {
            Log.w(TAG, "Failed to remove override for $weblabName from SharedPreferences")
        }

        return result
    }

    /**
     * Clears all persisted overrides.
     *
     * @param context Android context
     * @return true if successful, false otherwise
     */
    fun clearAllOverrides(context: Context?): Boolean {
        if (context == null) {
            Log.w(TAG, "Context is null, cannot clear overrides")
            return false
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // clear removes every entry in this preferences file only. Other preference files are left
        // as they are.
        val result =
            prefs
                .edit()
                .clear()
                .commit()

        if (!result) {
            Log.w(TAG, "Failed to clear all overrides from SharedPreferences")
        }

        return result
    }

    /**
     * Applies all persisted overrides to the given client.
     *
     * @param context Android context
     * @param weblabClient The WeblabClientBehavior instance to apply overrides to
     */
    fun applyAllOverrides(
        context: Context?,
        weblabClient: WeblabClientBehavior,
    ) {
        // A null context gives an empty map here, so nothing is applied and nothing is logged.
        val overrides = getAllOverrides(context)

        // Overrides are applied in the map's iteration order, each passed to setLocalOverride with
        // its stored value.
        overrides.forEach { (weblabName, treatment) ->
            weblabClient.setLocalOverride(weblabName, treatment)
        }
    }
}
