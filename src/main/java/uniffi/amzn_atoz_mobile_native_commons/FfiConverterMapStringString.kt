/*
 * Converts a map of String to String: a 4-byte count, then each key followed by its value.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterMapStringString: FfiConverterRustBuffer<Map<String, String>> {
    /**
     * Mirrors write: the count, then key and value strings alternately, both through
     * FfiConverterString; a repeated key keeps its later value, leaving fewer entries than the
     * count.
     */
    override fun read(buf: ByteBuffer): Map<String, String> {
        val len = buf.getInt()
        return buildMap<String, String>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterString.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * The sum must equal what write puts, since lowerIntoRustBuffer allocates exactly this many
     * bytes; an entry costs both strings' sizes, and an empty map needs only the 4-byte count.
     */
    override fun allocationSize(value: Map<String, String>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterString.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<String, String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterString.write(v, buf)
        }
    }
}
