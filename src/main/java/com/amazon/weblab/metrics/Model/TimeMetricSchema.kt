/*
 * Time schema: a MetricSchema metric typed "Time" whose dimensions add the measured value and the device
 * performance tier. The tier is read from DeviceUtil each time the dimensions are built, not
 * stored at construction.
 */
package com.amazon.weblab.metrics.Model

import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.util.AmazonWeblabDomain
import com.amazon.weblab.util.DeviceUtil

/**
 * Time metric schema. Adds the measured time and the device performance tier
 * to the dimensions.
 */
class TimeMetricSchema (
    logger: IWeblabLogger,
    appVersion: String,
    domain: AmazonWeblabDomain,
    operation: String,
    originator: String,
    region: String,
    value: Long
) : MetricSchema(logger, appVersion, domain, operation, originator, "Time", region, value) {
    override fun getDimensions(): Map<String, Any> {
        // Right-hand entries override same-named superclass keys. The tier is converted with
        // toLong so it is emitted as a Long, like the time value.
        return super.getDimensions() + mapOf(
            Pair("Time", value),
            Pair("DevicePerformanceIndicator", DeviceUtil.devicePerformanceTier().toLong()))
    }
}
