/*
 * Error schema: a MetricSchema metric typed "Error" that also carries an optional status code and error
 * message. Both take part in grouping, so errors that differ only in code or message stay apart.
 * Only non-null values are added to the dimensions.
 */
package com.amazon.weblab.metrics.Model

import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.util.AmazonWeblabDomain

import java.util.LinkedHashMap
import java.util.Objects

/**
 * Error metric schema. Status code and error message are part of the group identity.
 */
class ErrorMetricSchema (
    logger: IWeblabLogger,
    appVersion: String,
    domain: AmazonWeblabDomain,
    operation: String,
    originator: String,
    region: String,
    value: Long,
    val statusCode: Long? = null,
    val errorMessage: String? = null
) : MetricSchema(logger, appVersion, domain, operation, originator, "Error", region, value) {

    private val TAG: String = ErrorMetricSchema::class.simpleName!!

    /**
     * Both must be ErrorMetricSchema with equal superclass group fields. For example, the same
     * operation with status 404 and with 500 forms two groups.
     */
    override fun equalsToGroup(other: MetricSchema): Boolean {
        return other is ErrorMetricSchema && super.equalsToGroup(other) && other.statusCode == statusCode && other.errorMessage == errorMessage
    }

    /**
     * Must stay consistent with equalsToGroup, so schemas equal as a group hash equally. Any field
     * compared there belongs here too.
     */
    override fun groupHashCode(): Int {
        return Objects.hash(appVersion, domain, operation, originator, metricType, region, statusCode, errorMessage)
    }

    override fun getDimensions(): Map<String, Any> {
        val dimensions = super.getDimensions()
        // The copy keeps the superclass insertion order and appends the error keys after it. Null
        // code or message is skipped, since the map holds non-null values.
        val errorMetrics = LinkedHashMap<String, Any>(dimensions)
        errorMetrics["Error"] = value
        statusCode?.let { errorMetrics["StatusCode"] = it }
        errorMessage?.let { errorMetrics["ErrorMessage"] = it }
        return errorMetrics
    }

    override fun getTAG(): String {
        return TAG
    }
}
