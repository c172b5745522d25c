/*
 * Mutable value describing the app and device. Only userAgent may be null, and equality and copy
 * come from the data class.
 */
package uniffi.amzn_atoz_mobile_native_commons

data class DeviceContext (
    var appId: kotlin.String
    , var appVersion: kotlin.String
    , var bundleVersion: kotlin.String
    , var clientId: kotlin.String
    , var deviceMake: kotlin.String
    , var deviceModel: kotlin.String
    , var platformName: kotlin.String
    , var platformVersion: kotlin.String
    , var userAgent: kotlin.String?
    , var awsAccountId: kotlin.String
) {
    companion object
}
