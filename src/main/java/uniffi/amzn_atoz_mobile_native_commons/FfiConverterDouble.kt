/*
 * Converts a 64-bit float, 8 bytes big-endian in buffers.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

/**
 * Lift and lower pass the value unchanged; read and write move the buffer position by exactly 8
 * bytes, the fixed size allocationSize reports for any value.
 */
public object FfiConverterDouble : FfiConverter<Double, Double> {
    override fun lift(value: Double): Double = value

    override fun lower(value: Double): Double = value

    override fun read(buf: ByteBuffer): Double = buf.getDouble()

    override fun allocationSize(value: Double): ULong = 8UL

    override fun write(value: Double, buf: ByteBuffer) {
        buf.putDouble(value)
    }
}
