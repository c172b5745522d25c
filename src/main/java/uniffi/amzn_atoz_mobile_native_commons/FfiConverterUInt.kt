/*
 * Maps Kotlin UInt to the Int used across the boundary by reinterpreting the same 32 bits.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int): UInt {
        // The bits are kept rather than the value, so Int -1 lifts to 4294967295.
        return value.toUInt()
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun allocationSize(value: UInt): ULong = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
