/*
 * Bundles the metrics settings: credentials, Kinesis stream, device context and storage path.
 */
package uniffi.amzn_atoz_mobile_native_commons

/**
 * diskCache and flush are nullable, so either section may be left null.
 */
data class MetricsConfig (
    var credentials: CredentialsConfig
    , 
    var kinesis: KinesisServiceConfig
    , 
    var deviceContext: DeviceContext
    , 
    var storagePath: kotlin.String
    , 
    var diskCache: DiskCacheConfig?
    , 
    var flush: FlushConfig?
) {
    companion object
}
