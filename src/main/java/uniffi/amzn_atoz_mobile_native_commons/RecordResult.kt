/*
 * Mutable outcome for one record: its index, a success flag, and an optional error code and
 * message.
 */
package uniffi.amzn_atoz_mobile_native_commons

data class RecordResult (
    var index: kotlin.UInt,
    var success: kotlin.Boolean,
    var errorCode: kotlin.String?,
    var errorMessage: kotlin.String?
) {
    companion object
}
