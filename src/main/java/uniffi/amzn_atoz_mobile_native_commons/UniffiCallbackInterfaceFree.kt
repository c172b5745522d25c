/*
 * JNA callback signature that native code calls with a Long handle to release it.
 */
package uniffi.amzn_atoz_mobile_native_commons

internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    @Throws(InternalException::class)
    fun callback(handle: Long)
}
