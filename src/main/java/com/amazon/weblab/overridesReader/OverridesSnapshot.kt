/*
 * Loads override shards from a working directory once, in the constructor, and answers per-weblab
 * treatment lookups from them. Each active shard file whose name carries the scope token for the
 * visitor ID type holds a visitor ID line followed by a flatbuffer. The constructor keeps only the
 * overrides whose visitor hash equals that ID's XxHash64, and stores their alias hashes and
 * treatments in parallel arrays. retrieveOverride hashes the alias with the same seed and
 * binary-searches those arrays. All state is written only during construction.
 */
package com.amazon.weblab.overridesReader

import android.util.Log
import com.amazon.weblab.overridesReader.flatbuffer.WeblabAssignmentOverride
import com.amazon.weblab.overridesReader.flatbuffer.WeblabAssignmentOverrides
import com.amazon.weblab.util.AmazonWeblabVisitorIdType
import com.amazon.weblab.util.XxHash64
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Snapshot of the overrides shard files in a working directory.
 *
 * Loads the shards at construction time, keeps the overrides matching the shard's visitor ID,
 * and looks them up by binary search on the weblab alias hash.
 */
class OverridesSnapshot(private val workingDirectory: String, private val visitorIdType: AmazonWeblabVisitorIdType) {

    companion object {
        /**
         * Returned by retrieveOverride whenever no treatment applies, including for inactive
         * snapshots and visitor ID mismatches.
         */
        const val NO_OVERRIDE: Int = -1
        private const val TAG: String = "OverridesReader"
        /**
         * File names are split on this delimiter; for example active_shard+SessionId+x gives state
         * active_shard at index 0 and scope SessionId at index 1.
         */
        private const val FILE_NAME_DELIMITER: String = "+"
        private const val STATE_INDEX: Int = 0
        private const val SCOPE_INDEX: Int = 1
        private const val STATE_ACTIVE: String = "active_shard"
        private const val SCOPE_SESSION_ID: String = "SessionId"
        private const val SCOPE_DIRECTED_ID: String = "CustomerId"

        /** Maximum shard size: 10KB. Larger shards are rejected without reading. */
        private const val MAX_SHARD_SIZE: Long = 10_240L
        private const val NEW_LINE_BYTE: Byte = '\n'.code.toByte()

        /**
         * The when is exhaustive over the enum, so adding a visitor ID type fails to compile until
         * it is given a token here.
         */
        private fun scopeToken(visitorIdType: AmazonWeblabVisitorIdType): String {

            return when(visitorIdType) {
                AmazonWeblabVisitorIdType.SESSION_ID -> SCOPE_SESSION_ID
                AmazonWeblabVisitorIdType.CUSTOMER_DIRECTED_ID -> SCOPE_DIRECTED_ID
            }
        }

        private val EMPTY_ULONGS: ULongArray = ulongArrayOf()
        private val EMPTY_INTS: IntArray = intArrayOf()
    }

    // Parallel arrays, sorted by aliasHash (unsigned 64-bit), for binary search.
    private var aliasHashes: ULongArray = EMPTY_ULONGS
    private var treatments: IntArray = EMPTY_INTS
    var visitorId: String = ""
        private set
    var active: Boolean = false
        private set
    private var hasOverrides: Boolean = false
    /**
     * Seed read from the shard; the same seed hashes both the visitor ID here and the alias in
     * retrieveOverride, so the two hashes are comparable with the stored ones.
     */
    private var overrideSeed: ULong = 0u

    init {
        val dir = File(workingDirectory)
        val files = dir.listFiles()
        // A missing or empty directory only logs; the snapshot then stays inactive with no
        // overrides, so every lookup returns NO_OVERRIDE.
        if (!dir.exists() || files == null || files.size <= 0) {
            Log.e(TAG, "Working directory does not exist or is empty: ${dir.absolutePath}")
        }
        else {
            val scopeToken = scopeToken(visitorIdType)
            // The try wraps the whole loop, so an exception from one file skips every file after
            // it while keeping whatever an earlier file loaded.
            try {
                for (file in files) {
                    val fileProps = file.name.split(FILE_NAME_DELIMITER)
                    if (fileProps.size < 2) {
                        continue
                    }
                    // Only active shards of this scope are loaded, and any one of them makes the
                    // snapshot active, whatever else the directory lists and in whatever order.
                    if (fileProps[SCOPE_INDEX] == scopeToken && fileProps[STATE_INDEX] == STATE_ACTIVE) {
                        active = true
                        val fileSize = file.length()
                        if (fileSize > MAX_SHARD_SIZE) {
                            Log.e(TAG, "Shard file too large ($fileSize bytes): ${file.absolutePath}")
                            continue
                        }
                        // Each matching shard overwrites visitorId, the table and the seed, so
                        // with several matches the last one processed wins.
                        val data = file.readBytes()
                        val newLineIdx = data.indexOfFirst { it == NEW_LINE_BYTE }
                        if (newLineIdx < 0) {
                            Log.e(TAG, "Shard file missing visitor id line: ${file.absolutePath}")
                            continue
                        }
                        visitorId = String(data, 0, newLineIdx, Charsets.UTF_8).trim()
                        // The slice makes the flatbuffer start at position 0 right after the
                        // newline; flatbuffers are read little-endian.
                        val buffer = ByteBuffer.wrap(data, newLineIdx+1, data.size - newLineIdx-1).slice().order(ByteOrder.LITTLE_ENDIAN)
                        val assignmentOverrides = WeblabAssignmentOverrides.getRootAsWeblabAssignmentOverrides(buffer)
                        val customerIdHash = XxHash64.hashAscii(visitorId, assignmentOverrides.hashSeed().toULong())
                        buildOverrideTable(assignmentOverrides, customerIdHash)
                        hasOverrides = aliasHashes.isNotEmpty()
                        overrideSeed = assignmentOverrides.hashSeed().toULong()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load override files:", e)
            }
        }
    }

    /**
     * Keeps only the overrides whose visitor hash equals visitorIdHash, in buffer order. It does
     * not sort, so the binary search relies on the shard storing overrides in ascending unsigned
     * alias-hash order.
     */
    private fun buildOverrideTable(snapshot: WeblabAssignmentOverrides, visitorIdHash: ULong) {
        val count = snapshot.overridesLength()
        val allAliasHashes = ULongArray(count)
        val allTreatments = IntArray(count)
        // One accessor object is reused for every index instead of allocating one per entry.
        val override = WeblabAssignmentOverride()
        var outputCount = 0

        for (i in 0 until count) {
            snapshot.overrides(override, i)
            if (override.visitorHash().toULong() == visitorIdHash) {
                allAliasHashes[outputCount] = override.weblabAliasHash().toULong()
                allTreatments[outputCount] = override.treatment()
                outputCount++
            }
        }

        if (outputCount == 0) {
            // An earlier shard's table must not outlive its visitor ID and seed.
            aliasHashes = EMPTY_ULONGS
            treatments = EMPTY_INTS
            return
        }

        // Trims the arrays to the matched count; for example 5 overrides with 2 matches yield
        // arrays of length 2.
        aliasHashes = allAliasHashes.copyOf(outputCount)
        treatments = allTreatments.copyOf(outputCount)
    }

    /**
     * Looks up an override for the given weblab alias using binary search on the pre-sorted table.
     *
     * @param weblabAlias The weblab alias, hashed with XXHash64 for the lookup.
     * @param visitorId The visitor ID, which must match the shard's visitor ID.
     * @return The overridden treatment value, or [NO_OVERRIDE] if no override exists.
     */
    fun retrieveOverride(weblabAlias: String, visitorId: String): Int {
        if (!hasOverrides || !active) return NO_OVERRIDE
        if (visitorId != this.visitorId) return NO_OVERRIDE
        // Hashed with the shard seed so the result is comparable with the stored alias hashes.
        val weblabAliasHash = XxHash64.hashAscii(weblabAlias, this.overrideSeed)

        var low = 0
        var high = aliasHashes.size - 1
        while (low <= high) {
            // The unsigned shift halves the sum correctly even if it exceeds Int.MAX_VALUE.
            val mid = (low + high) ushr 1
            // ULong comparison is unsigned, matching the table order; a hash with the top bit set
            // sorts above small hashes.
            when {
                (aliasHashes[mid] < weblabAliasHash) -> low = mid + 1
                (aliasHashes[mid] > weblabAliasHash) -> high = mid - 1
                else -> return treatments[mid]
            }
        }
        return NO_OVERRIDE
    }
}
