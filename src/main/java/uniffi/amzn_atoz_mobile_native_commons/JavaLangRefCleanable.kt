/*
 * Adapts a java.lang.ref.Cleaner.Cleanable to UniffiCleaner.Cleanable by delegating clean().
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.lang.ref.Cleaner

internal class JavaLangRefCleanable (
    val cleanable: Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
