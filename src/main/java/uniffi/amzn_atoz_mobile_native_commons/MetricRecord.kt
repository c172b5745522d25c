/*
 * Describes one metric event: its type, timestamp, string attributes and numeric metrics keyed by
 * name.
 */
package uniffi.amzn_atoz_mobile_native_commons

data class MetricRecord (
    var eventType: kotlin.String
    , 
    var eventTimestamp: kotlin.Long
    , 
    var attributes: Map<kotlin.String, kotlin.String>
    , 
    var metrics: Map<kotlin.String, kotlin.Double>
) {
    companion object
}
