/*
 * Records weblab triggers off the caller's thread. offer appends treatment results to an unbounded
 * lock-free queue, and a daemon consumer thread, started when the object is built, drains that
 * queue. For each item the consumer picks a token: it either builds a v2 token from the result's
 * fields or takes the token the result already carries. It then passes the token and the treatment
 * to WeblabAndroidClient.recordTrigger and sends request, latency and failure metrics. The queue
 * is the only state that callers and the consumer share.
 */
package com.amazon.weblab

import android.amazon_weblab_external_plugin.WeblabAndroidClient
import android.os.SystemClock

import com.amazon.weblab.assignment.TreatmentAssigner
import com.amazon.weblab.metrics.MetricsWriter
import com.amazon.weblab.util.AmazonWeblabTreatmentNoTriggerResult

import java.util.concurrent.ConcurrentLinkedQueue

class RecordTriggerProcessor(
    private val logger: Logger,
    private val metrics: MetricsWriter,
) {
    companion object {
        private const val TAG = "RecordTriggerProcessor"
        private const val THREAD_NAME = "RecordTriggerProcessor-Consumer"

        // Polling interval while the queue is empty
        private const val PROCESSOR_SLEEP_INTERVAL_MS = 1000L // 1 second
    }

    /**
     * offer fills this queue from any thread, and only the consumer thread drains it. It has no
     * bound, so items build up if recordTrigger runs slower than items arrive.
     */
    private val recordTriggerQueue = ConcurrentLinkedQueue<AmazonWeblabTreatmentNoTriggerResult>()

    @Volatile
    private var isRunning: Boolean = true

    init {
        val consumerThread = Thread(
            { process() },
            THREAD_NAME
        )
        // As a daemon, the consumer does not keep the process alive at exit. It starts inside
        // init, so items offered right after construction are picked up.
        consumerThread.isDaemon = true
        consumerThread.start()
    }

    private fun computeV2Token(
        treatment: AmazonWeblabTreatmentNoTriggerResult
    ): ByteArray? {
        // Only identifiers 0 and 1 are encoded, narrowed to a Byte. Any other value gives null,
        // which process logs as an invalid token and does not record.
        val assignmentIdentifier: Byte = when (treatment.assignmentIdentifier) {
            0 -> 0
            1 -> 1
            else -> return null
        }
        if (treatment.result.hasError) {
            return null
        }
        return TreatmentAssigner.computeTreatmentAssignmentToken(
            treatment.weblabAlias,
            treatment.treatment,
            treatment.activationId,
            treatment.obfuscatedMarketplaceId,
            treatment.sessionId,
            treatment.directedId,
            assignmentIdentifier
        )
    }

    private fun process() {
        while (isRunning || recordTriggerQueue.isNotEmpty()) {
            val treatment = recordTriggerQueue.poll()
            if (treatment == null) {
                // Queue is empty
                while (recordTriggerQueue.isEmpty()) {
                    // An item offered during a sleep waits up to 1000 ms before it is polled.
                    Thread.sleep(PROCESSOR_SLEEP_INTERVAL_MS)
                }
                continue
            }
            try {
                metrics.sendCountMetric("RecordTriggerProcessorRequest", 1)
                // Results with v2 contents get a freshly computed token. Other results use the
                // token they carry, which may be null.
                val token = if (treatment.hasV2TokenContents) {
                    computeV2Token(treatment)
                } else {
                    treatment.tokenDoNotUse
                }
                if (token == null) {
                    logger.error(
                        TAG,
                        "recordTrigger called with null or invalid token."
                    )
                } else {
                    val startNanos = SystemClock.elapsedRealtimeNanos()
                    val rc = WeblabAndroidClient.recordTrigger(treatment.treatment, token)
                    // Integer division turns nanoseconds into microseconds, so 2,345,678 ns
                    // elapsed is sent as 2345 us.
                    val latencyUs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000L
                    metrics.sendTimeMetric("RecordTriggerProcessorTime", latencyUs)
                    if (rc != 0) {
                        logger.error(
                            TAG,
                            "recordTrigger call failed. treatment=${treatment}"
                        )
                        // A nonzero return code is sent as the error metric's value, so failures
                        // can be told apart by code.
                        metrics.sendErrorMetric("RecordTriggerFailure", 1, rc.toLong())
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable keeps the loop running when token building, the native call
                // or a metric send throws. The item is dropped, not retried.
                logger.error(TAG, "Failed to record trigger. $e")
                metrics.sendErrorMetric("RecordTriggerFailure", 1)
            }
        }
    }

    fun offer(amazonWeblabTreatmentNoTriggerResult: AmazonWeblabTreatmentNoTriggerResult) {
        // Never blocks and never rejects, because the queue has no bound.
        recordTriggerQueue.offer(amazonWeblabTreatmentNoTriggerResult)
    }
}
