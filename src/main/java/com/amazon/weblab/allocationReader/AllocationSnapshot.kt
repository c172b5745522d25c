/*
 * Loads one allocation flatbuffer from disk at construction and answers weblab allocation lookups
 * against it. The constructor reads the file, records the seed, row strides and row count, and
 * slices the slot table, condition lists, program and allocation regions into little-endian
 * buffers. A lookup hashes the alias to find its slot row by linear probing, then walks the row's
 * condition-list descriptors. It hands each program to the shared ByteCodeEngine, whose packed
 * result points into the allocation region. Any load failure leaves loadedSuccess false, and every
 * lookup then returns the empty allocation without reading the buffers.
 */
package com.amazon.weblab.allocationReader

import android.util.Log

import com.amazon.weblab.ApplicationAttributes
import com.amazon.weblab.allocationReader.flatbuffer.AllocationFile
import com.amazon.weblab.allocationReader.flatbuffer.WeblabAllocation
import com.amazon.weblab.util.XxHash64

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import com.amazon.weblab.util.ErrorReporter
import com.google.flatbuffers.FlatBufferBuilder

/**
 * A loaded view of one allocation flatbuffer file and the slot-resolution
 * logic over it.
 *
 * An unreadable or corrupt allocation file yields a snapshot with
 * [loadedSuccess] false instead of throwing.
 */
class AllocationSnapshot(
    private val workingDirectory: String,
    private val fileName: String,
    private val clientAttributes: ApplicationAttributes
) {

    private var snapshot: AllocationFile = EMPTY_ALLOCATION_FILE
    /**
     * The engine is built while snapshot still holds the empty file. The constructor passes in the
     * parsed file through setAllocationFile, so that call must come after snapshot is assigned.
     */
    private val byteCodeEngine = ByteCodeEngine(clientAttributes, snapshot)
    /**
     * All four region buffers start as the shared zero-length buffer and are replaced only during
     * a parse. Lookups check loadedSuccess before reading any of them.
     */
    private var slotTableBuf: ByteBuffer = EMPTY_BUF
    private var conditionListsBuf: ByteBuffer = EMPTY_BUF
    private var programBuf: ByteBuffer = EMPTY_BUF
    private var allocationBuf: ByteBuffer = EMPTY_BUF

    /**
     * The latest activation id read from the allocation file's dynamic config.
     * null when the key is absent from a loaded file; empty until a file is
     * loaded.
     */
    var activationId: String? = ""
        private set
    /**
     * Each thread gets one reusable accessor, so concurrent lookups don't overwrite each other's
     * result.
     */
    private val weblabAllocation: ThreadLocal<WeblabAllocation> = object : ThreadLocal<WeblabAllocation>() {
        override fun initialValue(): WeblabAllocation = WeblabAllocation()
    }
    private var seed: Long = 0
    /**
     * A slot row is 8 fingerprint bytes, then slotRunsAtStride bytes of condition-list offset,
     * then a 1-byte run count. With a stride of 12, the offset field is 3 bytes.
     */
    private var slotRowStride = 0
    private var slotRunsAtStride = 0
    /**
     * This is the slot-table byte length divided by the stride. For example, 120 bytes at stride
     * 12 gives 10 rows.
     */
    private var slotRows = 0
    /**
     * A condition-list descriptor is an offset of conditionListProgramAtStride bytes followed by a
     * 1-byte program length.
     */
    private var conditionListStride = 0
    private var conditionListProgramAtStride = 0

    /**
     * Whether this snapshot loaded valid allocation data from disk. When false
     * every allocation lookup degrades to [EMPTY_WEBLAB_ALLOCATION].
     */
    var loadedSuccess = false
        private set

    /**
     * Slot the (weblabAlias) maps to, or [SLOT_NOT_FOUND].
     *
     * The 8 bytes at the top of each slot row hold the XXH64(weblabAlias, seed)
     * fingerprint, little-endian. The row then holds the offset of its
     * condition lists and their count.
     *
     * The starting slot is the unsigned fingerprint modulo the row count, and
     * rows are probed linearly from there. A stored fingerprint of 0 marks an
     * empty row and ends the search.
     */
    internal fun getSlotRow(weblabAlias: String): Int {
        if (!loadedSuccess || slotRows <= 0) {
            return SLOT_NOT_FOUND
        }

        // remainderUnsigned keeps the start slot in 0 until slotRows even when the fingerprint's
        // top bit is set. For example, a fingerprint of -1 with 10 rows starts at slot 5, because
        // 2^64-1 mod 10 is 5.
        val fingerprint: Long = XxHash64.hashAscii(weblabAlias, seed.toULong()).toLong()
        val startSlot: Int = java.lang.Long.remainderUnsigned(
            fingerprint,
            slotRows.toLong()
        ).toInt()

        // There are at most slotRows probes, so a table with no empty row still ends with
        // SLOT_NOT_FOUND. The modulo wraps from the last row back to row 0.
        for (i in 0 until slotRows) {
            val slot: Int = (startSlot + i) % slotRows
            val storedFp: Long = readByteBufferLong(
                slotTableBuf,
                slot * slotRowStride,
                SLOT_FINGERPRINT_LENGTH
            )
            if (storedFp == 0L) {
                return SLOT_NOT_FOUND
            }
            if (storedFp == fingerprint) {
                return slot
            }
        }
        return SLOT_NOT_FOUND
    }

    /**
     * The [WeblabAllocation] for ([weblabAlias], [marketplace]) against this
     * snapshot: resolve the slot, run each of its condition-list programs in
     * order against the per-call marketplace, and return the result of the first
     * program that matches. A missing alias or no matching program yields
     * [EMPTY_WEBLAB_ALLOCATION].
     *
     * The result is a thread-local flyweight over the snapshot's allocation
     * region, reused by the next call on the same thread.
     */
    fun getWeblabAllocation(weblabAlias: String, marketplace: String): WeblabAllocation {
        if (!loadedSuccess) {
            return EMPTY_WEBLAB_ALLOCATION
        }

        val row: Int = getSlotRow(weblabAlias)
        if (row < 0) {
            return EMPTY_WEBLAB_ALLOCATION
        }

        // The condition-list offset follows the row's 8-byte fingerprint; its
        // width is the slot stride minus the fingerprint and the 1-byte run
        // count.
        val slotRowBase: Int = row * slotRowStride
        val conditionMetaOffset: Int = readByteBufferInt(
            slotTableBuf,
            slotRowBase + SLOT_FINGERPRINT_LENGTH,
            slotRunsAtStride
        )
        val conditionRunCount: Int = readByteBufferInt(
            slotTableBuf,
            slotRowBase + SLOT_FINGERPRINT_LENGTH + slotRunsAtStride,
            SLOT_RUN_COUNT_LENGTH
        )

        // Descriptors are tried in stored order and the first matching program wins, so their
        // order in the file sets precedence.
        for (runIndex in 0 until conditionRunCount) {
            val descriptorBase: Int = conditionMetaOffset + runIndex * conditionListStride
            val programWordOffset: Int = readByteBufferInt(
                conditionListsBuf,
                descriptorBase,
                conditionListProgramAtStride
            )
            val programLength: Int = readByteBufferInt(
                conditionListsBuf,
                descriptorBase + conditionListProgramAtStride,
                CONDITION_LIST_ROW_COUNT_LENGTH
            )

            // Program offsets are in 4-byte words.
            val match: Long = byteCodeEngine.run(
                programBuf,
                marketplace,
                programWordOffset * 4,
                programLength
            )
            if (match != ByteCodeEngine.NO_MATCH) {
                // The high half of the packed result is a byte position in allocationBuf that
                // holds a 32-bit relative offset. Adding that offset to the position gives the
                // start of the WeblabAllocation table.
                val allocationStart: Int = ByteCodeEngine.unpackOffset(match)
                val payloadRelative: Int = allocationBuf.getInt(allocationStart)
                val payloadAbsolute: Int = allocationStart + payloadRelative
                return weblabAllocation.get().__assign(payloadAbsolute, allocationBuf)
            }
        }
        return EMPTY_WEBLAB_ALLOCATION
    }

    /**
     * Read a little-endian unsigned integer of [length] (1, 2, 3, or 4) bytes
     * at absolute position [position].
     */
    private fun readByteBufferInt(buf: ByteBuffer, position: Int, length: Int): Int {
        // Every case depends on the LITTLE_ENDIAN order that sliceLE sets. For length 3 with bytes
        // 01 02 03, the short gives 0x0201 and the third byte adds 0x030000, giving 0x030201.
        return when (length) {
            1 -> buf.get(position).toInt() and 0xFF
            2 -> buf.getShort(position).toInt() and 0xFFFF
            3 -> {
                val lo: Int = buf.getShort(position).toInt() and 0xFFFF
                val hi: Int = (buf.get(position + 2).toInt() and 0xFF) shl 16
                lo or hi
            }

            4 -> buf.getInt(position)
            else -> 0
        }
    }

    /**
     * Read a little-endian unsigned integer of [length] (1-8) bytes at absolute
     * position [position]. Slot fingerprints use 8 bytes.
     */
    private fun readByteBufferLong(buf: ByteBuffer, position: Int, length: Int): Long {
        // Lengths up to 4 reuse readByteBufferInt and mask to 32 bits, so a 4-byte value is never
        // sign-extended. Lengths 5 to 7 combine a 4-byte low word with higher pieces shifted into
        // place.
        if (length in 0..4) {
            return readByteBufferInt(buf, position, length).toLong() and 0xFFFFFFFFL
        }
        if (length == 5) {
            val lo: Long = buf.getInt(position).toLong() and 0xFFFFFFFFL
            val hi: Long = (buf.get(position + 4).toLong() and 0xFFL) shl 32
            return lo or hi
        }
        if (length == 6) {
            val lo: Long = buf.getInt(position).toLong() and 0xFFFFFFFFL
            val hi: Long = (buf.getShort(position + 4).toLong() and 0xFFFFL) shl 32
            return lo or hi
        }
        if (length == 7) {
            val lo: Long = buf.getInt(position).toLong() and 0xFFFFFFFFL
            val mid: Long = (buf.getShort(position + 4).toLong() and 0xFFFFL) shl 32
            val hi: Long = (buf.get(position + 6).toLong() and 0xFFL) shl 48
            return lo or mid or hi
        }
        if (length == 8) {
            return buf.getLong(position)
        }
        return 0L
    }

    /**
     * Slices [buf] (or falls back to [EMPTY_BUF]) and sets LITTLE_ENDIAN order,
     * since a slice does not keep the source buffer's byte order and the
     * multi-byte reads here are byte-order sensitive.
     */
    private fun sliceLE(buf: ByteBuffer?): ByteBuffer {
        return (buf?.slice() ?: EMPTY_BUF)
            .order(ByteOrder.LITTLE_ENDIAN)
    }

    /** Validates the inputs and loads [fileName] from [workingDirectory]. Fails
     * if the directory, the file name or the app version is empty. **/
    init {

        if (workingDirectory.isEmpty()) {
            throw IllegalArgumentException("working directory cannot be null or empty")
        }

        if (fileName.isEmpty()) {
            throw IllegalArgumentException("file name cannot be null or empty")
        }

        if (clientAttributes.appVersion.isEmpty()) {
            throw IllegalArgumentException("appVersion cannot be null or empty")
        }

        val file = File(workingDirectory, fileName)

        // If the file is missing or unreadable, the constructor only logs, and every field keeps
        // its empty default.
        if (file.exists() && file.canRead()) {
            try {
                val bytes = file.readBytes()
                // The whole file is read into memory and wrapped little-endian, which is the
                // flatbuffer byte order. Every slice below is a view over this same array.
                snapshot = AllocationFile.getRootAsAllocationFile(
                    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                )

                seed = snapshot.seed()

                slotRowStride = snapshot.slotStride()
                // Here 9 is the 8-byte fingerprint plus the 1-byte run count, and the rest of the
                // stride is the width of the condition-list offset.
                slotRunsAtStride = snapshot.slotStride() - 9
                // A stride of 0 throws ArithmeticException here, and the generic catch logs it
                // with loadedSuccess still false.
                slotRows = snapshot.slotTableLength() / slotRowStride

                conditionListStride = snapshot.conditionListStride()
                // The last descriptor byte is the program length, so the offset takes the rest.
                conditionListProgramAtStride = conditionListStride - 1

                slotTableBuf = sliceLE(snapshot.slotTableAsByteBuffer())
                conditionListsBuf = sliceLE(snapshot.conditionListsAsByteBuffer())
                programBuf = sliceLE(snapshot.programAsByteBuffer())
                allocationBuf = sliceLE(snapshot.allocationsAsByteBuffer())

                // loadedSuccess is set last, so a throw anywhere above leaves lookups disabled
                // even if some fields were already overwritten.
                activationId = readActivationId()
                byteCodeEngine.setAllocationFile(snapshot)

                loadedSuccess = true
            } catch (e: IOException) {
                Log.e(TAG, "Error reading allocation file: " + e.message, e)
            } catch (e: Exception) {
                Log.e(TAG, "Error processing allocation flatbuffer data: " + e.message, e)
            }
        } else {
            Log.e(TAG, "Allocation file does not exist or cannot be read: " + file.absolutePath)
        }
    }

    /**
     * Reads the activation id from this allocation file's dynamic config.
     * Returns null, and reports it, when the key is absent.
     */
    private fun readActivationId(): String? {
        // Keys and values are parallel vectors, so the value at the matching key's index is
        // returned. If a key repeats, the first match wins.
        val n: Int = snapshot.configKeysLength()
        for (i in 0 until n) {
            if (ACTIVATION_ID_KEY == snapshot.configKeys(i)) {
                return snapshot.configValues(i)
            }
        }

        ErrorReporter.report("Activation id key '!latest-activation-id' not found in allocation file dynamic config")
        return null
    }

    companion object {
        private const val TAG = "AllocationReader"

        /** Returned when no slot row matches. */
        const val SLOT_NOT_FOUND: Int = -1
        private const val SLOT_FINGERPRINT_LENGTH: Int = 8

        // Dynamic config key holding the activation id.
        private const val ACTIVATION_ID_KEY = "!latest-activation-id"

        // Width of the run count in a slot row.
        private const val SLOT_RUN_COUNT_LENGTH: Int = 1
        /** Fixed-width row-count field of a condition-list descriptor. */
        private const val CONDITION_LIST_ROW_COUNT_LENGTH: Int = 1

        // Empty accessors used when no file is loaded or no allocation matches.
        val EMPTY_ALLOCATION_FILE: AllocationFile
        val EMPTY_WEBLAB_ALLOCATION: WeblabAllocation

        init {
            // No fields are written, so every accessor on this table returns its flatbuffer
            // default and every vector length reads as 0.
            var builder = FlatBufferBuilder(0)
            AllocationFile.startAllocationFile(builder)
            val allocationFileWithoutData: Int = AllocationFile.endAllocationFile(builder)
            AllocationFile.finishAllocationFileBuffer(builder, allocationFileWithoutData)
            builder.finished()
            EMPTY_ALLOCATION_FILE = AllocationFile.getRootAsAllocationFile(builder.dataBuffer())

            builder = FlatBufferBuilder(0)
            WeblabAllocation.startWeblabAllocation(builder)
            val weblabAllocationWithoutData: Int = WeblabAllocation.endWeblabAllocation(builder)
            builder.finish(weblabAllocationWithoutData)
            builder.finished()
            EMPTY_WEBLAB_ALLOCATION = WeblabAllocation.getRootAsWeblabAllocation(builder.dataBuffer())
        }

        /** Zero-length LITTLE_ENDIAN buffer used before a file is loaded. */
        private val EMPTY_BUF: ByteBuffer =
            ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN)
    }
}
