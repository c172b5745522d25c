/*
 * The NativeLogger callbacks the native side calls: log, which finds the logger by its handle and
 * calls it, and free, which forgets the handle. The table and its callbacks are held here for the
 * life of the process, so JNA never collects them.
 */
package uniffi.amzn_atoz_mobile_native_commons

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("log", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceNativeLogger(
    @JvmField internal var log: UniffiCallbackInterfaceNativeLoggerMethod0? = null,
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
) : Structure()

internal object uniffiCallbackInterfaceNativeLogger {
    internal object log : UniffiCallbackInterfaceNativeLoggerMethod0 {
        override fun callback(
            uniffiHandle: Long,
            level: RustBuffer.ByValue,
            tag: RustBuffer.ByValue,
            message: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeNativeLogger.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.log(
                    FfiConverterTypeLogLevel.lift(level),
                    FfiConverterString.lift(tag),
                    FfiConverterString.lift(message),
                )
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeNativeLogger.handleMap.remove(handle)
        }
    }

    internal val vtable = UniffiVTableCallbackInterfaceNativeLogger(log, uniffiFree)

    internal fun register(lib: UniffiLib) {
        lib.uniffi_amzn_atoz_mobile_native_commons_fn_init_callback_vtable_nativelogger(vtable)
    }
}
