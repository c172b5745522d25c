/*
 * Interprets the compiled condition programs stored in an allocation flatbuffer for one client.
 * The client's app and OS version strings are split into numeric chunks once, at construction,
 * while the allocation file can be swapped later through setAllocationFile. run decodes 32-bit
 * instructions one at a time and moves values between registers. For each JCF it calls
 * evaluateJCF, which compares a client attribute or the call's marketplace against a version or
 * symbol entry chosen by a register's value. Each thread keeps its own register file and version
 * accessor, so concurrent runs don't share registers.
 */
package com.amazon.weblab.allocationReader

import com.amazon.weblab.ApplicationAttributes
import com.amazon.weblab.allocationReader.flatbuffer.AllocationFile
import com.amazon.weblab.allocationReader.flatbuffer.VersionChunks

import java.nio.ByteBuffer

import kotlin.math.min

/**
 * Evaluator for the allocation flatbuffer's compiled condition-list programs.
 *
 * Each program is a sequence of 32-bit instructions. The top 4 bits are the
 * op-code:
 *
 * - MOV_i `imm24 -> r`: r = imm24 (zero-extend)
 * - MOV_r `a -> r`: r = a
 * - JCF_r `symbol comparator a offset`: if the condition [a = symbol
 * comparator] does not hold, skip the next offset words (fall through)
 * - RET_i `imm20 imm8`: return the packed (offset, length)
 * - RET_r `a b`: return packed (a, b)
 *
 * The operand nibbles index a 16-slot register file. Jumps only go forward, so
 * every program run terminates.
 *
 * Returns [NO_MATCH] when the program falls off the program slice without a RET
 * (a `false` condition list), has an out-of-range symbol or comparator, or
 * encounters an op-code this evaluator does not implement.
 *
 * The `regs` and `versionScratch` thread locals give each thread its own
 * working set.
 */
class ByteCodeEngine(
    private val clientAttributes: ApplicationAttributes,
    allocationFile: AllocationFile,
) {

    /**
     * Every version and symbol comparison reads this field, so runs use whichever file was set
     * most recently.
     */
    private var allocationFile: AllocationFile = allocationFile

    // One register per 4-bit register index.
    private val regs: ThreadLocal<LongArray> = object : ThreadLocal<LongArray>() {
        override fun initialValue(): LongArray = LongArray(16)
    }
    /**
     * These are parsed once. An empty result makes every comparison on that version false.
     */
    private var appVersionChunks = parseVersionChunks(clientAttributes.appVersion)
    private var osVersionChunks = parseVersionChunks(clientAttributes.osVersion)
    private val versionScratch: ThreadLocal<VersionChunks> = object : ThreadLocal<VersionChunks>() {
        override fun initialValue(): VersionChunks = VersionChunks()
    }

    companion object {
        const val JCF_r = 0
        const val MOV_i = 3
        const val MOV_r = 2
        const val RET_i = 7
        const val RET_r = 6
        private const val MAX_SYMBOL = 4
        private const val MAX_COMPARATOR = 9
        private const val ROW_BYTES = 4

        // returned if the program doesn't find a match
        const val NO_MATCH = -1L

        // Comparators for a JCF condition; the unsigned forms only differ when
        // comparing version chunks.
        const val CMP_EQ = 0
        const val CMP_NE = 1
        const val CMP_LT = 2
        const val CMP_LE = 3
        const val CMP_GT = 4
        const val CMP_GE = 5
        const val CMP_LT_UNSIGNED = 6
        const val CMP_LE_UNSIGNED = 7
        const val CMP_GT_UNSIGNED = 8
        const val CMP_GE_UNSIGNED = 9

        const val APP_VERSION = 0

        /**
         * Offset goes in the high 32 bits and length in the low 32, which unpackOffset and
         * unpackLength reverse. For example, pack(5, 3) is 0x0000000500000003.
         */
        fun pack(offset: Int, length: Int): Long {
            return (offset.toLong() shl 32) or (length.toLong() and 0xFFFFFFFFL)
        }

        const val OS_VERSION = 1

        const val MARKETPLACE = 2
        /**
         * This uses the same layout as the Int overload, but both inputs are first cut to their
         * low 32 bits.
         */
        fun pack(offset: Long, length: Long): Long {
            return ((offset and 0xFFFFFFFFL) shl 32).or(length and 0xFFFFFFFFL)
        }

        const val OS_NAME = 3
        const val APP_NAME = 4

        // For RET
        fun unpackLength(packed: Long): Int {
            return packed.toInt()
        }

        fun unpackOffset(packed: Long): Int {
            return (packed shr 32).toInt()
        }
    }

    /**
     * Evaluate the program at ([base], [length]) in [buf] against
     * [runtimeMarketplace]. Returns the packed (offset, length) of the
     * allocation on a match, or [NO_MATCH].
     */
    fun run(buf: ByteBuffer, runtimeMarketplace: String, base: Int, length: Int): Long {
        val limit = buf.limit()
        val regs = this.regs.get()

        // length counts 4-byte instructions, so end is a byte position.
        val end = base + length * ROW_BYTES
        var p = base
        var safeEnd = end
        // Clamping to limit - 3 keeps every getInt inside the buffer. With limit 16 and end 40,
        // safeEnd is 13, so the instructions at 0, 4, 8 and 12 are read. Without a RET among them,
        // the run returns NO_MATCH.
        if (end >= limit - 3) {
            safeEnd = limit - 3
        }
        while (p < safeEnd) {
            val instruction = buf.getInt(p)
            p += 4
            when (instruction ushr 28) {
                // Both registers are cut to 32 bits: the first becomes the offset half and the
                // second the length half.
                RET_r -> return (regs[(instruction ushr 24) and 0xF] and 0xFFFFFFFFL shl 32) or
                        (regs[(instruction ushr 20) and 0xF] and 0xFFFFFFFFL)

                // Bits 8-27 hold a 20-bit offset (at most 1,048,575) and bits 0-7 an 8-bit length
                // (at most 255).
                RET_i -> return ((instruction ushr 8) and 0xFFFFF).toLong() shl 32 or
                        ((instruction and 0xFF).toLong() and 0xFFFFFFFFL)

                MOV_i -> regs[(instruction ushr 24) and 0xF] = (instruction and 0xFFFFFF).toLong()
                MOV_r -> regs[(instruction ushr 24) and 0xF] = regs[(instruction ushr 20) and 0xF]
                JCF_r -> {
                    // The symbol sits in bits 20-27, the comparator in 16-19, the register index
                    // in 12-15 and the skip count in 0-11.
                    val symbol = (instruction ushr 20) and 0xFF
                    val comparator = (instruction ushr 16) and 0xF
                    val a = (instruction ushr 12) and 0xF
                    // The skip count is unsigned 12 bits, so a false condition jumps forward up to
                    // 4,095 instructions. A jump past the end leaves the loop and yields NO_MATCH.
                    val off = instruction and 0xFFF
                    if (symbol > MAX_SYMBOL || comparator > MAX_COMPARATOR) {
                        return NO_MATCH
                    }
                    // regs[a] is read as the index of the version or symbol entry to compare
                    // against. A true condition falls through to the next instruction.
                    if (!evaluateJCF(symbol, comparator, regs[a], runtimeMarketplace)) {
                        p += off * ROW_BYTES
                    }
                }

                else -> return NO_MATCH
            }
        }
        return NO_MATCH
    }

    fun setAllocationFile(allocationFile: AllocationFile) {
        this.allocationFile = allocationFile
    }

    /**
     * Compares a client attribute or the marketplace with referenced values in
     * the allocation flatbuffer
     */
    private fun evaluateJCF(symbol: Int, comparator: Int, a: Long, runtimeMarketplace: String): Boolean {
        // The register is truncated to Int. The compare functions reject an out-of-range index and
        // return false.
        val referenceIndex = a.toInt()
        return when (symbol) {
            APP_VERSION -> compareVersion(appVersionChunks, referenceIndex, comparator)
            OS_VERSION -> compareVersion(osVersionChunks, referenceIndex, comparator)
            MARKETPLACE -> compareSymbol(runtimeMarketplace, referenceIndex, comparator)
            OS_NAME -> compareSymbol(clientAttributes.os, referenceIndex, comparator)
            APP_NAME -> compareSymbol(clientAttributes.appId, referenceIndex, comparator)
            else -> false
        }
    }

    /**
     * Compares [lhs] chunks against version entry [versionRef] chunk by chunk
     * (unsigned for the unsigned comparators); if all shared chunks are exactly
     * equal, decides by count (the longer one sorts greater).
     */
    private fun compareVersion(lhs: LongArray, versionRef: Int, comparator: Int): Boolean {
        // A bad index or an empty client version makes the condition false for every comparator,
        // including CMP_NE.
        if (versionRef < 0 || versionRef >= allocationFile.versionsLength() || lhs.isEmpty()) {
            return false
        }

        val table = allocationFile.versions(versionScratch.get(), versionRef)
        val rhsSize = table.chunksLength()
        val unsigned = isUnsignedComparator(comparator)

        var cmp = 0
        val shared = min(lhs.size, rhsSize)
        // The first differing chunk decides. Under the unsigned forms a negative chunk sorts above
        // every non-negative one, so -1 against 5 is less when signed but greater when unsigned.
        for (i in 0 until shared) {
            val l = lhs[i]
            val r = table.chunks(i)
            if (l != r) {
                cmp = if (unsigned) java.lang.Long.compareUnsigned(l, r) else l.compareTo(r)
                break
            }
        }
        // Only a tie on every shared chunk falls back to the chunk count. Client 1.2 against
        // reference 1.2.0 gives cmp < 0, so CMP_LT holds.
        if (cmp == 0) {
            cmp = lhs.size.compareTo(rhsSize)
        }

        return applyComparator(comparator, cmp)
    }

    /**
     * Orders a client-dimension string against symbol entry [symbolRef].
     */
    private fun compareSymbol(lhs: String, symbolRef: Int, comparator: Int): Boolean {
        if (symbolRef < 0 || symbolRef >= allocationFile.symbolsLength()) {
            return false
        }
        val rhs = allocationFile.symbols(symbolRef)
        // String.compareTo orders by UTF-16 code units and is case-sensitive. applyComparator uses
        // only its sign, so the signed and unsigned forms behave the same here.
        return applyComparator(comparator, lhs.compareTo(rhs))
    }

    /**
     * [cmp] is the signed 3-way result of the client value compared to the
     * referenced value.
     */
    private fun applyComparator(comparator: Int, cmp: Int): Boolean {
        return when (comparator) {
            CMP_EQ -> cmp == 0
            CMP_NE -> cmp != 0
            CMP_LT, CMP_LT_UNSIGNED -> cmp < 0
            CMP_LE, CMP_LE_UNSIGNED -> cmp <= 0
            CMP_GT, CMP_GT_UNSIGNED -> cmp > 0
            CMP_GE, CMP_GE_UNSIGNED -> cmp >= 0
            else -> false
        }
    }

    /**
     * [CMP_LT_UNSIGNED] and the comparators above it are the unsigned forms.
     */
    private fun isUnsignedComparator(comparator: Int): Boolean {
        return comparator >= CMP_LT_UNSIGNED
    }

    /**
     * Tokenize [version] on '.', trimming whitespace, then parse each chunk as
     * a base-10 Int64. Empty and non-numeric chunks are skipped.
     */
    private fun parseVersionChunks(version: String): LongArray {
        val parsedVersion = mutableListOf<Long>()
        // For example, " 1 .2.x.3" yields [1, 2, 3] and an empty string yields an empty array. A
        // leading minus is accepted, so "-1" parses as -1.
        val chunks = version.split('.')
        for (chunk in chunks) {
            chunk.trim().toLongOrNull()?.let {
                parsedVersion.add(it)
            }
        }

        return parsedVersion.toLongArray()
    }

}
