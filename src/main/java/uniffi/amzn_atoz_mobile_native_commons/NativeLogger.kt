/*
 * Callback interface through which native code emits log messages with a level and a tag.
 */
package uniffi.amzn_atoz_mobile_native_commons

interface NativeLogger {
    fun log(level: LogLevel, tag: kotlin.String, message: kotlin.String) 

    companion object
}
