/*
 * Converts LogLevel to and from a 4-byte integer holding the enum's ordinal plus one.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

object FfiConverterTypeLogLevel: FfiConverterRustBuffer<LogLevel> {
    // Enum values are written 1-based.
    override fun read(buf: ByteBuffer) = try {
        // A stored 0 gives index -1, and a value past the last entry overflows the array; both
        // land in the catch branch.
        LogLevel.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        ErrorReporter.report("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LogLevel) = 4UL

    override fun write(value: LogLevel, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
