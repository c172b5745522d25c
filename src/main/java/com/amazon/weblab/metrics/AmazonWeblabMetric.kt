package com.amazon.weblab.metrics

/**
 * Mutable metric record holding a type name, a numeric value and string dimensions.
 */
data class AmazonWeblabMetric (
    var metricType: String,
    var value: Long,
    var dimensions: Map<String, String>) {
    companion object
}
