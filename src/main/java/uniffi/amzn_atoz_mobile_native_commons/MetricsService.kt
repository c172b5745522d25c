/*
 * Wraps a native metrics service reached through a JNA pointer and forwards each method to a
 * matching native function. Every method runs inside callWithPointer. It raises callCounter,
 * clones the pointer, makes the native call, checks the returned status, then lowers the counter
 * again. destroy removes the initial count of 1. Whichever decrement reaches zero runs the
 * cleaner's action, which frees the native object. Because of this, a call already in progress
 * keeps the object alive even after close is called.
 */
package uniffi.amzn_atoz_mobile_native_commons

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@Suppress("**RemoveRedundantCallsOfConversionMethods")
open class MetricsService:
    Disposable,
    AutoCloseable,
    MetricsServiceInterface
{

    /**
     * Creates an instance with no connected Rust object.
     */
    @Suppress("UNUSED")
    constructor(noPointer: NoPointer) {
        // With a null pointer the registered clean action has nothing to free, and any method call
        // throws at pointer!! in uniffiClonePointer.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Lowers config and logger across the FFI and calls the native constructor. A failed status is
    // raised through KinesisException.ErrorHandler before any pointer reaches the primary
    // constructor.
    @Suppress("UNUSED")
    constructor(config: MetricsConfig, logger: NativeLogger) :
        this(
    
    UniffiRustCallStatus().let { uniffiRustCallStatus ->
    UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_constructor_metricsservice_new(FfiConverterTypeMetricsConfig.lower(config),FfiConverterTypeNativeLogger.lower(logger),uniffiRustCallStatus)
        .also { uniffiCheckCallStatus(KinesisException.ErrorHandler, uniffiRustCallStatus) }
}
    )

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, and each running call adds one. Example: the owner
    // plus one running call gives 2. destroy drops it to 1, and that call's finally block drops it
    // to 0 and frees the native object.
    private val callCounter: AtomicLong = AtomicLong(1)
    val pointer: Pointer?
    val cleanable: UniffiCleaner.Cleanable

    // Captures only the pointer, not the wrapper, and runs the native free at most once, because
    // Cleanable.clean is reached only when the counter hits zero.
    class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_free_metricsservice(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    
    /**
     * Returns a new pointer to the Rust object, cloned for a single call.
     */
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // Throws NullPointerException for instances built with NoPointer.
        val clonedPointer = UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_clone_metricsservice(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedPointer
    }

    
    // Synchronized, but destroy's compareAndSet is what makes a second close a no-op.
    @Synchronized
    override fun close() {
        this.destroy()
    }
    
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Keeps the Rust object alive while the block runs with a cloned pointer.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Retries whenever another thread changes the counter between get and compareAndSet. A
        // value of 0 means already freed, and Long.MAX_VALUE means c + 1 would overflow.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        try {
            // Cloning happens only after the increment, so the native object cannot be freed
            // between the counter check and the call.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    override fun cacheRecordCount(): kotlin.Long {
    // The native call returns a raw value that FfiConverterLong.lift turns into a Kotlin Long.
    return FfiConverterLong.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val count = UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_cache_record_count(it, uniffiRustCallStatus)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    count
    }
    )
    }
    
    override fun cacheSizeBytes(): kotlin.Long {
    return FfiConverterLong.lift(
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    val size = UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_cache_size_bytes(it, uniffiRustCallStatus)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    size
    }
    )
    }
    
    override fun flush() = 
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_flush(it, uniffiRustCallStatus)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    }
    
    override fun onBackground() = 
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_background(it, uniffiRustCallStatus)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    }
    
    override fun onForeground() = 
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_foreground(it, uniffiRustCallStatus)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    }
    
    override fun onLogout() = 
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_on_logout(it, uniffiRustCallStatus)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, uniffiRustCallStatus)
    }
    
    override fun record(records: List<MetricRecord>) = 
    callWithPointer {
    val uniffiRustCallStatus = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_amzn_atoz_mobile_native_commons_fn_method_metricsservice_record(it, FfiConverterSequenceTypeMetricRecord.lower(records),uniffiRustCallStatus)
    // Unlike the other methods, errors here are raised through KinesisException.ErrorHandler
    // rather than the null handler.
    uniffiCheckCallStatus(KinesisException.ErrorHandler, uniffiRustCallStatus)
    }

    companion object

}
