/*
 * Converts Kotlin strings to and from UTF-8 bytes for crossing to the native side. lift and lower
 * move a whole string in its own RustBuffer, whose len holds the byte count. read and write
 * instead embed the string inside a larger buffer behind a 4-byte length prefix. toUtf8 is shared
 * by both writing paths.
 */
package uniffi.amzn_atoz_mobile_native_commons

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * @suppress
 */
public object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    // Note: we don't inherit from FfiConverterRustBuffer, because we use a
    // special encoding when lowering/lifting.  We can use `RustBuffer.len` to
    // store our length and avoid writing it out to the buffer.
    override fun lift(value: RustBuffer.ByValue): String {
        // The finally frees value even if copying or decoding throws, so lift takes ownership of
        // the buffer it is given.
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return String(byteArr, Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return String(byteArr, Charsets.UTF_8)
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        // The native buffer is sized from the encoded byte count, not the char count; for example,
        // "é" is 1 char but 2 bytes.
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // Worst case: three UTF-8 bytes per UTF-16 char, plus the 4-byte length prefix.
    override fun allocationSize(value: String): ULong {
        val sizeForLength = 4UL
        // A 10-char string reserves 4 + 30 = 34 bytes, even though ASCII text would encode to just
        // 10 bytes after the prefix.
        val sizeForString = value.length.toULong() * 3UL
        return sizeForLength + sizeForString
    }

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        // The prefix is the encoded byte length, not value.length, because read uses it to size
        // its byte array.
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }

    fun toUtf8(value: String): ByteBuffer {
        // Make sure we don't have invalid UTF-16, check for lone surrogates.
        return Charsets.UTF_8.newEncoder().run {
            // REPORT makes encode throw CharacterCodingException on a lone surrogate instead of
            // substituting a replacement character.
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }
    }
}
