/*
 * Defines an Exception subclass that carries only a message string.
 */
package uniffi.amzn_atoz_mobile_native_commons

class InternalException(message: String) : Exception(message)
