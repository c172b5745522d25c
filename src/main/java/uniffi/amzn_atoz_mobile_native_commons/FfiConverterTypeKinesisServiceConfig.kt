/*
 * Converts a KinesisServiceConfig to and from a byte buffer. Its single streamName string is the
 * whole encoding, so read, write and allocationSize all delegate to FfiConverterString.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer

object FfiConverterTypeKinesisServiceConfig : FfiConverterRustBuffer<KinesisServiceConfig> {
    override fun read(buf: ByteBuffer): KinesisServiceConfig {
        return KinesisServiceConfig(
            streamName = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: KinesisServiceConfig) =
        (FfiConverterString.allocationSize(value.streamName))

    override fun write(value: KinesisServiceConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.streamName, buf)
    }
}
