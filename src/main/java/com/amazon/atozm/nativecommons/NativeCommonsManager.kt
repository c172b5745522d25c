/*
 * Owns the single process-wide MetricsService and the list of records that arrive before it
 * exists. initialize builds a MetricsConfig from the AWS auth config, device and app details and
 * disk cache settings, then publishes instance and calls flushBuffer to hand buffered records to
 * the service. Callers elsewhere read instance without a lock and, when it is null, append to
 * bufferedRecords under bufferLock. flushBuffer takes the same lock, so each record either lands
 * in its snapshot or is sent directly once instance is set. record and recordBatch reach the
 * service only after initialize succeeds.
 */
package com.amazon.atozm.nativecommons

import android.os.Build
import android.os.StatFs
import android.webkit.WebSettings

import com.amazon.atozm.MainApplication
import com.amazon.atozm.auth.AuthConfigReader
import com.amazon.atozm.utils.AppVersion
import com.amazon.atozm.utils.DeviceInformationProvider
import com.amazonaws.regions.Regions

import java.io.File
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import uniffi.amzn_atoz_mobile_native_commons.CredentialsConfig
import uniffi.amzn_atoz_mobile_native_commons.DeviceContext
import uniffi.amzn_atoz_mobile_native_commons.DiskCacheConfig
import uniffi.amzn_atoz_mobile_native_commons.KinesisServiceConfig
import uniffi.amzn_atoz_mobile_native_commons.MetricRecord
import uniffi.amzn_atoz_mobile_native_commons.MetricsConfig
import uniffi.amzn_atoz_mobile_native_commons.MetricsService

class NativeCommonsManager(val service: MetricsService) {

    companion object {
        @Volatile
        var instance: NativeCommonsManager? = null
            private set

        // Serializes the whole initialization sequence (build-config + MetricsService
        // construction + instance assignment + flushBuffer) so only one MetricsService
        // is built.
        internal val initLock = ReentrantLock()

        // In-memory buffer for records arriving before manager init. Guarded by bufferLock
        // because it is accessed by both the buffering paths and flushBuffer() (init path).
        internal val bufferLock = ReentrantLock()
        /**
         * A plain mutable list with no thread safety of its own, so every read and write must
         * happen inside bufferLock.withLock.
         */
        internal val bufferedRecords = mutableListOf<MetricRecord>()

        fun flushBuffer() {
            val snapshot: List<MetricRecord>
            // Taking the snapshot and clearing under bufferLock means an appender waiting on the
            // lock finds instance already set once it gets in.
            bufferLock.withLock {
                // withLock is inline, so this return leaves flushBuffer and releases the lock.
                if (bufferedRecords.isEmpty()) return
                snapshot = bufferedRecords.toList()
                bufferedRecords.clear()
                val manager = instance ?: return
                try {
                    // The service is called while bufferLock is still held, so concurrent
                    // appenders wait until buffered records are handed over and later records
                    // follow them. A failure is logged and the snapshot is not re-buffered.
                    manager.service.record(snapshot)
                    com.amazon.atozm.logging.StaticLogger.log(
                        "[INFO]",
                        "NativeCommonsManager",
                        "Flushed ${snapshot.size} buffered record(s)",
                        null,
                        null,
                    )
                } catch (e: Exception) {
                    com.amazon.atozm.logging.StaticLogger.log(
                        "[ERROR]",
                        "NativeCommonsManager",
                        "Failed to flush buffer: ${e.message}",
                        null,
                        e,
                    )
                }
            }
        }

        fun initialize(application: MainApplication) {
            // Concurrent callers wait on initLock; the later one sees instance set and returns
            // without building a second service.
            initLock.withLock {
                // Guard against double-initialization.
                if (instance != null) return

                // Any exception, including a missing config key or a null hitting the !! below, is
                // logged. instance stays null, so a later call may try again and records keep
                // buffering meanwhile.
                try {
                    val authConfig = AuthConfigReader.readAwsConfig(application.resources)
                    val identityPoolId = authConfig.json.get("aws_cognito_identity_pool_id").getAsString()
                    val regionName = authConfig.json.get("aws_cognito_region").getAsString()
                    // Regions.fromName throws for an unknown region name, which sends control to
                    // the catch.
                    val region = Regions.fromName(regionName).getName()
                    val kinesisStream = authConfig.getKinesisStreamName()
                    val applicationId = authConfig.getApplicationId()

                    val deviceProvider = DeviceInformationProvider.getInstance(application)
                    val deviceId = deviceProvider.anonymousDeviceId
                    val appVersion = AppVersion.fromInstalledPackage(application)

                    // Default WebView user agent capped to 255 characters; null if it can't be read.
                    val uaFull: String? = try {
                        // Example: a 300-character user agent is cut to its first 255 characters.
                        WebSettings.getDefaultUserAgent(application).take(255)
                    } catch (e: Exception) {
                        null
                    }

                    // Capitalize only the first character.
                    val manufacturer = Build.MANUFACTURER.let {
                        // Example: "samsung" becomes "Samsung"; the remaining characters are left
                        // as they are.
                        if (it.isNotEmpty()) it[0].toString().uppercase() + it.substring(1) else it
                    }

                    val sdkVersion: String = Build.VERSION.SDK_INT.toString()

                    val deviceContext = DeviceContext(
                        appId = applicationId,
                        appVersion = appVersion.versionName,
                        bundleVersion = appVersion.versionCode.toString(),
                        clientId = deviceId,
                        deviceMake = manufacturer,
                        deviceModel = Build.MODEL,
                        platformName = "android",
                        platformVersion = sdkVersion,
                        userAgent = uaFull,
                        awsAccountId = "",
                    )

                    // The directory is created here, before the service is built, so it already
                    // exists when the service opens it.
                    val cachePath = cacheDirPath(application)
                    val metricsConfig = MetricsConfig(
                        credentials = CredentialsConfig(
                            identityPoolId = identityPoolId!!,
                            region = region,
                        ),
                        kinesis = KinesisServiceConfig(
                            streamName = kinesisStream!!,
                        ),
                        deviceContext = deviceContext,
                        storagePath = cachePath,
                        diskCache = DiskCacheConfig(
                            maxBytes = null,
                            evictionBatchSize = null,
                            availableBytes = freeStorageBytes(application),
                        ),
                        flush = null,
                    )

                    val logger = AndroidNativeCommonsLogger()

                    val service = MetricsService(metricsConfig, logger)
                    // This must come before flushBuffer, which returns early while instance is
                    // null.
                    instance = NativeCommonsManager(service)
                    com.amazon.atozm.logging.StaticLogger.log(
                        "[INFO]",
                        "NativeCommonsManager",
                        "Initialized successfully",
                        null,
                        null,
                    )

                    // Still inside initLock when flushBuffer takes bufferLock. The appenders never
                    // take initLock, so the two locks are always acquired in this one order.
                    flushBuffer()
                } catch (e: Exception) {
                    com.amazon.atozm.logging.StaticLogger.log(
                        "[ERROR]",
                        "NativeCommonsManager",
                        "Initialization failed: ${e.message}",
                        null,
                        e,
                    )
                }
            }
        }

        fun cacheDirPath(application: MainApplication): String {
            val dir = File(application.filesDir, "NativeCommonsMetrics")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir.absolutePath
        }

        /// Returns the available bytes on the partition backing app files, or null if the
        /// StatFs query fails.
        fun freeStorageBytes(application: MainApplication): Long? {
            return try {
                // availableBytes is the space on that filesystem that the app itself can use.
                StatFs(application.filesDir.path).availableBytes
            } catch (e: Exception) {
                com.amazon.atozm.logging.StaticLogger.log(
                    "[WARN]",
                    "NativeCommonsManager",
                    "Failed to read device free storage: ${e.message}; using default cache cap",
                    null,
                    e,
                )
                null
            }
        }
    }

    /**
     * Stamps the record with the time this method runs. Service exceptions are logged and
     * swallowed, so callers get no signal of failure.
     */
    fun record(
        eventType: String,
        attributes: HashMap<String, String>,
        metrics: HashMap<String, Double>,
    ) {
        val record = MetricRecord(
            eventType = eventType,
            eventTimestamp = System.currentTimeMillis(),
            attributes = attributes,
            metrics = metrics,
        )
        try {
            service.record(listOf(record))
        } catch (e: Exception) {
            com.amazon.atozm.logging.StaticLogger.log(
                "[ERROR]",
                "NativeCommonsManager",
                "record failed: ${e.message}",
                null,
                e,
            )
        }
    }

    fun recordBatch(records: List<MetricRecord>) {
        try {
            // The whole list goes to the service in one call, and there is no retry here if it
            // fails.
            service.record(records)
        } catch (e: Exception) {
            com.amazon.atozm.logging.StaticLogger.log(
                "[ERROR]",
                "NativeCommonsManager",
                "recordBatch failed: ${e.message}",
                null,
                e,
            )
        }
    }
}
