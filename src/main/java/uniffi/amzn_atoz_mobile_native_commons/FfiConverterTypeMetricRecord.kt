/*
 * Converts a MetricRecord to and from a byte buffer by encoding its event type, timestamp,
 * attribute map and metric map one after another, with nothing between the fields to mark where
 * each starts.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

object FfiConverterTypeMetricRecord : FfiConverterRustBuffer<MetricRecord> {
    override fun read(buf: ByteBuffer): MetricRecord {
        return MetricRecord(
            eventType = FfiConverterString.read(buf),
            eventTimestamp = FfiConverterLong.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
            metrics = FfiConverterMapStringDouble.read(buf),
        )
    }

    override fun allocationSize(value: MetricRecord) =
        (FfiConverterString.allocationSize(value.eventType) +
                FfiConverterLong.allocationSize(value.eventTimestamp) +
                FfiConverterMapStringString.allocationSize(value.attributes) +
                FfiConverterMapStringDouble.allocationSize(value.metrics))

    /**
     * The write order must match the read order exactly, because read takes the fields back by
     * position; allocationSize sums the same four parts.
     */
    override fun write(value: MetricRecord, buf: ByteBuffer) {
        FfiConverterString.write(value.eventType, buf)
        FfiConverterLong.write(value.eventTimestamp, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterMapStringDouble.write(value.metrics, buf)
    }
}
