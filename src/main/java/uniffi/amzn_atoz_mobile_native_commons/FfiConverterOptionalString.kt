/*
 * Converts an optional String: a 0 byte for null, else a 1 byte followed by the value.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterOptionalString: FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? {
        // Any nonzero tag byte counts as present; only 0 means null.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    /**
     * Null costs only the tag byte; a present string costs 1 plus FfiConverterString's size for
     * it, matching the two writes below.
     */
    override fun allocationSize(value: String?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterString.allocationSize(value)
        }
    }

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The tag goes first so read can decide before touching any string bytes.
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
