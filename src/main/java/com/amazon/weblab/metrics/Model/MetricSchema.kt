/*
 * A weblab client metric as the metrics service records it: which schema it belongs to, the
 * fields that group it (app version, domain, operation, originator, type and region) and its
 * value. The subclasses add their type's own dimensions.
 */
package com.amazon.weblab.metrics.Model

import com.amazon.weblab.logging.IWeblabLogger
import com.amazon.weblab.metrics.MetricConstants
import com.amazon.weblab.util.AmazonWeblabDomain
import java.util.Objects

abstract class MetricSchema(
    protected val logger: IWeblabLogger,
    protected val appVersion: String,
    protected val domain: AmazonWeblabDomain,
    protected val operation: String,
    protected val originator: String,
    protected val metricType: String,
    protected val region: String,
    protected val value: Long,
) {
    val groupId: String
        get() = GROUP_ID

    val schemaId: String
        get() = MetricConstants.MetricType.metricTypeToSchema[metricType]
            ?: throw IllegalStateException("${getTAG()}: no schema for metric type $metricType")

    open fun getDimensions(): Map<String, Any> = linkedMapOf(
        MetricConstants.MetricKey.APP_VERSION to appVersion,
        MetricConstants.MetricKey.CLIENT_TYPE to "Droid",
        MetricConstants.MetricKey.DOMAIN to when (domain) {
            AmazonWeblabDomain.PROD -> MetricConstants.Domain.PROD
            AmazonWeblabDomain.PILOT -> MetricConstants.Domain.PILOT
            AmazonWeblabDomain.TEST -> MetricConstants.Domain.TEST
        },
        MetricConstants.MetricKey.OPERATION to operation,
        MetricConstants.MetricKey.ORIGINATOR to originator,
        MetricConstants.MetricKey.REGION to region,
    )

    open fun equalsToGroup(other: MetricSchema): Boolean =
        appVersion == other.appVersion && domain == other.domain && operation == other.operation &&
            originator == other.originator && metricType == other.metricType && region == other.region

    open fun groupHashCode(): Int = Objects.hash(appVersion, domain, operation, originator, metricType, region)

    open fun getTAG(): String = "MetricSchema"

    companion object {
        /** The group of the weblab client's schemas, as their identifiers end. */
        const val GROUP_ID = "02330460"
    }
}

/** The dimensions, read as a property (MetricsWriter reads them so). */
val MetricSchema.dimensions: Map<String, Any>
    get() = getDimensions()
