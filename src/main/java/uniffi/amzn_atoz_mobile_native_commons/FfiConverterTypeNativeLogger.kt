/*
 * Binds NativeLogger to the shared callback-interface converter and adds no members.
 */
package uniffi.amzn_atoz_mobile_native_commons

object FfiConverterTypeNativeLogger: FfiConverterCallbackInterface<NativeLogger>() {
}
