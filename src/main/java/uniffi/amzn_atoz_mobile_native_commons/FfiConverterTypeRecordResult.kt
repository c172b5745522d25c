/*
 * Converts a RecordResult as an unsigned 4-byte index, a boolean success flag and two optional
 * strings, in that fixed order.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

object FfiConverterTypeRecordResult : FfiConverterRustBuffer<RecordResult> {
    override fun read(buf: ByteBuffer): RecordResult {
        return RecordResult(
                index = FfiConverterUInt.read(buf),
            success = FfiConverterBoolean.read(buf),
            errorCode = FfiConverterOptionalString.read(buf),
            errorMessage = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * allocationSize and write walk the same four fields, so the counted size matches the bytes
     * actually written.
     */
    override fun allocationSize(value: RecordResult) =
        (FfiConverterUInt.allocationSize(value.index) +
                FfiConverterBoolean.allocationSize(value.success) +
                FfiConverterOptionalString.allocationSize(value.errorCode) +
                FfiConverterOptionalString.allocationSize(value.errorMessage))

    /**
     * Mirrors the order used by read; the index goes first as a raw 4-byte int through
     * FfiConverterUInt.
     */
    override fun write(value: RecordResult, buf: ByteBuffer) {
        FfiConverterUInt.write(value.index, buf)
        FfiConverterBoolean.write(value.success, buf)
        FfiConverterOptionalString.write(value.errorCode, buf)
        FfiConverterOptionalString.write(value.errorMessage, buf)
    }
}
