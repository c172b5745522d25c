/*
 * Releases resources. The companion destroys any Disposable arguments in one call.
 */
package uniffi.amzn_atoz_mobile_native_commons

interface Disposable {
    fun destroy()
    companion object {
        // Nulls and non-Disposable arguments are skipped. An exception from one destroy stops the
        // ones after it.
        fun destroy(vararg args: Any?) {
            args.filterIsInstance<Disposable>()
                .forEach(Disposable::destroy)
        }
    }
}
