/*
 * Declares a JNA structure whose field order, len then data, fixes its native layout; ByValue
 * passes it by value.
 */
package uniffi.amzn_atoz_mobile_native_commons

import com.sun.jna.Pointer
import com.sun.jna.Structure

// Byte slice passed to native code as a length and a data pointer.
@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
