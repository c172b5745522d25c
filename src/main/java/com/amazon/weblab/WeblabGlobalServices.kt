/*
 * Holds the process-wide logger and metrics writer that other code reads through the getters.
 * initializeServices must run before the getters return values. It sets the logger first, because
 * the metrics writer is built with it, and then stores the MetricsWriter singleton. Later calls do
 * nothing until resetForTesting clears the fields and the MetricsWriter singleton.
 */
package com.amazon.weblab

import android.content.Context

import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.metrics.IWeblabMetricsWriter
import com.amazon.weblab.metrics.MetricsWriter
import com.amazon.weblab.util.AmazonWeblabDomain

import com.amazon.weblab.util.ErrorReporter

/**
 * Global services holder.
 * Maintains singleton instances of core services
 *
 * Usage:
 * ```
 * // Get logger and metrics
 * val logger = WeblabGlobalServices.getLogger()
 * val metrics = WeblabGlobalServices.getMetrics()
 * ```
 */
object WeblabGlobalServices {
    // Services
    @Volatile private var _logger: IWeblabLogger? = null
    /**
     * Holds the MetricsWriter singleton, even when a custom writer is passed to
     * initializeServices.
     */
    @Volatile private var _metrics: IWeblabMetricsWriter? = null

    /**
     * Set only after both services are in place, while the object's lock is held.
     */
    @Volatile private var isInitialized = false

    /**
     * Get the logger instance.
     */
    fun getLogger(): IWeblabLogger? = _logger

    /**
     * Get the metrics writer instance.
     */
    fun getMetrics(): IWeblabMetricsWriter? {
        // A null value is reported through ErrorReporter before null is returned. getLogger, by
        // contrast, returns null without reporting.
        return _metrics ?: run {
            ErrorReporter.report("MetricsWriter not initialized, call WeblabGlobalServices.initializeServices first")
            null
        }
    }

    /**
     * Initializes the services if not already initialized.
     * @param logger Optional custom logger implementation
     * @param metricsWriter Optional custom metrics writer implementation
     * @return true
     */
    @Synchronized
    fun initializeServices(
        appAttributes: ApplicationAttributes,
        domain: AmazonWeblabDomain,
        workingDirectory: String,
        appContext: Context,
        logger: IWeblabLogger? = null,
        metricsWriter: IWeblabMetricsWriter? = null,
    ): Boolean {
        // Only the first call does any work. Later calls ignore all their arguments and still
        // return true.
        if (!isInitialized) {
            // This level applies only to the built-in logger. It is not used when a custom logger
            // is given.
            val logLevel = AmazonWeblabLogLevel.ERROR

            // 1. Initialize Logger
            if (logger != null) {
                _logger = logger
            } else {
                Logger.initialize(logLevel)
                _logger = DefaultLoggerAdapter(Logger.getInstance())
            }

            // 2. Initialize Metrics Writer
            if (metricsWriter != null) {
                // The custom writer is handed to MetricsWriter rather than stored here. _logger
                // was set in step 1, so the !! cannot throw.
                MetricsWriter.initializeWithCustomizedMetricsWriter(
                    _logger!!,
                    appContext,
                    domain,
                    appAttributes.deviceType,
                    appAttributes.appVersion,
                    appAttributes.appId,
                    customizedMetricsWriter = metricsWriter,
                )
                _metrics = MetricsWriter.getInstance()
            } else {
                MetricsWriter.initialize(
                    _logger!!,
                    appContext,
                    domain,
                    appAttributes.deviceType,
                    appAttributes.appVersion,
                    appAttributes.appId,
                )
                _metrics = MetricsWriter.getInstance()
            }

            isInitialized = true
        }
        return true
    }

    /**
     * Reset services for testing.
     */
    fun resetForTesting() {
        // Clearing the flag lets the next initializeServices call run in full with its new
        // arguments.
        isInitialized = false
        _logger = null
        _metrics = null
        // Also resets the MetricsWriter singleton, so the next initialization builds a fresh one.
        MetricsWriter.reset()
    }
}
