/*
 * Deterministically maps a subject to one of an experiment's weighted treatments and builds a
 * versioned token recording the result. computeTreatmentAssignment feeds three identifiers into a
 * per-thread SHA-1 digest and keeps 64 bits. assignTreatment then uses the upper 32 bits for the
 * exposure gate and the lower 32 bits to pick a treatment index. computeTreatmentAssignmentToken
 * serialises an assignment with a flatbuffer builder and prefixes a four-byte version header.
 */
package com.amazon.weblab.assignment

import com.amazon.weblab.assignment.flatbuffer.AmazonWeblabTreatmentToken
import java.security.MessageDigest
import com.google.flatbuffers.FlatBufferBuilder

object TreatmentAssigner {
    /**
     * Sentinel results are negative, so they never collide with a treatment index, which is always
     * zero or greater.
     */
    const val NO_RESULT: Int = -5
    const val INTERNAL_ERROR: Int = -2
    const val USER_ERROR: Int = -3
    const val THICK_CLIENT_NO_ALLOCATION: Int = -1020
    const val EXPOSURE_NOT_ENABLED: Int = -1
    /**
     * Exposure is counted in ten-thousandths: a level of 2500 admits about a quarter of hashes,
     * and 10000 or more admits all.
     */
    const val EXPOSURE_LEVEL_MAX_VALUE = 10000

    /**
     * MessageDigest instances carry internal state and are not thread-safe, so each thread gets
     * its own SHA-1 instance.
     */
    private val sha1Digest: ThreadLocal<MessageDigest> = object : ThreadLocal<MessageDigest>() {
        override fun initialValue(): MessageDigest   { return MessageDigest.getInstance("SHA-1") }
    }

    internal fun assignTreatment(hash: ULong, exposureLevel: Int, treatmentWeights: IntArray): Int {
        // EXPOSURE_NOT_ENABLED, or a level at or above the maximum, skips the gate. Example with
        // level 2500: upper bits 0x80000000 give (0x80000000 * 10000) >> 32 = 5000, which is not
        // below 2500, so the result is NO_RESULT.
        if (exposureLevel != EXPOSURE_NOT_ENABLED && exposureLevel < EXPOSURE_LEVEL_MAX_VALUE) {
            // scale the upper 32 bits of the hash to [0, EXPOSURE_LEVEL_MAX_VALUE)
            val exposureHash = (((hash shr 32) * EXPOSURE_LEVEL_MAX_VALUE.toULong()) shr 32).toInt()
            if (exposureHash >= exposureLevel) return NO_RESULT // the hash is outside the exposure level
        }

        var totalWeight: Long = 0
        for (weight in treatmentWeights) {
            totalWeight += weight.toLong()
        }

        // scale the lower 32 bits of the hash to [0, totalWeight)
        var remainder = (((hash and 0xffffffffuL) * totalWeight.toULong()) shr 32).toInt()
        for (i in treatmentWeights.indices) {
            val weight = treatmentWeights[i]
            if (remainder < weight) {
                return i // the hash is below the boundary - return the treatment
            } else {
                remainder -= weight
            }
        }

        // Reached when the array is empty or every weight is zero, since no remainder falls below
        // a zero boundary.
        return INTERNAL_ERROR
    }

    internal fun computeHash(
        experimentIdentifier: String,
        randomizationToken: ByteArray,
        assignmentIdentifier: String
    ): ULong {
        val digest = sha1Digest.get()
        // The digest is reused per thread, so it is reset first. Inputs then go in a fixed order;
        // changing that order changes every assignment.
        digest.reset()
        digest.update(experimentIdentifier.toByteArray(Charsets.UTF_8))
        digest.update(randomizationToken)
        digest.update(assignmentIdentifier.toByteArray(Charsets.UTF_8))
        val hash = digest.digest()
        var result: ULong = 0uL
        // the last 8 bytes of the SHA-1 digest, big-endian
        for (i in 12 until 20) {
            // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
            result = (result shl 8) or (hash[i].toULong() and 0xffuL)
        }
        return result
    }

    fun computeTreatmentAssignment(
        experimentIdentifier: String,
        assignmentIdentifier: String,
        randomizationToken: ByteArray,
        exposureLevel: Int,
        treatmentWeights: IntArray
    ): Int {
        if (exposureLevel == 0) return NO_RESULT


        return assignTreatment(
            computeHash(
                experimentIdentifier,
                randomizationToken,
                assignmentIdentifier
            ), exposureLevel, treatmentWeights
        )
    }

    private val VERSION_HEADER = byteArrayOf(0, 0, 0, 1)

    fun computeTreatmentAssignmentToken(
        weblabAlias: String,
        treatment: Int,
        activationId: String,
        marketplaceId: String,
        sessionId: String,
        customerId: String,
        randomizationType: Byte
    ): ByteArray {
        val builder = FlatBufferBuilder(1024)
        val weblabAliasOffset: Int = builder.createString(weblabAlias)
        val activationIdOffset: Int = builder.createString(activationId)
        val marketplaceIdOffset: Int = builder.createString(marketplaceId)
        val sessionIdOffset: Int = when {
            // An empty session or customer identifier is passed as offset 0 instead of an encoded
            // empty string.
            sessionId.length > 0 -> {
                builder.createString(sessionId)
            }

            else -> 0
        }
        val customerIdOffset: Int = when {
            customerId.length > 0 -> {
                builder.createString(customerId)
            }

            else -> 0
        }
        // Creation time comes from the wall clock, so two tokens built from identical inputs still
        // differ.
        val creationTimeMillis = System.currentTimeMillis()
        val tokenOffset = AmazonWeblabTreatmentToken.createAmazonWeblabTreatmentToken(
            builder,
            weblabAliasOffset,
            treatment,
            activationIdOffset,
            marketplaceIdOffset,
            sessionIdOffset,
            customerIdOffset,
            randomizationType,
            creationTimeMillis
        )

        builder.finish(tokenOffset)
        // copy the finished flatbuffer out of the builder's buffer
        val flatbuff = builder.sizedByteArray()
        return ByteArray(
            VERSION_HEADER.size + flatbuff.size
        ).also {
            // Output layout is the header bytes 0, 0, 0, 1 followed by the serialised token.
            VERSION_HEADER.copyInto(it, 0)
            flatbuff.copyInto(it, VERSION_HEADER.size)
        }
    }
}
