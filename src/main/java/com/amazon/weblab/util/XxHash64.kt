/*
 * XXH64 of a string's ASCII bytes, as the allocation and overrides files key their entries.
 */
package com.amazon.weblab.util

import net.openhft.hashing.LongHashFunction

object XxHash64 {
    fun hashAscii(value: String, seed: ULong): ULong =
        LongHashFunction.xx(seed.toLong()).hashBytes(value.toByteArray(Charsets.US_ASCII)).toULong()
}
