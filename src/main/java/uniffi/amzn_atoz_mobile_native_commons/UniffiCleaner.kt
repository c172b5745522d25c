/*
 * Cleaner abstraction: register pairs an object with a Runnable, and Cleanable.clean runs that
 * task.
 */
package uniffi.amzn_atoz_mobile_native_commons

/**
 * The cleaner interface for Object finalization code.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }
    fun register(value: Any, cleanUpTask: Runnable): Cleanable
    
    companion object
}
