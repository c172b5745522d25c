/*
 * Maps Kotlin ULong to the Long used across the boundary and stores it as 8 bytes in buffers.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        // The bits are reinterpreted, so Long -1 lifts to 18446744073709551615.
        return value.toULong()
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ULong): ULong = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
