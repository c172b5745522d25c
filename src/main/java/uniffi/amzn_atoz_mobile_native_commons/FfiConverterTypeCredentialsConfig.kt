/*
 * Encodes a CredentialsConfig as identityPoolId followed by region, each a length-prefixed UTF-8
 * string. read, allocationSize and write must list the fields in this same order, since the bytes
 * carry no field names and two strings would swap silently.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterTypeCredentialsConfig: FfiConverterRustBuffer<CredentialsConfig> {
    override fun read(buf: ByteBuffer): CredentialsConfig {
        return CredentialsConfig(
            identityPoolId = FfiConverterString.read(buf),
            region = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: CredentialsConfig) = (
            FfiConverterString.allocationSize(value.identityPoolId) +
            FfiConverterString.allocationSize(value.region)
    )

    override fun write(value: CredentialsConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.identityPoolId, buf)
        FfiConverterString.write(value.region, buf)
    }
}
