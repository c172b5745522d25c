/*
 * Persists a name-keyed in-memory cache of weblab objects to a FlatBuffers file in the working
 * directory and rebuilds that cache from the file on load. Loading keeps only assignment tables
 * whose session, directed and marketplace ids match the current provider values, and records each
 * loaded name under its table's app version. Lookups through getCachedWeblab record the requested
 * name under the current application version. Flushing groups the recorded names by version, keeps
 * the two highest versions, and writes each weblab only under the first of them that lists it. The
 * last bytes read or written are held in flatbufferBytes.
 */
package com.amazon.weblab.mobile

import android.util.Log

import com.amazon.weblab.DynamicConfigurationProvider
import com.amazon.weblab.mobile.migrationhelper.TreatmentConversionHelper
import com.amazon.weblab.mobile.model.flatbuffer.AssignmentV2
import com.amazon.weblab.mobile.model.flatbuffer.AssignmentsByAppIdV2
import com.amazon.weblab.mobile.model.flatbuffer.AssignmentsV2
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes
import com.amazon.weblab.util.AmazonWeblabResult
import com.amazon.weblab.util.AmazonWeblabTreatmentNoTriggerResult

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import com.google.flatbuffers.FlatBufferBuilder

/**
 * Holds two pieces of shared state: cachedWeblabs, which holds the objects, and weblabsByVersion,
 * which decides which names a flush writes; addWeblabToCache fills only the first, so a weblab is
 * written only after it has also been requested or loaded.
 */
class WeblabTreatmentFlatbufferCache(
    private val workingDirectory: String,
    private val clientAttributes: IMobileWeblabClientAttributes,
    private val weblabClient: WeblabClientV2,
    private val configProvider: DynamicConfigurationProvider
) {
    /**
     * Replaced wholesale by loadTreatmentsFromFlatbuffer, so anything added before a successful
     * load is discarded.
     */
    private var cachedWeblabs: MutableMap<String, WeblabV2> = ConcurrentHashMap()

    private val flatbufferFileName = DEFAULT_FLATBUFFER_FILE_NAME
    /**
     * Maps an app version string to the weblab names seen for it; entries are only ever added,
     * never cleared, across loads and flushes.
     */
    private val weblabsByVersion: MutableMap<String, MutableSet<String>> = mutableMapOf()

    /**
     * Both checks throw IllegalArgumentException at construction, so later path building and
     * version keys never see an empty string.
     */
    init{
        require(workingDirectory.isNotEmpty()) {"Flatbuffer directory cannot be null or empty"}
        require(clientAttributes.applicationVersion.isNotEmpty()) {"applicationVersion cannot be null or empty"}
    }

    /**
     * Returns the live map itself, not a copy, so the flush reads the current recorded names.
     */
    private fun collectWeblabsByVersion(): Map<String, Set<String>> {
        return weblabsByVersion
    }

    /**
     * Compares dot-separated numeric parts and pads the shorter version with zeros, e.g. "1.10" vs
     * "1.9" gives 10 - 9 = 1, and "1.2" vs "1.2.0" gives 0; a non-numeric part makes toInt throw,
     * which flushCacheToDisk catches and turns into false.
     */
    private fun compareVersions(v1: String, v2: String): Int {
        if (v1 == v2) return 0
        val v1Parts = v1.split(".")
        val v2Parts = v2.split(".")

        val maxLength = maxOf(v1Parts.size, v2Parts.size)
        for (i in 0 until maxLength) {
            val v1Part = if (i < v1Parts.size) v1Parts[i].toInt() else 0
            val v2Part = if (i < v2Parts.size) v2Parts[i].toInt() else 0
            if (v1Part != v2Part) {
                return v1Part - v2Part
            }
        }
        return 0
    }

    /**
     * Creates the name and optional token first because FlatBuffers does not allow nested objects
     * to be created while a table is open between start and end.
     */
    private fun createAssignment(builder: FlatBufferBuilder, weblab: WeblabV2): Int {
        val nameOffset = builder.createString(weblab.name)

        val treatment =
            TreatmentConversionHelper.numericTreatment(weblab.treatmentAssignment)
        // The offset stays 0 when the token is null or empty; it is then never added, so the
        // stored assignment has no token field.
        val tokenOffset = if (weblab.mTreatmentResult.tokenDoNotUse?.isNotEmpty() == true) {
            builder.createByteVector(weblab.mTreatmentResult.tokenDoNotUse)
        } else 0

        AssignmentV2.startAssignmentV2(builder)
        AssignmentV2.addName(builder, nameOffset)
        AssignmentV2.addTreatment(builder, treatment)
        if (weblab.mTreatmentResult.tokenDoNotUse?.isNotEmpty() == true) {
            AssignmentV2.addToken(builder, tokenOffset)
        }
        return AssignmentV2.endAssignmentV2(builder)
    }

    /**
     * Builds one assignments table for a version, stamping it with the current OS version and the
     * provider's session, directed-customer and marketplace ids, which loading later compares
     * against.
     */
    private fun createAssignmentsForVersion(
        builder: FlatBufferBuilder,
        version: String,
        weblabs: Set<String>
    ): Int {
        // Names with no cached object or with a negative numeric treatment are dropped; if all are
        // dropped the table is still written with an empty vector.
        val assignments = weblabs.mapNotNull { name ->
            val weblab = cachedWeblabs[name]
            if (weblab != null && TreatmentConversionHelper.numericTreatment(weblab.treatmentAssignment) >= 0) {
                createAssignment(builder, weblab)
            } else null
        }

        // The vector and all strings are finished before startAssignmentsV2 for the same nesting
        // rule as in createAssignment.
        val treatmentAssignmentsOffset =
            AssignmentsV2.createTreatmentAssignmentsVector(builder, assignments.toIntArray())
        val osVersionOffset = builder.createString(clientAttributes.osVersion)
        val sessionIdOffset = builder.createString(configProvider.currentSessionId)
        val directedCustomerIdOffset = configProvider.currentDirectedId?.let { builder.createString(it) } ?: 0
        val marketplaceIdOffset = builder.createString(configProvider.currentMarketplaceId)
        val appVersionOffset = builder.createString(version)

        AssignmentsV2.startAssignmentsV2(builder)
        AssignmentsV2.addAppVersion(builder, appVersionOffset)
        AssignmentsV2.addOsVersion(builder, osVersionOffset)
        AssignmentsV2.addSessionId(builder, sessionIdOffset)
        AssignmentsV2.addDirectedCustomerId(builder, directedCustomerIdOffset)
        AssignmentsV2.addMarketplaceId(builder, marketplaceIdOffset)
        AssignmentsV2.addTreatmentAssignments(builder, treatmentAssignmentsOffset)
        return AssignmentsV2.endAssignmentsV2(builder)
    }



    /**
     * Walks versions in the given order and puts each weblab under the first version that lists
     * it; e.g. 2.0 {A, B} then 1.10 {B, C} writes A and B under 2.0 and only C under 1.10.
     */
    private fun createAssignmentsForVersions(
        builder: FlatBufferBuilder,
        versions: List<String>,
        weblabsByVersion: Map<String, Set<String>>
    ): List<Int> {
        val addedWeblabs = mutableSetOf<String>()
        return versions.mapNotNull { version ->
            weblabsByVersion[version]?.let { weblabs ->
                val newWeblabs = weblabs.filterNot { it in addedWeblabs }.toSet()
                // A version whose names were all written already yields no table at all.
                if (newWeblabs.isNotEmpty()) {
                    createAssignmentsForVersion(builder, version, newWeblabs).also {
                        addedWeblabs.addAll(newWeblabs)
                    }
                } else null
            }
        }
    }


    /**
     * Wraps the per-version table offsets in the root table; the offsets must come from the same
     * builder.
     */
    private fun createRootFlatbuffer(builder: FlatBufferBuilder, assignmentsOffsets: List<Int>): Int {
        val appIdAssignmentsOffset =
            AssignmentsByAppIdV2.createAppIdAssignmentsVector(builder, assignmentsOffsets.toIntArray())
        AssignmentsByAppIdV2.startAssignmentsByAppIdV2(builder)
        AssignmentsByAppIdV2.addAppIdAssignments(builder, appIdAssignmentsOffset)
        return AssignmentsByAppIdV2.endAssignmentsByAppIdV2(builder)
    }



    /**
     * Turns every assignment in one table into a name-to-weblab pair; if a name appears twice,
     * toMap keeps the later one.
     */
    private fun createTreatmentAssignmentMap(assignments: AssignmentsV2): Map<String, WeblabV2> {
        return (0 until assignments.treatmentAssignmentsLength()).map { i ->
            val assignment: AssignmentV2 = assignments.treatmentAssignments(i)
            val weblab = createWeblabFromAssignment(assignment)
            weblab.name to weblab
        }.toMap()
    }

    /**
     * Rebuilds a weblab from its stored numeric treatment, converting it back to the string form,
     * and attaches the stored token through a no-trigger result that wraps a fixed base result.
     */
    private fun createWeblabFromAssignment(assignment: AssignmentV2): WeblabV2 {
        val name = assignment.name()
        val numericTreatment = assignment.treatment()
        val stringTreatment = TreatmentConversionHelper.stringTreatment(numericTreatment)
        val token = getTokenFromAssignmentV2(assignment)
        val result = AmazonWeblabResult(
            false,
            "",
            0
        )

        val triggerableResult = AmazonWeblabTreatmentNoTriggerResult(
            result,
            numericTreatment,
            token
        )

        val triggerSignal = Pair(stringTreatment, triggerableResult)
        return WeblabV2(name, triggerSignal, stringTreatment, weblabClient)
    }

    /**
     * Builds a fresh map from every usable table in the root; a name found in several tables ends
     * up with the last table's object.
     */
    private fun flatbufferToWeblabCache(flatbufferData: AssignmentsByAppIdV2): MutableMap<String, WeblabV2> {
        val weblabCache: MutableMap<String, WeblabV2> = ConcurrentHashMap()

        for (i in 0 until flatbufferData.appIdAssignmentsLength()) {
            val appIdAssignments =
                flatbufferData.appIdAssignments(i) ?: continue
            val appVersion = appIdAssignments.appVersion()
            // Tables with no app version, or written for a different session, directed customer or
            // marketplace, are ignored entirely.
            if (appVersion.isNullOrEmpty() || !matchesConfigProviderIds(appIdAssignments)) continue

            val treatmentAssignmentsMap = createTreatmentAssignmentMap(appIdAssignments)
            treatmentAssignmentsMap.forEach { (name, weblab) ->

                if (weblab.mTreatmentResult.tokenDoNotUse != null && weblab.mTreatmentResult.tokenDoNotUse!!.size > GET_TREATMENT_NO_TRIGGER_TOKEN_SIZE) {
                    // Weblabs whose stored token is longer than 512 bytes are neither cached nor
                    // recorded under a version.
                    return@forEach
                }
                weblabCache[name] = weblab

                // Recording the name here lets the next flush write loaded weblabs back out even
                // if they are never requested.
                val weblabsForVersion = weblabsByVersion.getOrPut(appIdAssignments.appVersion()) { mutableSetOf() }
                weblabsForVersion.add(name)
            }

        }
        return weblabCache
    }

    /**
     * Sorts versions ascending with compareVersions, keeps the last two and reverses them, e.g.
     * {"1.9", "2.0", "1.10"} becomes ["2.0", "1.10"], highest first.
     */
    private fun getHighestVersions(weblabsByVersion: Map<String, Set<String>>): List<String> =
        weblabsByVersion.keys.sortedWith(::compareVersions).takeLast(2).reversed()

    /**
     * Reads the app version of each stored table, in file order, from the bytes last loaded or
     * written.
     */
    private fun getPreviousVersions(): List<String> {
        val rootFlatbuffer = AssignmentsByAppIdV2.getRootAsAssignmentsByAppIdV2(flatbufferBytes)
        return (0 until rootFlatbuffer.appIdAssignmentsLength())
            .map { i -> rootFlatbuffer.appIdAssignments(i) }
            .map { assignment -> assignment.appVersion() }.toList()    }

    /**
     * Copies the token bytes into a new array so the returned value does not depend on the
     * buffer's position; null when the assignment has no token.
     */
    private fun getTokenFromAssignmentV2(assignmentV2: AssignmentV2): ByteArray? {
        val tokenBufferView = assignmentV2.tokenAsByteBuffer()
        return tokenBufferView?.let {
            ByteArray(it.remaining()).apply {
                tokenBufferView.get(this)
            }
        }
    }

    /**
     * All three ids must be equal; two nulls count as equal under Kotlin's ==.
     */
    private fun matchesConfigProviderIds(assignments: AssignmentsV2): Boolean {
        val configSessionId = configProvider.currentSessionId
        val configDirectedCustomerId = configProvider.currentDirectedId
        val configMarketplaceId = configProvider.currentMarketplaceId

        return assignments.sessionId() == configSessionId &&
                assignments.directedCustomerId() == configDirectedCustomerId &&
                assignments.marketplaceId() == configMarketplaceId
    }


    @Throws(IOException::class)
    private fun readFlatbufferFile(flatbufferFile: File): ByteBuffer {
        return FileInputStream(flatbufferFile).use { stream ->
            stream.channel.use { channel ->
                val buffer = ByteBuffer.allocate(channel.size().toInt())
                // Reads the whole file into a heap buffer sized from the channel, with the size
                // converted to Int.
                channel.read(buffer)
                // Moves the position back to 0 so the root accessor reads from the start of the
                // data.
                buffer.rewind()
                buffer
            }
        }
    }

    /**
     * Writes the flatbuffer to a file in the working directory.
     *
     * @param builder The flatbuffer builder.
     * @return True if the write was successful, false otherwise.
     */
    private fun writeFlatbufferToFile(builder: FlatBufferBuilder): Boolean {
        // Copies the builder's finished bytes into an array, creates the directory when missing,
        // overwrites the cache file, and then keeps those bytes as flatbufferBytes.
        return try {
            builder.finished()
            val buffer = builder.dataBuffer()

            val bytes = ByteArray(buffer.remaining()).apply {
                buffer.get(this)
            }

            val directory = File(workingDirectory)

            if (!directory.exists()) {
                // A failed mkdirs returns false without throwing, so the caller sees the same
                // result as an IOException.
                if (!directory.mkdirs()) {
                    Log.e(TAG, "Failed to create directory: ${directory.absolutePath}")
                    return false
                }
            }

            val file = File(directory, flatbufferFileName)
            FileOutputStream(file).use { it.write(bytes) }
            flatbufferBytes = ByteBuffer.wrap(bytes)
            true
        } catch (e: IOException) {
            Log.e(TAG, "Error writing to file", e)
            System.err.println(e)
            false
        }
    }

    /**
     * Adds a weblab to the cache.
     *
     * @param weblab The weblab to add to the cache
     */
    fun addWeblabToCache(weblab: WeblabV2) {
        cachedWeblabs[weblab.name] = weblab
    }

    /**
     * Flushes the weblabs in the cache to disk.
     *
     * @return True if the flush was successful, false otherwise.
     */
    fun flushCacheToDisk(): Boolean {
        // An empty cache counts as success and leaves any existing file untouched.
        if (cachedWeblabs.isEmpty()) {
            Log.w(TAG, "No weblabs in cache to flush to disk")
            return true
        }
        return try {
            // The steps run in a fixed order on one builder: group names by version, pick the two
            // highest versions, build their tables, build the root, finish, then write; any
            // exception along the way returns false.
            val builder = FlatBufferBuilder(INITIAL_CAPACITY)
            val weblabsByVersion = collectWeblabsByVersion()
            val highestVersions = getHighestVersions(weblabsByVersion)
            val assignmentsOffsets = createAssignmentsForVersions(builder, highestVersions, weblabsByVersion)
            val rootOffset = createRootFlatbuffer(builder, assignmentsOffsets)
            builder.finish(rootOffset)
            writeFlatbufferToFile(builder)
        } catch (e: IOException) {
            Log.e(TAG, "Error writing flatbuffer to file", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error creating flatbuffer", e)
            false
        }
    }


    /**
     * Records the requested name under the current application version before the lookup, even
     * when the result is null; such names are later skipped by createAssignmentsForVersion.
     */
    fun getCachedWeblab(weblabName: String): WeblabV2? {
        weblabsByVersion.getOrPut(clientAttributes.applicationVersion) { mutableSetOf() }.add(
            weblabName
        )
        return cachedWeblabs[weblabName]
    }

    /**
     * Returns every name recorded under any version, including names that were requested but never
     * cached.
     */
    fun getCachedWeblabs(): Set<String> {
        return weblabsByVersion.values.flatten().toSet()
    }

    /**
     * Holds the file bytes from the last successful load or write; it is null until one of these
     * happens.
     */
    private var flatbufferBytes: ByteBuffer? = null


    /**
     * Returns false and keeps the current cache when the file is missing, unreadable or fails to
     * parse.
     */
    fun loadTreatmentsFromFlatbuffer(): Boolean {
        val filePath = File(workingDirectory, flatbufferFileName)
        if (filePath.exists() && filePath.canRead()) {
            try {
                flatbufferBytes = readFlatbufferFile(filePath)
                val rootFlatbuffer = AssignmentsByAppIdV2.getRootAsAssignmentsByAppIdV2(flatbufferBytes)
                // Assigned only after parsing succeeds, so a parse failure leaves the previous map
                // in place.
                cachedWeblabs = flatbufferToWeblabCache(rootFlatbuffer)
                return true
            } catch (e: IOException) {
                Log.e(TAG, "Error reading flatbuffer file", e)
                return false
            } catch (e: Exception) {
                Log.e(TAG, "Error processing flatbuffer data", e)
                return false
            }
        } else {
            Log.e(TAG, "Flatbuffer file does not exist or cannot be read: ${filePath.absolutePath}")
            return false
        }
    }

    companion object {
        private const val DEFAULT_FLATBUFFER_FILE_NAME = "weblab_treatment_cache.fb"
        private const val INITIAL_CAPACITY = 1000000
        private const val TAG = "FlatbufferCache"
        /**
         * Maximum token size in bytes kept on load; longer tokens cause the weblab to be skipped.
         */
        private const val GET_TREATMENT_NO_TRIGGER_TOKEN_SIZE = 512
    }
}
