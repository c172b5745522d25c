/*
 * Models Kinesis failures as a sealed class with one subclass per kind, so a when over
 * KinesisException can be exhaustive. Each subclass carries a reason string that its message
 * renders. The companion serves as the UniffiRustCallStatusErrorHandler, and its lift turns an
 * error RustBuffer into a KinesisException through FfiConverterTypeKinesisError.
 */
package uniffi.amzn_atoz_mobile_native_commons

sealed class KinesisException: Exception() {
    // Each variant is a nested class
    class PutRecords(
        val reason: kotlin.String
    ) : KinesisException() {
        /**
         * The base Exception() gets no message, so this getter supplies it; for example, reason
         * "timeout" gives "reason=timeout".
         */
        override val message
            get() = "reason=${ reason }"
    }
    
    class Flush(
        val reason: kotlin.String
    ) : KinesisException() {
        override val message
            get() = "reason=${ reason }"
    }
    
    class DiskFull(
        val reason: kotlin.String
    ) : KinesisException() {
        override val message
            get() = "reason=${ reason }"
    }
    
    class DiskCache(
        val reason: kotlin.String
    ) : KinesisException() {
        override val message
            get() = "reason=${ reason }"
    }
    
    class Credential(
        val reason: kotlin.String
    ) : KinesisException() {
        override val message
            get() = "reason=${ reason }"
    }
    
    class Serialization(
        val reason: kotlin.String
    ) : KinesisException() {
        override val message
            get() = "reason=${ reason }"
    }
    
    class Config(
        val reason: kotlin.String
    ) : KinesisException() {
        override val message
            get() = "reason=${ reason }"
    }
    
    class Runtime(
        val reason: kotlin.String
    ) : KinesisException() {
        override val message
            get() = "reason=${ reason }"
    }
    
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<KinesisException> {
        /**
         * Which subclass comes back depends only on what the converter reads from error_buf.
         */
        override fun lift(error_buf: RustBuffer.ByValue): KinesisException = FfiConverterTypeKinesisError.lift(error_buf)
    }
}
