/*
 * Converts an optional DiskCacheConfig: a 0 byte for null, else a 1 byte followed by the value.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeDiskCacheConfig: FfiConverterRustBuffer<DiskCacheConfig?> {
    override fun read(buf: ByteBuffer): DiskCacheConfig? {
        // Any tag other than 0 is taken as present, and the config follows at once, decoded by
        // FfiConverterTypeDiskCacheConfig.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeDiskCacheConfig.read(buf)
    }

    /**
     * Null needs the single tag byte; a config needs that byte plus its own encoded size, so write
     * stays within the RustBuffer allocated from this total.
     */
    override fun allocationSize(value: DiskCacheConfig?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeDiskCacheConfig.allocationSize(value)
        }
    }

    override fun write(value: DiskCacheConfig?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeDiskCacheConfig.write(value, buf)
        }
    }
}
