/*
 * Connects Kotlin code to a native library through JNA and turns the library's status reports into
 * Kotlin exceptions. The library name comes from findLibraryName, where a system property can
 * override it, and loadIndirect loads it. The contract version and the per-function checksums are
 * then compared before the functions are trusted. Each outbound call gets a fresh
 * UniffiRustCallStatus that the native side fills in, and uniffiCheckCallStatus reads it only
 * after the call returns. Calls coming back in from native code go the other way: exceptions are
 * caught and written into the status instead of being thrown.
 */
package uniffi.amzn_atoz_mobile_native_commons

import com.sun.jna.Library
import com.sun.jna.Native

/**
* Loads the native library for the given component, resolving its name first
*/
private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib {
    // The reified type parameter supplies the class literal that JNA needs to build the interface
    // proxy.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
* Returns the native library name, unless overridden by a system property
*/
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The component name only shapes the property key: for component "x" the key is
    // "uniffi.component.x.libraryOverride". Without that property, the fixed default name is
    // returned.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "amzn_atoz_mobile_native_commons"
}

/**
 * The status check runs inside uniffiRustCall before lift, so a failed call throws and never
 * converts its buffer.
 */
fun helloWorld(): String =
    FfiConverterString.lift(
        uniffiRustCall() { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_func_hello_world(uniffiRustCallStatus)
        }
    )

/**
 * Status codes the native side writes: 0 is success, 1 is a declared error decoded by a handler,
 * and 2 is a panic or unexpected failure.
 */
internal const val UNIFFI_CALL_SUCCESS: Byte = 0
internal const val UNIFFI_CALL_ERROR: Byte = 1
internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

/**
 * Result codes for callbacks, numbered the same way as the call status codes.
 */
internal const val UNIFFI_CALLBACK_SUCCESS: Int = 0
internal const val UNIFFI_CALLBACK_ERROR: Int = 1
internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR: Int = 2

// Index of the free function in a callback interface vtable
internal const val IDX_CALLBACK_FREE: Int = 0

/**
* Check API versions between library and generated bindings
*/
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Only an exact match passes. Any difference, older or newer, throws before further use.
    val bindingsContractVersion = 26
    val scaffoldingContractVersion = lib.ffi_amzn_atoz_mobile_native_commons_uniffi_contract_version()
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
* Ensure all API checksums match
*/
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Each check compares a function's 16-bit checksum with a fixed value and throws at the first
    // mismatch. Literals above 32767 wrap to negative through toShort(), so both sides compare the
    // same signed Short.
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_func_hello_world() != 11430.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_cache_record_count() != 54668.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_cache_size_bytes() != 58224.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_flush() != 55016.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_background() != 13245.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_foreground() != 43394.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_logout() != 19605.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_record() != 7225.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_constructor_metricsservice_new() != 31260.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_amzn_atoz_mobile_native_commons_checksum_method_nativelogger_log() != 11974.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    
}

/**
* Create a new cleaner
*/
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
        try {
            // Use java.lang.ref.Cleaner when it is available.
            java.lang.Class.forName("java.lang.ref.Cleaner")
            // Class.forName only tests whether the class exists. On runtimes without it, the
            // ClassNotFoundException selects the JNA cleaner.
            JavaLangRefCleaner()
        } catch (e: ClassNotFoundException) {
            // Otherwise, we fall back to a JNA cleaner.
            UniffiJnaCleaner()
        }

/**
* Check rust call status and handle errors
*/
internal fun <E : Exception> uniffiCheckCallStatus(
  errorHandler: UniffiRustCallStatusErrorHandler<E>,
  status: UniffiRustCallStatus
) {
  // Cases are tested in order: success returns, a declared error is decoded, and a panic carries
  // its message when the buffer is non-empty.
  if (status.isSuccess()) {
    return
  } else if (status.isError()) {
    // The handler decides which exception type the error buffer decodes into.
    throw errorHandler.lift(status.error_buf)
  } else if (status.isPanic()) {
    // An empty error buffer means no panic message was available.
    if (status.error_buf.len > 0) {
      throw InternalException(FfiConverterString.lift(status.error_buf))
    } else {
      throw InternalException("Rust panic")
    }
  } else {
    throw InternalException("Unknown rust call status: ${status.code}")
  }
}

/**
* Wrap Rust callback calls
*/
private inline fun <U> uniffiRustCall(crossinline callback: (UniffiRustCallStatus) -> U): U =
  uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/**
* Wrap Rust callback calls with error handling
*/
private inline fun <U, E : Exception> uniffiRustCallWithError(
  errorHandler: UniffiRustCallStatusErrorHandler<E>,
  crossinline callback: (UniffiRustCallStatus) -> U
): U {
  // A new status object for every call keeps an earlier call's error code from leaking into this
  // check. The return value is discarded if the check throws.
  val status = UniffiRustCallStatus()
  val returnValue = callback(status)
  uniffiCheckCallStatus(errorHandler, status)
  return returnValue
}

/**
* Wrap callback interface calls
*/
@Suppress("UNUSED_PARAMETER")
internal inline fun <T> uniffiTraitInterfaceCall(
  uniffiCallStatus: UniffiRustCallStatus,
  makeCall: () -> T,
  writeReturn: (T) -> Unit
) {
  // Failures in both makeCall and writeReturn are caught. Only Exception is caught, so Errors
  // still propagate. Nothing is rethrown, and the native caller learns of the failure only through
  // code 2 and the toString text.
  try {
    writeReturn(makeCall())
  } catch(e: Exception) {
    uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
    uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
  }
}

/**
* Wrap callback interface calls with error handling
*/
@Suppress("UNUSED_PARAMETER")
internal inline fun <T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
  uniffiCallStatus: UniffiRustCallStatus,
  makeCall: () -> T,
  writeReturn: (T) -> Unit,
  lowerError: (E) -> RustBuffer.ByValue
) {
  try {
    writeReturn(makeCall())
  } catch(e: Exception) {
    // The reified E makes this runtime check possible: a thrown E is lowered as a declared error
    // with code 1, and any other exception is reported as unexpected.
    if (e is E) {
      uniffiCallStatus.code = UNIFFI_CALL_ERROR
      uniffiCallStatus.error_buf = lowerError(e)
    } else {
      uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
      uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
    }
  }
}

/**
 * destroy runs even when block throws, and anything destroy throws is swallowed so that block's
 * result or exception is what the caller sees. A null receiver skips destroy.
 */
inline fun <T: Disposable?, R> T.use(block: (T) -> R) =
  try {
    block(this)
  } finally {
    try {
      this?.destroy()
    } catch (e: Throwable) {}
  }
