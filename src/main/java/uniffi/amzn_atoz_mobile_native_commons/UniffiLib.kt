/*
 * The native library's functions as JNA sees them. INSTANCE loads the library once, checks its
 * contract version and checksums and registers the NativeLogger callbacks; CLEANER frees native
 * objects that are no longer reachable.
 */
package uniffi.amzn_atoz_mobile_native_commons

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so concurrent first callers wait for one load;
         * the checks run inside also before INSTANCE is published, so no caller reaches a native
         * function on a library that failed them, and a failed check leaves INSTANCE unset so the
         * next access retries the whole load.
         */
        internal val INSTANCE: UniffiLib by lazy {
            Native.load(findLibraryName("amzn_atoz_mobile_native_commons"), UniffiLib::class.java).also { lib ->
                uniffiCheckContractApiVersion(lib)
                uniffiCheckApiChecksums(lib)
                // The logger vtable is registered before INSTANCE is returned, so it is in place
                // before any constructor call can pass a logger handle.
                uniffiCallbackInterfaceNativeLogger.register(lib)
            }
        }

        /**
         * A separate lazy: the cleaner is created on first access of CLEANER, independently of
         * loading the library.
         */
        internal val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }
    }

    /**
     * JNA binds each declared method to the exported symbol of the same name, so these names and
     * parameter types must match the native library exactly; the version and checksum getters are
     * read only during INSTANCE's load.
     */
    fun ffi_amzn_atoz_mobile_native_commons_uniffi_contract_version(): Int
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_func_hello_world(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_cache_record_count(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_cache_size_bytes(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_flush(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_background(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_foreground(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_on_logout(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_method_metricsservice_record(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_constructor_metricsservice_new(): Short
    fun uniffi_amzn_atoz_mobile_native_commons_checksum_method_nativelogger_log(): Short

    /**
     * Each function taking uniffi_out_err receives a UniffiRustCallStatus that the native side
     * fills in, code 0 on success, for the caller to check after the call.
     */
    fun ffi_amzn_atoz_mobile_native_commons_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    fun ffi_amzn_atoz_mobile_native_commons_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)
    fun uniffi_amzn_atoz_mobile_native_commons_fn_init_callback_vtable_nativelogger(vtable: UniffiVTableCallbackInterfaceNativeLogger)
    fun uniffi_amzn_atoz_mobile_native_commons_fn_func_hello_world(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The logger travels as a Long handle, the form FfiConverterCallbackInterface.lower produces,
     * and the config as a whole RustBuffer; the Pointer returned is what the clone, free and
     * method calls below take first.
     */
    fun uniffi_amzn_atoz_mobile_native_commons_fn_constructor_metricsservice_new(config: RustBuffer.ByValue, logger: Long, uniffi_out_err: UniffiRustCallStatus): Pointer
    fun uniffi_amzn_atoz_mobile_native_commons_fn_clone_metricsservice(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Pointer
    fun uniffi_amzn_atoz_mobile_native_commons_fn_free_metricsservice(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)
    fun uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_cache_record_count(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Long
    fun uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_cache_size_bytes(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus): Long
    fun uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_flush(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)
    fun uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_background(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)
    fun uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_foreground(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)
    fun uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_logout(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus)
    fun uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_record(ptr: Pointer, records: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)
}
