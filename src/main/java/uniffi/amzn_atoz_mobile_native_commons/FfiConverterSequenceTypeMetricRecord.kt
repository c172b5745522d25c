/*
 * Encodes a list of MetricRecord as a 4-byte Int count followed by each element in order through
 * FfiConverterTypeMetricRecord. read must therefore take items in exactly the order write produced
 * them.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMetricRecord: FfiConverterRustBuffer<List<MetricRecord>> {
    override fun read(buf: ByteBuffer): List<MetricRecord> {
        // A negative count makes the List constructor throw before any element is read.
        val len = buf.getInt()
        return List<MetricRecord>(len) {
            FfiConverterTypeMetricRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<MetricRecord>): ULong {
        // The count prefix is always 4 bytes, so an empty list needs exactly 4.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMetricRecord.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MetricRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMetricRecord.write(it, buf)
        }
    }
}
