/*
 * Converts a map of String to Double: a 4-byte count, then each key followed by its value.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterMapStringDouble: FfiConverterRustBuffer<Map<String, Double>> {
    /**
     * Reads back what write produced: the count, then key and value alternately; a repeated key
     * keeps its last value, so the map can hold fewer than len entries.
     */
    override fun read(buf: ByteBuffer): Map<String, Double> {
        val len = buf.getInt()
        return buildMap<String, Double>(len) {
            repeat(len) {
                val k = FfiConverterString.read(buf)
                val v = FfiConverterDouble.read(buf)
                this[k] = v
            }
        }
    }

    /**
     * Each entry costs its key's string size plus 8 for the double; two entries need 4 plus both
     * key sizes plus 16, the exact size lowerIntoRustBuffer allocates.
     */
    override fun allocationSize(value: Map<String, Double>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterString.allocationSize(k) + FfiConverterDouble.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<String, Double>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterDouble.write(v, buf)
        }
    }
}
