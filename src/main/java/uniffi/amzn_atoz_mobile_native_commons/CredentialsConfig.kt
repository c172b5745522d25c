/*
 * Mutable value pairing an identity pool id with a region.
 */
package uniffi.amzn_atoz_mobile_native_commons

data class CredentialsConfig (
    var identityPoolId: kotlin.String
    , var region: kotlin.String
) {
    companion object
}
