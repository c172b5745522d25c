/*
 * Collects weblab client metrics from many threads, samples them, and hands them to one background
 * consumer that turns each into a metrics-client event and records it. Producers merge the shared
 * base dimensions into an AmazonWeblabMetric, offer it to a concurrent queue and signal a
 * condition under a lock. The consumer thread started by startThread drains that queue in process
 * and waits on the condition when the queue is empty, while a daemon timer uploads recorded events
 * periodically. initialize or initializeWithCustomizedMetricsWriter must run before getInstance,
 * and a custom writer, when given, receives the interface calls instead of the queue.
 */
package com.amazon.weblab.metrics

import android.content.Context
import android.os.SystemClock
import com.amazon.minerva.client.common.api.AmazonMinervaClientBuilder
import com.amazon.minerva.client.common.api.AmazonMinervaV2
import com.amazon.minerva.client.common.api.MetricEvent
import com.amazon.weblab.AmazonWeblabLogLevel
import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.metrics.Model.CountMetricSchema
import com.amazon.weblab.metrics.Model.ErrorMetricSchema
import com.amazon.weblab.metrics.Model.TimeMetricSchema
import com.amazon.weblab.metrics.Model.dimensions
import com.amazon.weblab.util.AmazonWeblabDomain
import com.amazon.weblab.util.AmazonWeblabLog
import com.amazon.weblab.util.DeviceUtil
import com.amazon.weblab.util.TestModeDetector
import com.amazon.weblab.util.debugFromBuildConfig
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Private constructor: instances come only from the companion's initialize methods, so one writer
 * is shared per process until reset. When customizedMetricsWriter is non-null, the queue, consumer
 * thread and upload timer stay unused and calls are delegated or dropped.
 */
class MetricsWriter private constructor(
    private val logger: IWeblabLogger,
    private val appContext: Context,
    private val domain: AmazonWeblabDomain,
    private val deviceType: String,
    private val appVersion: String,
    private val defaultOriginator: String,
    private val defaultRegion: String = "NA",
    private val customizedMetricsWriter: IWeblabMetricsWriter? = null
) : IWeblabMetricsWriter {

    /**
     * Sampling counters and the sampling rate live here rather than on the instance, so they are
     * shared by all calls and are cleared only by reset.
     */
    companion object {
        private const val TAG = "MetricsWriter"
        private const val REGION = "us-east-1"
        /**
         * Period in milliseconds between scheduled uploads; the first upload runs immediately when
         * process starts.
         */
        private const val FIVE_MINUTE: Long = 301000L

        /**
         * Each counter is advanced once per sampling check of its metric kind, so sampling of
         * time, count and error metrics runs independently.
         */
        private var timeCounter = AtomicInteger(0)
        private var countCounter = AtomicInteger(0)
        private var errorCounter = AtomicInteger(0)
        /**
         * A metric is kept only when its counter reaches a multiple of this value. With the
         * default of 1000, only the 1000th, 2000th and later multiple calls get through; a rate of
         * 1 keeps everything.
         */
        private var metricSamplingRate = 1000

        /**
         * Volatile so the unlocked null check in the initialize methods sees a fully published
         * instance from another thread.
         */
        @Volatile
        private var instance: MetricsWriter? = null

        @JvmStatic
        fun getMetricSamplingRate(): Int {
            return metricSamplingRate
        }

        @JvmStatic
        fun setMetricSamplingRate(samplingRate: Int) {
            // Values below 1 are raised to 1, which keeps the modulo in isSampled from dividing by
            // zero; for example, 0 or -5 both become 1, meaning every metric is kept.
            metricSamplingRate = maxOf(samplingRate, 1)
        }

        @JvmStatic
        fun reset() {
            // Holds the companion lock used by the initialize methods so a reset cannot interleave
            // with a half-finished initialization. It only drops the reference; an existing
            // instance's thread and timer are not touched here.
            synchronized(this) {
                instance = null
                timeCounter.set(0)
                countCounter.set(0)
                errorCounter.set(0)
                metricSamplingRate = 1000
            }
        }

        @JvmStatic
        fun initialize(
            logger: IWeblabLogger,
            appContext: Context,
            domain: AmazonWeblabDomain,
            deviceType: String,
            appVersion: String,
            defaultOriginator: String,
            defaultRegion: String = "NA"
        ) {
            // Double-checked locking: the fast path skips the lock once an instance exists, and
            // the second check inside the lock stops two racing callers from both constructing. A
            // later call with different arguments is silently ignored.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = MetricsWriter(
                            logger = logger,
                            appContext = appContext,
                            domain = domain,
                            deviceType = deviceType,
                            appVersion = appVersion,
                            defaultOriginator = defaultOriginator,
                            defaultRegion = defaultRegion,
                            customizedMetricsWriter = null
                        )
                    }
                }
            }
        }

        @JvmStatic
        fun initializeWithCustomizedMetricsWriter(
            logger: IWeblabLogger,
            appContext: Context,
            domain: AmazonWeblabDomain,
            deviceType: String,
            appVersion: String,
            defaultOriginator: String,
            defaultRegion: String = "NA",
            customizedMetricsWriter: IWeblabMetricsWriter
        ) {
            // Same double-checked pattern as initialize; if a plain instance already exists, the
            // custom writer passed here is never used.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = MetricsWriter(
                            logger = logger,
                            appContext = appContext,
                            domain = domain,
                            deviceType = deviceType,
                            appVersion = appVersion,
                            defaultOriginator = defaultOriginator,
                            defaultRegion = defaultRegion,
                            customizedMetricsWriter = customizedMetricsWriter
                        )
                    }
                }
            }
        }

        @JvmStatic
        fun getInstance(): MetricsWriter {
            instance?.let {
                return it
            }

            // error throws IllegalStateException, so callers get an exception rather than null
            // when no initialize call has run yet.
            error("MetricsWriter must be initialized first using initialize() method")
        }

        /**
         * Measure execution time of a code block in microseconds using System.nanoTime().
         *
         * @param block The code block to execute and time
         * @return Execution time in microseconds
         */
        fun measureMicroTime(block: () -> Unit): Long {
            // System.nanoTime is monotonic, so the difference is unaffected by wall-clock changes;
            // if block throws, no time is returned.
            val startTime = System.nanoTime()

            block()

            // Integer division truncates toward zero: 1,999 ns gives 1 µs and anything under 1,000
            // ns gives 0.
            return (System.nanoTime() - startTime) / 1_000L
        }

        /**
         * Measure execution time of a code block in microseconds using
         * SystemClock.elapsedRealtimeNanos() and return its result.
         *
         * @param block The code block to execute, returns a value
         * @return Pair containing (result, execution time in microseconds)
         */
        fun <R> measureMicroTimeWithResult(block: () -> R): Pair<R, Long> {
            // Uses the Android elapsed-realtime clock, which keeps counting during deep sleep,
            // unlike the clock in measureMicroTime.
            val startTime = SystemClock.elapsedRealtimeNanos()

            val result = block()

            val endTime = SystemClock.elapsedRealtimeNanos()
            // Same truncating nanosecond-to-microsecond conversion as measureMicroTime.
            val elapsedMicroseconds = (endTime - startTime) / 1_000L

            return Pair(result, elapsedMicroseconds)
        }
    }

    /**
     * Starts true; set to false only by stop, after which every producer returns early and the
     * consumer loop ends once the queue is empty.
     */
    @Volatile
    private var isRunning = true
    /**
     * Lock-free queue, so producers on any thread can offer without taking the lock; the lock
     * below only guards the wait and signal.
     */
    private val metricsQueue = ConcurrentLinkedQueue<AmazonWeblabMetric>()
    private val lock = ReentrantLock()
    /**
     * Producers signal this while holding lock, and the consumer rechecks the queue under the same
     * lock before awaiting, so a signal sent between its poll and its await is not lost.
     */
    private val dataAvailable = lock.newCondition()
    /**
     * Guards startThread so only the first call creates the consumer thread.
     */
    private val hasStarted = AtomicBoolean(false)
    /**
     * Daemon timer, so a pending upload task never keeps the process alive.
     */
    private val timer = Timer(true)
    /**
     * Null until process builds it on the consumer thread; record, upload and flush calls are
     * no-ops before that.
     */
    private var client: AmazonMinervaV2? = null

    // Base dimensions that are common across all metrics
    private val baseMetricDimensions: Map<String, String> = mapOf(
        "AppVersion" to appVersion,
        "ClientType" to "Droid",
        "Domain" to getDomain(),
        "Region" to defaultRegion,
        "Originator" to defaultOriginator
    )

    private fun getDomain(): String {
        return when (domain) {
            AmazonWeblabDomain.PILOT -> "Pilot"
            AmazonWeblabDomain.TEST -> "Test"
            AmazonWeblabDomain.PROD -> "Prod"
        }
    }

    private fun isCustomizedMetricsWriter(): Boolean {
        return customizedMetricsWriter != null
    }

    private fun isSampled(counter: AtomicInteger): Boolean {
        // Increments before the check, so every call advances the counter even when it is dropped.
        // With rate 3, calls 1 and 2 return false and call 3 returns true.
        return counter.incrementAndGet() % metricSamplingRate == 0
    }

    private fun logError(tag: String, message: String, exception: Exception? = null) {
        // Appends the exception message when present, producing "[tag] message: cause".
        val logMessage = if (exception != null) {
            "[$tag] $message: ${exception.message}"
        } else {
            "[$tag] $message"
        }
        logger.logs(listOf(AmazonWeblabLog(AmazonWeblabLogLevel.ERROR, logMessage)))
    }

    private fun logInfo(tag: String, message: String) {
        logger.logs(listOf(AmazonWeblabLog(AmazonWeblabLogLevel.INFO, "[$tag] $message")))
    }

    /**
     * String-typed entry point. Unlike the interface overrides, it does not delegate to a custom
     * writer but simply returns in that mode, and debug builds outside test mode also drop the
     * metric.
     */
    fun sendMetric(
        metricType: String,
        value: Long,
        dimensions: Map<String, String>
    ) {
        if (isCustomizedMetricsWriter()) {
            return
        } else if (debugFromBuildConfig && !TestModeDetector.isInTestMode()) {
            return
        }

        if (!isRunning) {
            return
        }

        // Any type other than "Time" or "Error" is sampled with the count counter, although the
        // consumer later rejects unknown types.
        val counter = when (metricType) {
            "Time" -> timeCounter
            "Error" -> errorCounter
            else -> countCounter
        }
        // Sampling runs before the OperationName check, so a call later dropped for a missing
        // operation still advances its counter.
        if (!isSampled(counter)) {
            return
        }

        // Ensure OperationName exists (required dimension)
        val operationName = dimensions["OperationName"] ?: ""
        // A missing key and an empty value are treated alike: the metric is dropped without
        // logging.
        if (operationName.isEmpty()) {
            return
        }

        try {
            // Merge base dimensions with actual metric dimensions
            val allDimensions = HashMap<String, String>(baseMetricDimensions)
            allDimensions.putAll(dimensions)

            // Create and queue the metric
            val metric = AmazonWeblabMetric(metricType, value, allDimensions)
            metricsQueue.offer(metric)
            // Signal is taken under the lock because Condition.signal requires the caller to hold
            // its lock.
            lock.withLock { dataAvailable.signal() }
        } catch (e: Exception) {
            logError(TAG, "Failed to create/queue metric: $metricType", e)
        }
    }

    /**
     * Runs only on the consumer thread and blocks until isRunning is false and the queue is empty.
     * It must build the client before draining, because queued metrics are recorded through it.
     */
    private fun process() {
        DeviceUtil.devicePerformanceTier()
        logInfo(TAG, "Initializing MetricsWriter with base dimensions: $baseMetricDimensions")

        val builder = AmazonMinervaClientBuilder.standard(appContext).apply {
            withRegion(REGION)
            withDeviceType(deviceType)
            withOAuthProvider(MinervaOAuthProvider())
            withChildProfileVerifier(MinervaChildProfileVerifier())
            withUserControlVerifier(MinervaUserControlVerifier())
        }

        client = builder.buildV2()

        // Starts periodic uploads with no initial delay; exceptions are caught so a failed upload
        // does not end the timer thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    logInfo(TAG, "Uploading Minerva metric to cloudwatch")
                    client?.upload()
                } catch (e: Exception) {
                    logError(TAG, "Failed to upload Minerva metric", e)
                }
            }
        }, 0, FIVE_MINUTE)

        // Keeps draining after stop clears isRunning as long as entries remain, so metrics already
        // queued are still recorded.
        while (isRunning || metricsQueue.isNotEmpty()) {
            val metric = metricsQueue.poll()

            if (metric != null) {
                try {
                    // Each metric is handled in its own try so one failure does not stop the loop.
                    sendMetric(metric)
                } catch (e: Exception) {
                    logError(TAG, "Failed to send metric", e)
                }
            } else {
                lock.withLock {
                    // Recheck under the lock: a producer may have offered and signalled after the
                    // poll returned null, and awaiting then would sleep past that metric.
                    if (metricsQueue.isEmpty()) {
                        dataAvailable.await()
                    }
                }
            }
        }
    }

    /**
     * Turns one queued metric into a schema object, copies its String and Long dimensions into an
     * event, and records it. Only OperationName, StatusCode and ErrorMessage are read from the
     * metric's dimensions; the other schema fields come from constructor values.
     */
    private fun sendMetric(metric: AmazonWeblabMetric) {
        // run with return exits sendMetric itself, so a metric without OperationName is logged and
        // skipped.
        val operationName = metric.dimensions["OperationName"] ?: run {
            logError(TAG, "WeblabAndroidClient Metrics: Operation is missing")
            return
        }

        val metricSchema = when (metric.metricType) {
            "Time" -> {
                // Schema construction may throw; the metric is then logged as malformed and
                // dropped rather than propagating into the consumer loop.
                try {
                    TimeMetricSchema(
                        logger = logger,
                        appVersion = appVersion,
                        domain = domain,
                        operation = operationName,
                        originator = defaultOriginator,
                        region = defaultRegion,
                        value = metric.value
                    )
                } catch (e: Exception) {
                    logError(
                        TAG,
                        "WeblabAndroidClient Metrics: Unable to send metric, time metric is malformed"
                    )
                    return
                }
            }

            "Count" -> {
                try {
                    CountMetricSchema(
                        logger = logger,
                        appVersion = appVersion,
                        domain = domain,
                        operation = operationName,
                        originator = defaultOriginator,
                        region = defaultRegion,
                        value = metric.value
                    )
                } catch (e: Exception) {
                    logError(
                        TAG,
                        "WeblabAndroidClient Metrics: Unable to send metric, count metric is malformed"
                    )
                    return
                }
            }

            "Error" -> {
                try {
                    ErrorMetricSchema(
                        logger = logger,
                        appVersion = appVersion,
                        domain = domain,
                        operation = operationName,
                        originator = defaultOriginator,
                        region = defaultRegion,
                        value = metric.value,
                        statusCode = metric.dimensions["StatusCode"]?.toLongOrNull(),
                        errorMessage = metric.dimensions["ErrorMessage"]
                    )
                } catch (e: Exception) {
                    logError(
                        TAG,
                        "WeblabAndroidClient Metrics: Unable to send metric, error metric is malformed"
                    )
                    return
                }
            }

            else -> {
                logError(
                    TAG,
                    "WeblabAndroidClient Metrics: Unable to send metric, metric type is invalid ${metric.metricType}"
                )
                return
            }
        }

        try {
            val metricEvent = MetricEvent(metricSchema.groupId, metricSchema.schemaId)
            // Only String and Long values are copied into the event; any other value type is
            // logged and left out while the remaining dimensions are still added.
            metricSchema.dimensions.forEach { (key, value) ->
                when (value) {
                    is String -> metricEvent.addString(key, value)
                    is Long -> metricEvent.addLong(key, value)
                    else -> logError(
                        TAG,
                        "WeblabAndroidClient Metrics: Currently only String and Long types are supported for dimensions"
                    )
                }
            }

            client?.record(metricEvent)
        } catch (e: Exception) {
            logError(TAG, "Failed to send metric: ${metric.metricType}", e)
        }
    }

    /**
     * Clears pending metrics before marking the writer stopped, so nothing queued earlier is
     * recorded. Once stopped, every producer method returns early.
     */
    private fun stop() {
        metricsQueue.clear()
        isRunning = false
    }

    /**
     * getMinervaTreatment is invoked on the new thread, not on the caller's, so a slow lookup does
     * not block startup. Custom-writer mode and debug builds outside test mode never start a
     * consumer.
     */
    fun startThread(
        getMinervaTreatment: () -> String
    ) {
        if (isCustomizedMetricsWriter()) {
            logInfo(TAG, "Skipped startThread - CustomizedMetricsWriter mode")
            return
        } else if (debugFromBuildConfig && !TestModeDetector.isInTestMode()) {
            logInfo(TAG, "Skipped Initializing MetricsWriter - DEBUG mode")
            return
        }

        // compareAndSet makes the start one-shot even under concurrent calls; later calls only log
        // an error.
        if (hasStarted.compareAndSet(false, true)) {
            Thread({
                val treatment = getMinervaTreatment()
                logInfo(TAG, "Minerva client gating weblab treatment=$treatment")

                // Only run the consumer for treatment T1 or in test mode
                if (treatment == "T1" || TestModeDetector.isInTestMode()) {
                    process()
                } else {
                    stop()
                }
            }, "MetricsWriter-Consumer").apply {
                // Daemon thread, so a consumer blocked in await does not keep the process alive.
                isDaemon = true
                start()
            }
        } else {
            logError(TAG, "MetricsWriter had already been started.")
        }
    }

    fun flush() {
        if (isCustomizedMetricsWriter()) {
            return
        }
        // No-op until process has built the client.
        client?.flush()
    }

    /**
     * Parse a metrics string
     * @param metricsString The input string containing metrics
     * @return List of parsed AmazonWeblabMetric objects
     */
    fun parseMetrics(metricsString: String): List<AmazonWeblabMetric> {
        val segments: List<String>
        try {
            segments = metricsString.split("##")
        } catch (e: Exception) {
            return emptyList()
        }
        val result = ArrayList<AmazonWeblabMetric>(segments.size)

        var segment: String
        for (i in segments.indices) {
            segment = segments[i]

            // Split on '|' and skip malformed entries
            val metricType: String
            val value: Long
            val dimsStr: String
            try {
                val parts = segment.split("|")
                // Segments whose split does not give exactly three parts are skipped, including
                // any where a dimension value itself contains "|".
                if (parts.size != 3) continue
                metricType = parts[0]
                // A value that does not parse as a Long, such as "5.0" or "abc", skips the whole
                // segment.
                value = parts[1].toLongOrNull() ?: continue
                dimsStr = parts[2]
            } catch (e: Exception) {
                continue
            }

            // Parse dimensions in one pass
            val dims: Map<String, String> = try {
                dimsStr.split(";")
                    .asSequence()
                    .filter { it.isNotEmpty() }
                    .mapNotNull { pair ->
                        runCatching {
                            val kv = pair.split("=")
                            // A pair without "=" or with more than one, such as "a=b=c", is
                            // dropped while the other pairs are kept.
                            if (kv.size != 2) return@runCatching null
                            // "Operation" is stored as "OperationName"
                            val keyRaw = kv[0]
                            // The comparison is case-sensitive, so "operation" stays as is. If
                            // both Operation and OperationName appear, toMap keeps whichever comes
                            // last.
                            val key = if (keyRaw.equals("Operation", ignoreCase = false)) {
                                "OperationName"
                            } else {
                                keyRaw
                            }
                            key to kv[1]
                        }.getOrNull()
                    }
                    .toMap()
            } catch (e: Exception) {
                emptyMap()
            }

            // Build DTO
            val metric = try {
                AmazonWeblabMetric(
                    metricType = metricType,
                    value = value,
                    dimensions = dims
                )
            } catch (e: Exception) {
                null
            }
            if (metric != null) {
                result.add(metric)
            }
        }

        return result
    }

    /**
     * Parsed metrics go through sendMetrics, so one sampling check applies to the whole string and
     * a metric without OperationName ends the batch.
     */
    fun sendMetricsString(metricsString: String) {
        val metrics = parseMetrics(metricsString)
        sendMetrics(metrics)
    }

    /**
     * In custom-writer mode the call is forwarded unchanged and none of the local sampling or
     * debug checks apply.
     */
    override fun sendCountMetric(operation: String, value: Long) {
        if (isCustomizedMetricsWriter()) {
            customizedMetricsWriter?.sendCountMetric(operation, value)
            return
        }

        // Skip if in debug mode (unless test mode)
        if (debugFromBuildConfig && !TestModeDetector.isInTestMode()) {
            return
        }

        if (!isRunning || !isSampled(countCounter)) {
            return
        }

        try {
            val metric = AmazonWeblabMetric(
                "Count",
                value,
                baseMetricDimensions + mapOf("OperationName" to operation)
            )
            metricsQueue.offer(metric)
            lock.withLock { dataAvailable.signal() }
        } catch (e: Exception) {
            logError(TAG, "Unable to send count metric: $e, operation: $operation")
        }
    }

    override fun sendTimeMetric(operation: String, value: Long, marketplaceId: String?) {
        if (isCustomizedMetricsWriter()) {
            customizedMetricsWriter?.sendTimeMetric(operation, value, marketplaceId)
            return
        }

        // Skip if in debug mode (unless test mode)
        if (debugFromBuildConfig && !TestModeDetector.isInTestMode()) {
            return
        }

        if (!isRunning || !isSampled(timeCounter)) {
            return
        }

        try {
            // A non-null marketplaceId replaces the base Region entry, since the right-hand map of
            // plus wins on equal keys.
            val dimensions = if (marketplaceId != null) {
                baseMetricDimensions + mapOf("OperationName" to operation, "Region" to marketplaceId)
            } else {
                baseMetricDimensions + mapOf("OperationName" to operation)
            }
            val metric = AmazonWeblabMetric("Time", value, dimensions)
            metricsQueue.offer(metric)
            lock.withLock { dataAvailable.signal() }
        } catch (e: Exception) {
            logError(TAG, "Failed to send time metric: $e, operation: $operation")
        }
    }

    override fun sendErrorMetric(
        operation: String,
        value: Long,
        statusCode: Long?,
        errorMessage: String?
    ) {
        if (isCustomizedMetricsWriter()) {
            customizedMetricsWriter?.sendErrorMetric(operation, value, statusCode, errorMessage)
            return
        }

        // Skip if in debug mode (unless test mode)
        if (debugFromBuildConfig && !TestModeDetector.isInTestMode()) {
            return
        }

        if (!isRunning || !isSampled(errorCounter)) {
            return
        }

        try {
            // StatusCode is stored as its decimal string and parsed back with toLongOrNull by the
            // consumer; null statusCode or errorMessage leaves that key out.
            val dimensions = baseMetricDimensions + buildMap {
                put("OperationName", operation)
                statusCode?.let { put("StatusCode", it.toString()) }
                errorMessage?.let { put("ErrorMessage", it) }
            }
            val metric = AmazonWeblabMetric("Error", value, dimensions)
            metricsQueue.offer(metric)
            lock.withLock { dataAvailable.signal() }
        } catch (e: Exception) {
            logError(TAG, "Failed to send error metric: $e, operation: $operation")
        }
    }

    /**
     * Samples the whole list with one count-counter check, so with rate 1000 an entire batch is
     * kept or dropped together. Each metric's dimensions are laid over the base entries,
     * overriding same-named keys.
     */
    override fun sendMetrics(metrics: List<AmazonWeblabMetric>) {
        if (isCustomizedMetricsWriter()) {
            customizedMetricsWriter?.sendMetrics(metrics)
            return
        }

        // Skip if in debug mode (unless test mode)
        if (debugFromBuildConfig && !TestModeDetector.isInTestMode()) {
            return
        }

        if (!isRunning || !isSampled(countCounter)) {
            return
        }

        // Process all metrics in validation loop
        for (metric in metrics) {
            // Early return when the operation is missing
            val operationName = metric.dimensions["OperationName"] ?: ""
            // Returning here leaves metrics already offered in this loop in the queue, while the
            // rest of the list is not queued.
            if (operationName.isEmpty()) {
                logError(
                    TAG,
                    "WeblabAndroidClient Metrics: Operation is missing"
                )
                return
            }

            // Merge base dimensions with actual metric dimensions and queue the metric
            val newMetric = AmazonWeblabMetric(
                metric.metricType,
                metric.value,
                baseMetricDimensions + metric.dimensions
            )
            metricsQueue.offer(newMetric)
        }

        // A single signal after the loop is enough because the consumer keeps polling until the
        // queue is empty before waiting again.
        lock.withLock { dataAvailable.signal() }
    }
}
