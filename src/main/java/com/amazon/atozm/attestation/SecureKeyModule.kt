/*
 * Exposes Android Keystore P-256 signing keys to React Native JavaScript. Every bridge method
 * loads the keystore fresh and does its work inside rejectOnFailure, so any thrown error rejects
 * the promise; results go back as strings, booleans or arrays. Keys are created through
 * generateKey, optionally with an attestation challenge, and their public halves leave as Base64
 * uncompressed points built by encodePublicKey. Signatures arrive from the platform in DER form
 * and pass through derToRawSignature and toFixedLengthBytes to become 64 raw bytes. Aliases are
 * the only shared state, and each method looks its alias up again rather than caching keys.
 */
package com.amazon.atozm.attestation

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.module.annotations.ReactModule

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

import kotlin.Pair

@ReactModule(name = SecureKeyModule.NAME)
class SecureKeyModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val NAME = "SecureKeyModule"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val CURVE = "secp256r1"
        private const val UNCOMPRESSED_POINT_TAG: Byte = 0x04
        /**
         * A P-256 coordinate and each of R and S fit in 32 bytes, so the point encoding is 65
         * bytes and the raw signature is 64.
         */
        private const val COORDINATE_BYTES = 32
        private const val MAX_ALIAS_LENGTH = 255

        // Converts a BigInteger to a fixed-length byte array, either keeping only the
        // low-order bytes or right-aligning the bytes and left-padding with zeros.
        private fun BigInteger.toFixedLengthBytes(): ByteArray {
            // toByteArray is two's complement, so a 32-byte value with its top bit set comes out
            // as 33 bytes with a leading zero, and a small value comes out shorter; for example, a
            // 31-byte result is copied to offsets 1 to 31 behind one zero byte.
            val raw = toByteArray()
            val padded = ByteArray(COORDINATE_BYTES)
            return when {
                // copyInto returns its destination array, so every branch yields padded.
                raw.size == COORDINATE_BYTES -> raw.copyInto(padded)
                raw.size < COORDINATE_BYTES -> {
                    raw.copyInto(padded, destinationOffset = COORDINATE_BYTES - raw.size)
                    padded
                }
                // BigInteger.toByteArray() sometimes adds a leading zero byte when the high bit is set.
                else -> raw.copyInto(padded, startIndex = raw.size - COORDINATE_BYTES, endIndex = raw.size)
            }
        }

        // Reads a DER INTEGER at the given offset and returns it along with the offset of the next element.
        private fun readDerInteger(offset: Int, der: ByteArray): Pair<BigInteger, Int> {
            var pos = offset
            check(der[pos++] == 0x02.toByte()) { "Expected a DER INTEGER" }
            // Only a one-byte short-form length is read here. The bytes are taken as an unsigned
            // magnitude (signum 1), so a leading 0x00 pad does not change the value.
            val length = der[pos++].toInt() and 0xFF
            val integer = BigInteger(1, der.copyOfRange(pos, pos + length))
            return Pair(integer, pos + length)
        }

        // Converts an ASN.1 DER-encoded ECDSA signature (as produced by Signature.sign() with SHA256withECDSA)
        // into the 64-byte raw R||S representation.
        private fun derToRawSignature(der: ByteArray): ByteArray {
            check(der[0] == 0x30.toByte()) { "Signature is not a DER SEQUENCE" }
            // The SEQUENCE length may be in short form, one byte, or in long form, where for
            // example 0x81 announces one more length byte so R starts at 3; a typical signature
            // beginning 30 44 02 20 gives 2.
            val startOfR = if (der[1].toInt() and 0x80 != 0) 2 + (der[1].toInt() and 0x7F) else 2
            val (r, startOfS) = readDerInteger(startOfR, der)
            val (s, _) = readDerInteger(startOfS, der)
            // Each half is forced to 32 bytes, so the result is always 64 bytes with R first.
            return r.toFixedLengthBytes() + s.toFixedLengthBytes()
        }

        // Encodes an EC public key in the X9.62 uncompressed point format and Base64-encodes it
        // for transmission to the JS layer.
        private fun encodePublicKey(key: ECPublicKey): String {
            val encoded = ByteArray(1 + 2 * COORDINATE_BYTES).apply {
                this[0] = UNCOMPRESSED_POINT_TAG
                key.w.affineX.toFixedLengthBytes().copyInto(this, 1)
                key.w.affineY.toFixedLengthBytes().copyInto(this, 1 + COORDINATE_BYTES)
            }
            // The 65 bytes encode to 88 Base64 characters, and NO_WRAP keeps the string on one
            // line.
            return Base64.encodeToString(encoded, Base64.NO_WRAP)
        }
    }

    override fun getName(): String = NAME

    /**
     * The AndroidKeyStore provider must be loaded with a null parameter before use, and a new
     * instance is made on every call.
     */
    private fun loadKeyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    /**
     * A violation throws IllegalStateException, which rejectOnFailure turns into a
     * SECURE_KEY_ERROR rejection that carries the message.
     */
    private fun validateAlias(alias: String) {
        check(alias.isNotBlank()) { "Invalid alias: alias must not be empty" }
        check(alias.length <= MAX_ALIAS_LENGTH) { "Invalid alias: alias must not exceed $MAX_ALIAS_LENGTH characters" }
    }

    // Wraps a Promise callback in a try-catch and rejects with the error message
    private inline fun Promise.rejectOnFailure(block: () -> Unit) {
        // Because the function is inline, callers can leave early with return@rejectOnFailure
        // after settling the promise themselves. Catching Throwable makes errors as well as
        // exceptions reject the promise instead of escaping to the bridge.
        try {
            block()
        } catch (e: Throwable) {
            reject("SECURE_KEY_ERROR", e.message ?: e.javaClass.simpleName, e)
        }
    }

    private fun generateKey(alias: String, attestationChallenge: ByteArray?): ECPublicKey {
        // Keys are sign-only on P-256 with SHA-256 as the sole digest, which is what
        // SHA256withECDSA in sign requires.
        val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)

        // With a null challenge, the key is generated without any attestation challenge.
        if (attestationChallenge != null) {
            builder.setAttestationChallenge(attestationChallenge)
        }

        // The private key stays in the keystore under alias, and only the public key is returned.
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE)
            .apply { initialize(builder.build()) }
            .generateKeyPair()
            .public as ECPublicKey
    }

    @ReactMethod
    fun createKey(alias: String, promise: Promise) = promise.rejectOnFailure {
        validateAlias(alias)
        val keyStore = loadKeyStore()
        // An existing alias is rejected with KEY_ALREADY_EXISTS rather than overwritten, whereas
        // createAttestedKey returns the existing key instead.
        if (keyStore.containsAlias(alias)) {
            promise.reject("KEY_ALREADY_EXISTS", "Key pair already exists for alias")
            return@rejectOnFailure
        }
        val publicKey = generateKey(alias, attestationChallenge = null)
        promise.resolve(encodePublicKey(publicKey))
    }

    // Signs the Base64-decoded data with the key stored at this alias and returns
    // the raw R||S signature, Base64-encoded
    @ReactMethod
    fun sign(alias: String, base64Data: String, promise: Promise) = promise.rejectOnFailure {
        validateAlias(alias)
        // getEntry is called with no protection parameter. A missing alias or an entry that is not
        // a private key entry ends in the error below.
        val entry = loadKeyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: error("No key pair found for alias")
        val dataToSign = Base64.decode(base64Data, Base64.NO_WRAP)
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(entry.privateKey)
            update(dataToSign)
        }.sign()
        // The DER output of sign() is converted, so JS always receives 64 bytes as 88 Base64
        // characters.
        promise.resolve(Base64.encodeToString(derToRawSignature(signature), Base64.NO_WRAP))
    }

    @ReactMethod
    fun getPublicKey(alias: String, promise: Promise) = promise.rejectOnFailure {
        // The public key is read from the certificate stored with the entry. Unlike createKey and
        // sign, this method does not pass the alias through validateAlias.
        val publicKey = loadKeyStore().getCertificate(alias)?.publicKey as? ECPublicKey
            ?: error("No key pair found for alias")
        promise.resolve(encodePublicKey(publicKey))
    }

    @ReactMethod
    fun keyExists(alias: String, promise: Promise) = promise.rejectOnFailure {
        // Resolves a boolean either way, so a missing alias is not a rejection.
        promise.resolve(loadKeyStore().containsAlias(alias))
    }

    @ReactMethod
    fun deleteKey(alias: String, promise: Promise) = promise.rejectOnFailure {
        val keyStore = loadKeyStore()
        // Deleting an unknown alias is not an error: the promise resolves false, and it resolves
        // true only after the entry is removed.
        if (!keyStore.containsAlias(alias)) {
            promise.resolve(false)
            return@rejectOnFailure
        }
        keyStore.deleteEntry(alias)
        promise.resolve(true)
    }

    // Returns a list of Base64-encoded DER-encoded X509 certificates in the attestation chain, leaf first.
    @ReactMethod
    fun getAttestationChain(alias: String, promise: Promise) = promise.rejectOnFailure {
        // getCertificateChain returns null when the alias has no entry, and that null becomes a
        // rejection.
        val certificates = loadKeyStore()
            .getCertificateChain(alias)
            ?: error("No certificate chain for alias")
        val result = WritableNativeArray()
        certificates.forEach { certificate ->
            result.pushString(Base64.encodeToString(certificate.encoded, Base64.NO_WRAP))
        }
        promise.resolve(result)
    }

    private fun describeSecurityLevel(keyInfo: KeyInfo): String {
            // From API 31, KeyInfo reports a specific security level, and any value not listed
            // here maps to UNKNOWN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return when (keyInfo.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> "STRONGBOX"
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TRUSTED_ENVIRONMENT"
                    KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> "UNKNOWN_SECURE"
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> "SOFTWARE"
                    else -> "UNKNOWN"
                }
            }
            // Earlier releases only say whether the key is inside secure hardware, so the result
            // is SECURE_HARDWARE or SOFTWARE.
            @Suppress("DEPRECATION")
            return if (keyInfo.isInsideSecureHardware) "SECURE_HARDWARE" else "SOFTWARE"
    }

    // Reports where the private key stored at this alias is kept
    @ReactMethod
    fun getKeySecurityLevel(alias: String, promise: Promise) = promise.rejectOnFailure {
        val privateKey = (loadKeyStore().getEntry(alias, null) as? KeyStore.PrivateKeyEntry)
            ?.privateKey
            ?: error("No key pair found for alias")
        // KeyInfo is obtained through a KeyFactory from the AndroidKeyStore provider, using the
        // key's own algorithm.
        val keyInfo = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEY_STORE)
            .getKeySpec(privateKey, KeyInfo::class.java)
        promise.resolve(describeSecurityLevel(keyInfo))
    }

    @ReactMethod
    fun createAttestedKey(alias: String, challengeBase64: String, promise: Promise) = promise.rejectOnFailure {
        validateAlias(alias)
        val keyStore = loadKeyStore()
        // When the alias already exists, its public key is returned unchanged and the new
        // challenge is not used, so repeated calls resolve the same key.
        if (keyStore.containsAlias(alias)) {
            val existingPublicKey = keyStore.getCertificate(alias)?.publicKey as? ECPublicKey
                ?: error("Existing key is not an EC public key")
            promise.resolve(encodePublicKey(existingPublicKey))
            return@rejectOnFailure
        }
        // The decoded challenge is placed in the new key's attestation certificate, which
        // getAttestationChain can return later.
        val challengeBytes = Base64.decode(challengeBase64, Base64.NO_WRAP)
        val publicKey = generateKey(alias, attestationChallenge = challengeBytes)
        promise.resolve(encodePublicKey(publicKey))
    }
}
