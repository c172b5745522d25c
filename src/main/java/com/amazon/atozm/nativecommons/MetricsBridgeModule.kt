/*
 * React Native module that lets JavaScript submit metric events as JSON and query or control the
 * native metrics service. Payloads are turned into MetricRecord by parseMetricRecordFromJson. If
 * NativeCommonsManager.instance exists, the records go straight to recordBatch. Otherwise they are
 * appended under bufferLock to the shared pre-init list, which initialize later drains through
 * flushBuffer. The flush, depth, cache-state and logout calls resolve neutral values when the
 * manager is missing instead of rejecting. Every method settles its promise exactly once on each
 * path.
 */
package com.amazon.atozm.nativecommons

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

import kotlin.concurrent.withLock

import org.json.JSONArray
import org.json.JSONObject

import uniffi.amzn_atoz_mobile_native_commons.MetricRecord

class MetricsBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "MetricsBridgeModule"

    companion object {
        private const val TAG = "MetricsBridgeModule"
    }

    @ReactMethod
    fun isManagerInitialized(promise: Promise) {
        // Resolves true only after initialize has assigned instance; a failed initialization
        // leaves this false.
        promise.resolve(NativeCommonsManager.instance != null)
    }

    @ReactMethod
    fun emitMetric(payload: String, promise: Promise) {
        // Malformed JSON and a missing or empty event_type both come back as null, so both are
        // rejected with the same PARSE_ERROR code.
        val record = parseMetricRecord(payload)
        if (record == null) {
            promise.reject("PARSE_ERROR", "Failed to parse metric payload")
            return
        }

        // This unlocked read is only a fast path; bufferRecord repeats the check under bufferLock
        // before appending.
        val manager = NativeCommonsManager.instance
        if (manager != null) {
            manager.recordBatch(listOf(record))
        } else {
            bufferRecord(record)
        }
        // Resolves true whether the record was sent or buffered, so the caller cannot tell the two
        // apart.
        promise.resolve(true)
    }

    @ReactMethod
    fun emitMetricBatch(payloads: String, promise: Promise) {
        val records = mutableListOf<MetricRecord>()
        // Assigned only inside the try; the catch always returns, so the compiler accepts its use
        // after the block.
        val totalInBatch: Int

        try {
            val jsonArray = JSONArray(payloads)
            // Counted before filtering, so the dropped figure below includes elements skipped for
            // lacking event_type.
            totalInBatch = jsonArray.length()
            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws for an element that is not an object, and a present but
                // unreadable event_timestamp throws too; either rejects the whole batch instead of
                // skipping that element.
                val jsonObj = jsonArray.getJSONObject(i)
                val record = parseMetricRecordFromJson(jsonObj)
                if (record != null) {
                    records.add(record)
                }
            }
        } catch (e: Exception) {
            promise.reject("PARSE_ERROR", "Failed to parse metric batch payload")
            return
        }
        val manager = NativeCommonsManager.instance
        if (manager != null) {
            manager.recordBatch(records)
        } else {
            // Manager not yet initialized — buffer using the same lock used by flushBuffer
            // to prevent a TOCTOU race between the null-check and the buffer append.
            for (record in records) {
                bufferRecord(record)
            }
        }
        // Example: five objects, two with empty or missing event_type, give accepted 3 and dropped
        // 2; records later evicted by the buffer cap are not counted here.
        val result = WritableNativeMap().apply {
            putInt("accepted", records.size)
            putInt("dropped", totalInBatch - records.size)
        }
        promise.resolve(result)
    }

    private fun bufferRecord(record: MetricRecord) {
        // We MUST hold bufferLock across both the null-check of NativeCommonsManager.instance
        // and either the direct emit OR the buffer-append, or else instance can become
        // non-null (and flushBuffer run) between those two reads and silently
        // orphan the record in the buffer.
        val capacity = 15_000
        NativeCommonsManager.bufferLock.withLock {
            val manager = NativeCommonsManager.instance
            if (manager != null) {
                // Manager became available after the caller's earlier null-check.
                manager.recordBatch(listOf(record))
                // withLock is inline, so this return leaves bufferRecord and the lock is released
                // on the way out.
                return
            }

            val buffer = NativeCommonsManager.bufferedRecords
            buffer.add(record)

            // Enforce capacity cap — drop oldest records when over limit.
            val droppedTypes = mutableListOf<String>()
            while (buffer.size > capacity) {
                // Appends go to the end, so index 0 is always the oldest record.
                droppedTypes.add(buffer.removeAt(0).eventType)
            }
            if (droppedTypes.isNotEmpty()) {
                com.amazon.atozm.logging.StaticLogger.log(
                    "[WARN]",
                    TAG,
                    "Buffer full, dropped ${droppedTypes.size} oldest record(s): ${droppedTypes.joinToString(",")}",
                    null,
                    null,
                )
            }
        }
    }

    @ReactMethod
    fun flush(promise: Promise) {
        // Resolves false without flushing when uninitialized; records waiting in the pre-init
        // buffer are not touched by this call.
        val manager = NativeCommonsManager.instance
        if (manager == null) {
            promise.resolve(false)
            return
        }
        manager.service.flush()
        promise.resolve(true)
    }

    @ReactMethod
    fun getBufferDepth(promise: Promise) {
        val manager = NativeCommonsManager.instance
        if (manager == null) {
            promise.resolve(0)
            return
        }
        // Reports the service's cache count, not bufferedRecords, so records waiting for init
        // never show up here; the count is narrowed with toInt.
        promise.resolve(manager.service.cacheRecordCount().toInt())
    }

    @ReactMethod
    fun getCacheState(promise: Promise) {
        val manager = NativeCommonsManager.instance
        val result = WritableNativeMap()
        // Zeros are returned before init so JavaScript always receives both keys.
        if (manager == null) {
            result.putInt("cacheDepth", 0)
            result.putInt("diskBytes", 0)
            promise.resolve(result)
            return
        }
        result.putInt("cacheDepth", manager.service.cacheRecordCount().toInt())
        result.putInt("diskBytes", manager.service.cacheSizeBytes().toInt())
        promise.resolve(result)
    }

    @ReactMethod
    fun onLogout(promise: Promise) {
        val manager = NativeCommonsManager.instance
        if (manager == null) {
            // No manager means nothing to wipe on the native side.
            promise.resolve(false)
            return
        }
        // Errors from onLogout are logged and swallowed, and the promise still resolves true, so
        // true means a wipe was attempted, not that it succeeded.
        try {
            manager.service.onLogout()
        } catch (e: Exception) {
            com.amazon.atozm.logging.StaticLogger.log(
                "[ERROR]",
                "NativeCommonsManager",
                "onLogout failed: ${e.message}",
                null,
                e,
            )
        }
        promise.resolve(true)
    }

    /**
     * JSON syntax errors and a failed timestamp conversion both end here as a logged warning and a
     * null result.
     */
    internal fun parseMetricRecord(jsonString: String): MetricRecord? {
        return try {
            parseMetricRecordFromJson(JSONObject(jsonString))
        } catch (e: Exception) {
            com.amazon.atozm.logging.StaticLogger.log(
                "[WARN]",
                TAG,
                "Failed to parse metric JSON: ${e.message}",
                null,
                null,
            )
            null
        }
    }

    internal fun parseMetricRecordFromJson(json: JSONObject): MetricRecord? {
        // A missing key falls back to empty, and an empty event_type rejects the record.
        val eventType = json.optString("event_type", "")
        if (eventType.isEmpty()) return null

        // A missing timestamp is stamped with the current device time in milliseconds; a present
        // value that can't be read as a long throws.
        val eventTimestamp = if (json.has("event_timestamp")) {
            json.getLong("event_timestamp")
        } else {
            System.currentTimeMillis()
        }

        // LinkedHashMap keeps the order in which the JSON keys are iterated, and optString turns
        // non-string attribute values into their string form.
        val attributes = LinkedHashMap<String, String>()
        val attributesJson = json.optJSONObject("attributes")
        if (attributesJson != null) {
            val keys = attributesJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                attributes[key] = attributesJson.optString(key, "")
            }
        }

        val metrics = LinkedHashMap<String, Double>()
        val metricsJson = json.optJSONObject("metrics")
        if (metricsJson != null) {
            val keys = metricsJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Values that can't be read as numbers become 0.0 instead of failing the record.
                metrics[key] = metricsJson.optDouble(key, 0.0)
            }
        }

        return MetricRecord(
            eventType = eventType,
            eventTimestamp = eventTimestamp,
            attributes = attributes,
            metrics = metrics,
        )
    }
}
