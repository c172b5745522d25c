/*
 * Count schema: a MetricSchema metric typed "Count" whose dimensions add the counted value to the
 * superclass set.
 */
package com.amazon.weblab.metrics.Model

import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.util.AmazonWeblabDomain

/**
 * Count metric schema. Adds the counted value to the dimensions.
 */
class CountMetricSchema(
    logger: IWeblabLogger,
    appVersion: String,
    domain: AmazonWeblabDomain,
    operation: String,
    originator: String,
    region: String,
    value: Long
) : MetricSchema(logger, appVersion, domain, operation, originator, "Count", region, value) {
    override fun getDimensions(): Map<String, Any> {
        // Kotlin map `+` returns a new map in which right-hand entries win, so "Count" always
        // holds this value even if the superclass emits that key.
        return super.getDimensions() + mapOf(Pair("Count", value))
    }


}
