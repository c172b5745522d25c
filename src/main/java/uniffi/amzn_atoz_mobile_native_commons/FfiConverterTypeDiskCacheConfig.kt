/*
 * Encodes a DiskCacheConfig as three nullable numbers in a fixed order: maxBytes and
 * availableBytes as Long, and evictionBatchSize as Int. Each goes through its optional converter.
 * read, allocationSize and write must keep this order, because the bytes carry no field names.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterTypeDiskCacheConfig: FfiConverterRustBuffer<DiskCacheConfig> {
    override fun read(buf: ByteBuffer): DiskCacheConfig {
        return DiskCacheConfig(
            maxBytes = FfiConverterOptionalLong.read(buf),
            evictionBatchSize = FfiConverterOptionalInt.read(buf),
            availableBytes = FfiConverterOptionalLong.read(buf),
        )
    }

    override fun allocationSize(value: DiskCacheConfig) = (
            FfiConverterOptionalLong.allocationSize(value.maxBytes) +
            FfiConverterOptionalInt.allocationSize(value.evictionBatchSize) +
            FfiConverterOptionalLong.allocationSize(value.availableBytes)
    )

    override fun write(value: DiskCacheConfig, buf: ByteBuffer) {
        // maxBytes and availableBytes share a type, so swapping them in only one method would
        // still decode without error but with the two values exchanged.
        FfiConverterOptionalLong.write(value.maxBytes, buf)
        FfiConverterOptionalInt.write(value.evictionBatchSize, buf)
        FfiConverterOptionalLong.write(value.availableBytes, buf)
    }
}
