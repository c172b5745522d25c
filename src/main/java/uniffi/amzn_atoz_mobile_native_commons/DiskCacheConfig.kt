/*
 * Optional disk cache limits, where a null field means unset.
 */
package uniffi.amzn_atoz_mobile_native_commons

data class DiskCacheConfig (
    var maxBytes: kotlin.Long?
    , var evictionBatchSize: kotlin.Int?
    , var availableBytes: kotlin.Long?
) {
    companion object
}
