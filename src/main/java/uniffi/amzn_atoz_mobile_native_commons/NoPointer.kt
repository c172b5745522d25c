package uniffi.amzn_atoz_mobile_native_commons

/**
 * @suppress
 */
object NoPointer
