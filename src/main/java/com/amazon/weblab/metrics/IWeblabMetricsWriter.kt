/*
 * Where the weblab client sends its count, time and error metrics.
 */
package com.amazon.weblab.metrics

interface IWeblabMetricsWriter {
    fun sendCountMetric(operation: String, value: Long)

    fun sendTimeMetric(operation: String, value: Long, marketplaceId: String? = null)

    fun sendErrorMetric(operation: String, value: Long, statusCode: Long? = null, errorMessage: String? = null)

    fun sendMetrics(metrics: List<AmazonWeblabMetric>)
}
