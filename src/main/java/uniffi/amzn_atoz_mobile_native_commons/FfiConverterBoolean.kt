/*
 * Converts Boolean to and from a single byte for native calls and buffers.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

// FfiConverter implementations

object FfiConverterBoolean : FfiConverter<kotlin.Boolean, Byte> {
    /**
     * Any nonzero byte lifts to true, but lower only produces 0 or 1.
     */
    override fun lift(value: Byte) = value.toInt() != 0

    override fun read(buf: ByteBuffer) = lift(buf.get())

    override fun lower(value: kotlin.Boolean) = if (value) 1.toByte() else 0.toByte()

    override fun allocationSize(value: kotlin.Boolean) = 1UL

    override fun write(
        value: kotlin.Boolean,
        buf: ByteBuffer,
    ) {
        buf.put(lower(value))
    }
}
