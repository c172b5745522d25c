/*
 * Gives Java code a static entry point, NativeCommonsManagerKt.recordMetric, that records metrics
 * through the same instance check, buffer and lock that MetricsBridgeModule uses.
 */
@file:JvmName("NativeCommonsManagerKt")

package com.amazon.atozm.nativecommons

import com.amazon.atozm.logging.StaticLogger

import kotlin.concurrent.withLock

import uniffi.amzn_atoz_mobile_native_commons.MetricRecord

// Records a metric through the native commons manager. If the manager is not yet
// initialized, the metric is buffered for later flush once the manager is ready.
//
// The instance is re-checked while holding bufferLock, and the record is emitted
// directly if init completed in the meantime, so a record can't be left in the
// buffer after flushBuffer has already run.
//
// On overflow, logs a [WARN] with the dropped eventType names.
fun recordMetric(
    eventType: String,
    attributes: HashMap<String, String>,
    metrics: HashMap<String, Double>,
) {
    // This path needs no lock because instance only ever changes from null to a manager, never
    // back.
    val manager = NativeCommonsManager.instance
    if (manager != null) {
        manager.record(eventType, attributes, metrics)

        return
    }

    // The timestamp is taken now, before buffering, so a record flushed later keeps the time of
    // the original call.
    val record = MetricRecord(
        eventType = eventType,
        eventTimestamp = System.currentTimeMillis(),
        attributes = attributes,
        metrics = metrics,
    )
    NativeCommonsManager.bufferLock.withLock {
        // Re-read instance INSIDE the lock to close the TOCTOU with flushBuffer.
        val current = NativeCommonsManager.instance
        if (current != null) {
            current.recordBatch(listOf(record))
            StaticLogger.log(
                "[INFO]",
                "NativeCommons",
                "Direct-emitted '$eventType' (init completed during buffer attempt)",
                null,
                null,
            )
            // withLock is inline, so this return exits recordMetric, and the "Buffered" log below
            // runs only when the record was actually appended.
            return
        }
        val buffer = NativeCommonsManager.bufferedRecords
        buffer.add(record)
        val droppedTypes = mutableListOf<String>()
        // Same 15,000 cap as MetricsBridgeModule.bufferRecord; with both at this value, each
        // append evicts at most one oldest record.
        while (buffer.size > 15000) {
            droppedTypes.add(buffer.removeAt(0).eventType)
        }
        if (droppedTypes.isNotEmpty()) {
            StaticLogger.log(
                "[WARN]",
                "NativeCommons",
                "Buffer full (15000), dropped ${droppedTypes.size} oldest record(s): ${droppedTypes.joinToString(",")}",
                null,
                null,
            )
        }
    }
    StaticLogger.log(
        "[INFO]",
        "NativeCommons",
        "Buffered '$eventType' - manager not yet initialized",
        null,
        null,
    )
}
