/*
 * Backs UniffiCleaner with java.lang.ref.Cleaner, wrapping each returned handle in
 * JavaLangRefCleanable.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()
    /**
     * cleanUpTask must not hold a reference to value, or value never becomes unreachable and the
     * task never runs.
     */
    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
