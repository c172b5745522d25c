/*
 * JNA callback signature for NativeLogger.log. Native code passes the handle, then level, tag and
 * message as RustBuffers, plus an out-return pointer and a status.
 */
package uniffi.amzn_atoz_mobile_native_commons

import com.sun.jna.Pointer

interface UniffiCallbackInterfaceNativeLoggerMethod0 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long,
        level: RustBuffer.ByValue,
        tag: RustBuffer.ByValue,
        message: RustBuffer.ByValue,
        uniffiOutReturn: Pointer,
        @Suppress("UNUSED_PARAMETER") uniffiCallStatus: UniffiRustCallStatus,
    )
}
