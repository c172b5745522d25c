/*
 * Holds four optional flush settings, any of which may be null.
 */
package uniffi.amzn_atoz_mobile_native_commons

data class FlushConfig (
    var intervalMs: ULong?,
    var maxBatchSize: UInt?,
    var maxBatchBytes: ULong?,
    var maxRetries: UInt?
) {
    companion object
}
