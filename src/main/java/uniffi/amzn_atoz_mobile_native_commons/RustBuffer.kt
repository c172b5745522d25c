/*
 * A JNA structure that mirrors a native buffer holding capacity, length and a data pointer. Its
 * field order must match FieldOrder so the memory layout lines up. Buffers come from alloc or
 * create and go back to native code through free.
 */
package uniffi.amzn_atoz_mobile_native_commons

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A buffer allocated and freed on the Rust side, passed across the FFI.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): ByValue {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.ffi_amzn_atoz_mobile_native_commons_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            // A null data pointer is treated as allocation failure even when the status reported
            // success.
            if (value.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return value
        }

        /**
         * Wraps existing memory without allocating. ULong arguments are stored as signed Long, so
         * values above Long.MAX_VALUE become negative.
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): ByValue {
            val value = ByValue()
            value.capacity = capacity.toLong()
            value.len = len.toLong()
            value.data = data
            return value
        }

        internal fun free(buf: ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.ffi_amzn_atoz_mobile_native_commons_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * Returns null when data is null. The big-endian view maps len bytes of native memory, so it
     * is valid only until the buffer is freed.
     */
    fun asByteBuffer(): ByteBuffer? =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
