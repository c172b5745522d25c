/*
 * Converts a MetricsConfig by chaining the converters of its six fields: nested credentials,
 * Kinesis and device-context records, a storage path string, and optional disk-cache and flush
 * settings. Each nested converter consumes only its own bytes, so the buffer position carries over
 * from one field to the next.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

object FfiConverterTypeMetricsConfig : FfiConverterRustBuffer<MetricsConfig> {
    override fun read(buf: ByteBuffer): MetricsConfig {
        return MetricsConfig(
            credentials = FfiConverterTypeCredentialsConfig.read(buf),
            kinesis = FfiConverterTypeKinesisServiceConfig.read(buf),
            deviceContext = FfiConverterTypeDeviceContext.read(buf),
            storagePath = FfiConverterString.read(buf),
            diskCache = FfiConverterOptionalTypeDiskCacheConfig.read(buf),
            flush = FfiConverterOptionalTypeFlushConfig.read(buf),
        )
    }

    override fun allocationSize(value: MetricsConfig) =
        (FfiConverterTypeCredentialsConfig.allocationSize(value.credentials) +
                FfiConverterTypeKinesisServiceConfig.allocationSize(value.kinesis) +
                FfiConverterTypeDeviceContext.allocationSize(value.deviceContext) +
                FfiConverterString.allocationSize(value.storagePath) +
                FfiConverterOptionalTypeDiskCacheConfig.allocationSize(value.diskCache) +
                FfiConverterOptionalTypeFlushConfig.allocationSize(value.flush))

    /**
     * Writes in the same sequence as read, since reordering either side shifts every later field.
     * allocationSize counts all six fields so that the buffer is not short.
     */
    override fun write(value: MetricsConfig, buf: ByteBuffer) {
        FfiConverterTypeCredentialsConfig.write(value.credentials, buf)
        FfiConverterTypeKinesisServiceConfig.write(value.kinesis, buf)
        FfiConverterTypeDeviceContext.write(value.deviceContext, buf)
        FfiConverterString.write(value.storagePath, buf)
        FfiConverterOptionalTypeDiskCacheConfig.write(value.diskCache, buf)
        FfiConverterOptionalTypeFlushConfig.write(value.flush, buf)
    }
}
