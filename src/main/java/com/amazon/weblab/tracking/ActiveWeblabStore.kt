/*
 * Tracks which weblab aliases have been active for each app version, persists them to a flatbuffer
 * registry file and publishes a frozen set for membership checks. record adds aliases under the
 * current app version in memory; load merges the registry file into the same map once; flush
 * writes the two highest versions back to disk; conclude publishes everything in memory as the set
 * that contains answers from. Concurrent maps and sets let record run without locking, while load
 * and flush are synchronized with each other.
 */
package com.amazon.weblab.tracking

import android.util.Log
import com.amazon.weblab.ApplicationAttributes
import com.amazon.weblab.tracking.flatbuffer.ActiveWeblabs
import com.amazon.weblab.tracking.flatbuffer.ActiveWeblabsByAppVersion
import com.google.flatbuffers.FlatBufferBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicReference

class ActiveWeblabStore(private val workingDirectory: String, private val clientAttributes: ApplicationAttributes) {

    companion object {
        private const val TAG = "MobileWeblabTracking"
        const val ACTIVE_WEBLABS_REGISTRY_FILE_NAME = "active_weblabs.fb"
    }

    /**
     * Maps version to alias set; the sets come from newSetFromMap over ConcurrentHashMap so adds
     * may run from several threads at once.
     */
    private val weblabsByVersion: ConcurrentMap<String, MutableSet<String>> = ConcurrentHashMap()
    /**
     * Replaced as a whole by conclude; contains reads whichever set was last published, starting
     * empty.
     */
    private val flushedActiveWeblabs = AtomicReference(emptySet<String>())
    /**
     * Set only after a successful load, so a failed load is retried on the next call.
     */
    @Volatile private var loadedFromFile = false

    init {
        require(workingDirectory.isNotEmpty()) { "working directory cannot be null or empty" }
        require(clientAttributes.appVersion.isNotEmpty()) { "appVersion cannot be null or empty" }
    }

    /**
     * Compares dot-separated numeric versions part by part, padding the shorter one with zeros:
     * 1.10 against 1.9 returns 1 (10 minus 9), and 1.0 against 1 returns 0. A non-numeric part
     * throws NumberFormatException.
     */
    private fun compareVersions(v1: String, v2: String): Int {
        if (v1 == v2) return 0
        val parts1 = v1.split(".")
        val parts2 = v2.split(".")
        val maxSize = maxOf(parts1.size, parts2.size)

        for (i in 0 until maxSize) {
            val num1 = if (i < parts1.size) parts1[i].toInt() else 0
            val num2 = if (i < parts2.size) parts2[i].toInt() else 0
            if (num1 != num2) return num1 - num2
        }
        return 0
    }

    /**
     * Returns at most the two highest versions, highest first; with keys 1.2, 2.0 and 1.10 it
     * returns 2.0 then 1.10.
     */
    private fun getHighestVersions(): List<String> {
        return weblabsByVersion.keys
            .sortedWith(this::compareVersions)
            .takeLast(2)
            .reversed()
    }

    private fun memoryMapFile(file: File): ByteBuffer {
        // A mapping stays valid after its file and channel are closed, so the returned buffer
        // remains readable.
        return RandomAccessFile(file, "r").use { raf ->
            raf.channel.use { channel ->
                channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
            }
        }
    }

    /**
     * Returns false for every name until conclude has run at least once.
     */
    internal fun contains(weblabName: String): Boolean {
        return flushedActiveWeblabs.get().contains(weblabName)
    }
    internal fun record(weblabAlias: String) {
        val version = clientAttributes.appVersion
        // Keyed by the running app version; a repeated alias is absorbed by the set.
        weblabsByVersion.getOrPut(version) { Collections.newSetFromMap(ConcurrentHashMap()) }
            .add(weblabAlias)
    }
    internal fun getActiveWeblabs(): Set<String> {
        // Loads first so aliases from the registry file are merged with those recorded in memory.
        load()
        return weblabsByVersion.values.flatten().toSet()
    }

    @Synchronized
    internal fun load() : Boolean {
        // Once a load has succeeded, later calls return at once without touching the file.
        if (loadedFromFile) return true

        val registryFile = File(workingDirectory, "$ACTIVE_WEBLABS_REGISTRY_FILE_NAME")
        if (!registryFile.exists() || !registryFile.canRead()) {
            Log.e(TAG, "Active weblabs flatbuffer file does not exist or cannot be read: ${registryFile.absolutePath}")
            return false
        }

        try {
            val buffer = memoryMapFile(registryFile)
            val weblabsByAppVersion = ActiveWeblabsByAppVersion.getRootAsActiveWeblabsByAppVersion(buffer)
            for (i in 0 until weblabsByAppVersion.appVersionWeblabsLength()) {
                // Null entries and null versions are skipped; aliases from the file are added to
                // any set record already created, never replacing it.
                val versionWeblabs = weblabsByAppVersion.appVersionWeblabs(i) ?: continue
                val appVersion = versionWeblabs.appVersion() ?: continue
                val weblabsSet = weblabsByVersion.getOrPut(appVersion) { Collections.newSetFromMap(ConcurrentHashMap()) }
                for (j in 0 until versionWeblabs.weblabsLength()) {
                    versionWeblabs.weblabs(j)?.let { weblabsSet.add(it) }
                }
            }
            loadedFromFile = true
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Error reading flatbuffer file", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error processing flatbuffer data", e)
        }
        return false
    }
    @Synchronized
    internal fun flush(obfuscatedMarketplaceId: String): Boolean {
        try {
            load()

            // 102400 is only the builder's initial capacity; the builder grows as needed.
            val builder = FlatBufferBuilder(102400)
            val sortedVersions = getHighestVersions()

            // Shared across versions: add returns false for an alias already written, so an alias
            // present under both versions is written only under the higher one, which is processed
            // first.
            val flushedWeblabs = mutableSetOf<String>()
            val appVersionWeblabsOffsets = sortedVersions.map { version ->
                val newWeblabs = (weblabsByVersion[version] ?: emptySet<String>())
                    .filter { flushedWeblabs.add(it) }
                val weblabOffsets = newWeblabs.map { builder.createString(it) }.toIntArray()
                val weblabsVector = ActiveWeblabs.createWeblabsVector(builder, weblabOffsets)
                ActiveWeblabs.createActiveWeblabs(
                    builder,
                    builder.createString(version),
                    weblabsVector
                )
            }.toIntArray()

            // Strings and child tables are all created before the root table, as a flatbuffer
            // builder cannot start one object while building another.
            val appVersionWeblabs = ActiveWeblabsByAppVersion.createAppVersionWeblabsVector(builder, appVersionWeblabsOffsets)

            val root = ActiveWeblabsByAppVersion.createActiveWeblabsByAppVersion(
                builder,
                appVersionWeblabs,
                builder.createString(obfuscatedMarketplaceId)
            )

            ActiveWeblabsByAppVersion.finishActiveWeblabsByAppVersionBuffer(builder, root)

            // The buffer goes to a temp file first and is then renamed onto the target, so the
            // registry is replaced only after the write completes; if the rename fails, the temp
            // file is deleted.
            val tempFile = File(workingDirectory, "active_weblabs.fb.tmp")
            val targetFile = File(workingDirectory, ACTIVE_WEBLABS_REGISTRY_FILE_NAME)

            FileOutputStream(tempFile).use { fos ->
                fos.channel.write(builder.dataBuffer())
            }

            if (!tempFile.renameTo(targetFile)) {
                Log.e(TAG, "Failed to rename temp file to target")
                tempFile.delete()
                return false
            }
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Error writing active weblabs flatbuffer file", e)
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Error building active weblabs flatbuffer data", e)
            return false
        }
    }
    /**
     * Publishes every version held in memory, not only the two flushed, as the set that contains
     * checks.
     */
    internal fun conclude() {
        val active = weblabsByVersion.values.flatten().toSet()
        flushedActiveWeblabs.set(active)
    }

}
