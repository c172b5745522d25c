/*
 * Serializes KinesisException across the native boundary as a 4-byte Int variant tag followed by
 * that variant's single reason string. The tags run 1 through 8 in the order Runtime, Credential,
 * PutRecords, Config, Serialization, DiskCache, DiskFull, Flush. read and write must map them
 * identically, because only the number identifies the variant in the bytes. allocationSize
 * reserves 4 bytes for the tag plus the reason's upper bound, and write fills the buffer in the
 * same tag-then-reason order that read consumes.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeKinesisError : FfiConverterRustBuffer<KinesisException> {
    override fun read(buf: ByteBuffer): KinesisException {
        // The tag is read first and picks the branch. Each branch then reads exactly one string
        // for reason, which leaves buf just past this error for whatever follows.
        return when(buf.getInt()) {
            // Tag 1 yields Runtime with the string that follows it. For example, tag 1 plus the
            // 2-byte reason "io" spans 4 + 4 + 2 = 10 bytes.
            1 -> KinesisException.Runtime(
                reason = FfiConverterString.read(buf),
            )
            2 -> KinesisException.Credential(
                reason = FfiConverterString.read(buf),
            )
            3 -> KinesisException.PutRecords(
                reason = FfiConverterString.read(buf),
            )
            4 -> KinesisException.Config(
                reason = FfiConverterString.read(buf),
            )
            5 -> KinesisException.Serialization(
                reason = FfiConverterString.read(buf),
            )
            6 -> KinesisException.DiskCache(
                reason = FfiConverterString.read(buf),
            )
            7 -> KinesisException.DiskFull(
                reason = FfiConverterString.read(buf),
            )
            8 -> KinesisException.Flush(
                reason = FfiConverterString.read(buf),
            )
            else -> {
            // An unknown tag such as 0 or 9 means the bytes do not follow this layout.
            // ErrorReporter.fail receives a message and then IllegalStateException is thrown, so
            // read never falls back to a default variant.
            ErrorReporter.fail("invalid error enum value, something is very wrong!!")
            throw IllegalStateException()
        }
        }
    }

    override fun allocationSize(value: KinesisException): ULong {
        // This when returns a value and has no else, so it must cover every KinesisException
        // variant. For example, Config with reason "bad" reserves 4 + 4 + 9 = 17 bytes, although
        // write uses only 4 + 4 + 3 = 11.
        return when(value) {
            is KinesisException.Runtime -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KinesisException.Credential -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KinesisException.PutRecords -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KinesisException.Config -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KinesisException.Serialization -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KinesisException.DiskCache -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KinesisException.DiskFull -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
            is KinesisException.Flush -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
        }
    }

    override fun write(value: KinesisException, buf: ByteBuffer) {
        // Each branch writes the same tag number that read maps back to this variant, then the
        // reason. A new variant needs a matching number in both places and a branch in
        // allocationSize.
        when(value) {
            is KinesisException.Runtime -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KinesisException.Credential -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KinesisException.PutRecords -> {
                buf.putInt(3)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KinesisException.Config -> {
                buf.putInt(4)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KinesisException.Serialization -> {
                buf.putInt(5)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KinesisException.DiskCache -> {
                buf.putInt(6)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KinesisException.DiskFull -> {
                buf.putInt(7)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is KinesisException.Flush -> {
                buf.putInt(8)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }
    }

}
