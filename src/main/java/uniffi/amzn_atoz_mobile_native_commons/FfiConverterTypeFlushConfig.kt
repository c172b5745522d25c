/*
 * Encodes a FlushConfig as four nullable unsigned fields in a fixed order: intervalMs and
 * maxBatchBytes as ULong, and maxBatchSize and maxRetries as UInt. read, allocationSize and write
 * must keep this order, since the bytes hold no field names.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterTypeFlushConfig: FfiConverterRustBuffer<FlushConfig> {
    override fun read(buf: ByteBuffer): FlushConfig {
        return FlushConfig(
            intervalMs = FfiConverterOptionalULong.read(buf),
            maxBatchSize = FfiConverterOptionalUInt.read(buf),
            maxBatchBytes = FfiConverterOptionalULong.read(buf),
            maxRetries = FfiConverterOptionalUInt.read(buf),
        )
    }

    /**
     * When every field is null, each ULong field adds just its 1 flag byte from
     * FfiConverterOptionalULong. When one is set, it adds that byte plus FfiConverterULong's size.
     */
    override fun allocationSize(value: FlushConfig) = (
            FfiConverterOptionalULong.allocationSize(value.intervalMs) +
            FfiConverterOptionalUInt.allocationSize(value.maxBatchSize) +
            FfiConverterOptionalULong.allocationSize(value.maxBatchBytes) +
            FfiConverterOptionalUInt.allocationSize(value.maxRetries)
    )

    override fun write(value: FlushConfig, buf: ByteBuffer) {
        FfiConverterOptionalULong.write(value.intervalMs, buf)
        FfiConverterOptionalUInt.write(value.maxBatchSize, buf)
        FfiConverterOptionalULong.write(value.maxBatchBytes, buf)
        FfiConverterOptionalUInt.write(value.maxRetries, buf)
    }
}
