/*
 * Ends a conversion that met a value it cannot read: it throws, with the message given.
 */
package uniffi.amzn_atoz_mobile_native_commons

internal object ErrorReporter {
    fun report(message: String, cause: Throwable): Nothing = throw RuntimeException(message, cause)

    fun fail(message: String): Nothing = throw IllegalStateException(message)
}
