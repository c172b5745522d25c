/*
 * Encodes a DeviceContext as ten fields in a fixed order: eight strings, an optional userAgent,
 * then awsAccountId. The bytes hold no field names or separators, so read's constructor call,
 * allocationSize and write must keep an identical order. Moving any one field makes every later
 * field decode from the wrong offset.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceContext: FfiConverterRustBuffer<DeviceContext> {
    override fun read(buf: ByteBuffer): DeviceContext {
        // Kotlin evaluates these named arguments in the order written, so each read consumes the
        // next field from buf.
        return DeviceContext(
            appId = FfiConverterString.read(buf),
            appVersion = FfiConverterString.read(buf),
            bundleVersion = FfiConverterString.read(buf),
            clientId = FfiConverterString.read(buf),
            deviceMake = FfiConverterString.read(buf),
            deviceModel = FfiConverterString.read(buf),
            platformName = FfiConverterString.read(buf),
            platformVersion = FfiConverterString.read(buf),
            userAgent = FfiConverterOptionalString.read(buf),
            awsAccountId = FfiConverterString.read(buf),
        )
    }

    /**
     * Each string contributes 4 bytes plus three per char, an upper bound, so the buffer may be
     * larger than what write actually fills.
     */
    override fun allocationSize(value: DeviceContext) = (
            FfiConverterString.allocationSize(value.appId) +
            FfiConverterString.allocationSize(value.appVersion) +
            FfiConverterString.allocationSize(value.bundleVersion) +
            FfiConverterString.allocationSize(value.clientId) +
            FfiConverterString.allocationSize(value.deviceMake) +
            FfiConverterString.allocationSize(value.deviceModel) +
            FfiConverterString.allocationSize(value.platformName) +
            FfiConverterString.allocationSize(value.platformVersion) +
            FfiConverterOptionalString.allocationSize(value.userAgent) +
            FfiConverterString.allocationSize(value.awsAccountId)
    )

    override fun write(value: DeviceContext, buf: ByteBuffer) {
        FfiConverterString.write(value.appId, buf)
        FfiConverterString.write(value.appVersion, buf)
        FfiConverterString.write(value.bundleVersion, buf)
        FfiConverterString.write(value.clientId, buf)
        FfiConverterString.write(value.deviceMake, buf)
        FfiConverterString.write(value.deviceModel, buf)
        FfiConverterString.write(value.platformName, buf)
        FfiConverterString.write(value.platformVersion, buf)
        // userAgent is the only nullable field and goes through the optional converter, so its
        // encoding differs from the strings around it.
        FfiConverterOptionalString.write(value.userAgent, buf)
        FfiConverterString.write(value.awsAccountId, buf)
    }
}
