/*
 * Turns a weblab name that begins with a digit into a short alias. The alias is the text after the
 * last underscore, then an underscore, then four letters chosen from a 20-consonant alphabet by
 * the name's XxHash64 with seed 0. Names not starting with a digit are returned unchanged. Empty
 * names, and digit-led names without an underscore, give INVALID_ALIAS.
 */
package com.amazon.weblab.assignment

import com.amazon.weblab.util.XxHash64

object WeblabAlias {
    private val ENCODE_ALPHABET: CharArray =
        charArrayOf('B', 'C', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'V', 'W', 'X', 'Z')

    private const val ENCODE_ALPHABET_LENGTH: ULong = 20uL
    private const val ALIAS_LENGTH = 4
    const val INVALID_ALIAS = "INVALID_ALIAS"

    fun convertToAlias(weblabNameOrAlias: String): String {
        with(weblabNameOrAlias)
        {
            return when {
                isEmpty() -> INVALID_ALIAS

                // only names starting with a digit are converted
                !Character.isDigit(first()) -> weblabNameOrAlias

                else -> {
                    val separatorIndex: Int = lastIndexOf('_')
                    when {
                        separatorIndex < 0 -> {
                            INVALID_ALIAS
                        }

                        else -> {
                            val aliasPrefixStart: Int = separatorIndex + 1
                            val aliasPrefixLength: Int = length - aliasPrefixStart
                            // Room for the suffix, one separator and ALIAS_LENGTH code letters; a
                            // name ending in '_' yields just '_' plus four letters.
                            val aliasPostfix = CharArray(aliasPrefixLength + ALIAS_LENGTH + 1)
                            weblabNameOrAlias.toCharArray(
                                aliasPostfix,
                                0,
                                aliasPrefixStart,
                                length
                            )
                            aliasPostfix[aliasPrefixLength] = '_'

                            var hcode: ULong = XxHash64.hashAscii(weblabNameOrAlias, 0uL)
                            val from = aliasPrefixLength + 1
                            // Writes the hash in base 20, least significant digit first, so only
                            // the hash modulo 160000 decides the four-letter code.
                            for (i in 0 until ALIAS_LENGTH) {
                                val rem: ULong = hcode % ENCODE_ALPHABET_LENGTH
                                aliasPostfix[from + i] = ENCODE_ALPHABET[rem.toInt()]
                                hcode /= ENCODE_ALPHABET_LENGTH
                            }
                            String(
                                aliasPostfix
                            )
                        }
                    }
                }
            }
        }
    }
}
