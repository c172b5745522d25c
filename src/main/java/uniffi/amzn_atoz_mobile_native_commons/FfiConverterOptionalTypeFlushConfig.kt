/*
 * Converts an optional FlushConfig: a 0 byte for null, else a 1 byte followed by the value.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFlushConfig: FfiConverterRustBuffer<FlushConfig?> {
    override fun read(buf: ByteBuffer): FlushConfig? {
        // A tag of 0 means null and nothing follows; any other tag means the encoded FlushConfig
        // comes next.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFlushConfig.read(buf)
    }

    /**
     * Null needs one byte; a present config needs one more than FfiConverterTypeFlushConfig
     * reports, the tag plus its body as written below.
     */
    override fun allocationSize(value: FlushConfig?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFlushConfig.allocationSize(value)
        }
    }

    override fun write(value: FlushConfig?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFlushConfig.write(value, buf)
        }
    }
}
