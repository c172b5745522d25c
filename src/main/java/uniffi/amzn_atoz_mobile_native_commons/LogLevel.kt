/*
 * Lists log severities; declaration order gives ordinals DEBUG=0 through ERROR=3.
 */
package uniffi.amzn_atoz_mobile_native_commons

enum class LogLevel {
    
    DEBUG,
    INFO,
    WARN,
    ERROR;
    companion object
}
