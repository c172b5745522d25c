/*
 * Converts a signed 32-bit integer, 4 bytes big-endian in buffers.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

/**
 * Lift and lower pass the value unchanged; read and write move the buffer position by exactly 4
 * bytes, the fixed size allocationSize reports for any value.
 */
public object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int): Int = value

    override fun lower(value: Int): Int = value

    override fun read(buf: ByteBuffer): Int = buf.getInt()

    override fun allocationSize(value: Int): ULong = 4UL

    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}
