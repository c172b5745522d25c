/*
 * Declares the metrics operations that MetricsService forwards to native code, so callers can
 * depend on an interface.
 */
package uniffi.amzn_atoz_mobile_native_commons

interface MetricsServiceInterface {
    fun cacheRecordCount(): kotlin.Long

    fun cacheSizeBytes(): kotlin.Long

    fun flush()

    fun onBackground()

    fun onForeground()

    fun onLogout()

    fun record(records: List<MetricRecord>)

    companion object
}
