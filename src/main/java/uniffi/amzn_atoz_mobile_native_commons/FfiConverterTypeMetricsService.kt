/*
 * Passes MetricsService objects across the boundary as native pointers, either directly or stored
 * in a buffer as 8-byte addresses.
 */
package uniffi.amzn_atoz_mobile_native_commons

import com.sun.jna.Pointer

import java.nio.ByteBuffer

public object FfiConverterTypeMetricsService: FfiConverter<MetricsService, Pointer> {

    override fun lower(value: MetricsService): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): MetricsService {
        // Each lift wraps the pointer in a new MetricsService, so reading the same address twice
        // gives two distinct objects.
        return MetricsService(value)
    }

    override fun read(buf: ByteBuffer): MetricsService {
        // Pointers are stored as 8-byte values.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: MetricsService) = 8UL

    override fun write(value: MetricsService, buf: ByteBuffer) {
        // Pointers are stored as 8-byte values.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
