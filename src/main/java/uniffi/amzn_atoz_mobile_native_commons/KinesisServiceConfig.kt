/*
 * Holds the target Kinesis stream name; the empty companion lets extensions attach.
 */
package uniffi.amzn_atoz_mobile_native_commons

data class KinesisServiceConfig (
    var streamName: kotlin.String
) {
    companion object
}
