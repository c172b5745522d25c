/*
 * Converts a signed 64-bit integer, 8 bytes big-endian in buffers.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

/**
 * Lift and lower pass the value unchanged; read and write move the buffer position by exactly 8
 * bytes, the fixed size allocationSize reports for any value.
 */
public object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long): Long = value

    override fun lower(value: Long): Long = value

    override fun read(buf: ByteBuffer): Long = buf.getLong()

    override fun allocationSize(value: Long): ULong = 8UL

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}
