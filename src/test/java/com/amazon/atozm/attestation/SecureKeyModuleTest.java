/*
 * Exercises SecureKeyModule through the app's registered instance, against an Android keystore
 * provider installed for the test. Each test starts with the aliases it uses deleted, so existence
 * checks and KEY_ALREADY_EXISTS answers cannot leak between tests. Every module call goes through
 * call, which requires the promise to be settled before returning. Two private helpers on the
 * module's companion, and one method on the module, are reached by reflection to check DER-to-raw
 * signature conversion and the naming of security levels.
 */
package com.amazon.atozm.attestation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import com.amazon.atozm.AppModules;
import com.amazon.atozm.TestPromise;
import com.amazon.atozm.utils.DeviceInformationProvider;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SecureKeyModuleTest {
    private SecureKeyModule module;

    @Before
    public void setUp() throws Exception {
        // The provider must be installed before getInstance, or the "AndroidKeyStore" type has no
        // provider to resolve to.
        AndroidKeyStoreProvider.install();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // TestKey is cleared too, because the device-info probe creates it under that alias.
        for (String alias : List.of("k1", "k2", "TestKey")) {
            store.deleteEntry(alias);
        }
        module = AppModules.module("SecureKeyModule");
    }

    /**
     * Asserts that the promise is settled as soon as the method returns, so every module method
     * used here must answer synchronously.
     */
    private static TestPromise call(Consumer<TestPromise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        assertTrue(promise.settled);
        return promise;
    }

    /**
     * Looks up a private single-argument method on the companion by name and parameter type, then
     * invokes it on the companion instance.
     */
    private static Object companion(String name, Class<?> type, Object argument) throws Exception {
        Method method = SecureKeyModule.Companion.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(SecureKeyModule.Companion, argument);
    }

    @Test
    public void createsSignsAndManagesKeys() throws Exception {
        // The public key comes back as an uncompressed EC point: a 0x04 prefix followed by 32-byte
        // X and 32-byte Y, which is 1 + 32 + 32 = 65 bytes.
        byte[] point = Base64.decode((String) call(p -> module.createKey("k1", p)).value, Base64.NO_WRAP);
        assertEquals(65, point.length);
        assertEquals(0x04, point[0]);
        assertEquals("KEY_ALREADY_EXISTS", call(p -> module.createKey("k1", p)).code);
        assertEquals(Base64.encodeToString(point, Base64.NO_WRAP), call(p -> module.getPublicKey("k1", p)).value);

        // The signature is raw r followed by s, each 32 bytes, for 64 in all, rather than
        // variable-length DER.
        byte[] signature = Base64.decode((String) call(p -> module.sign("k1", "aGVsbG8=", p)).value, Base64.NO_WRAP);
        assertEquals(64, signature.length);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The P1363 form expects exactly that fixed-length r‖s layout, so the 64-byte signature
        // verifies against the certificate's key without any conversion.
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(store.getCertificate("k1").getPublicKey());
        verifier.update("hello".getBytes());
        assertTrue(verifier.verify(signature));

        assertEquals(true, call(p -> module.keyExists("k1", p)).value);
        assertEquals("SOFTWARE", call(p -> module.getKeySecurityLevel("k1", p)).value);
        // A key created without attestation has a chain of a single certificate; the attested key
        // below has two.
        assertEquals(1, ((WritableNativeArray) call(p -> module.getAttestationChain("k1", p)).value).toArrayList().size());
        assertEquals(true, call(p -> module.deleteKey("k1", p)).value);
        assertEquals(false, call(p -> module.deleteKey("k1", p)).value);
        // Signing with an alias that was just deleted is rejected with the generic error code.
        assertEquals("SECURE_KEY_ERROR", call(p -> module.sign("k1", "aGVsbG8=", p)).code);
    }

    @Test
    public void anAttestedKeyCarriesTheChallenge() throws Exception {
        String key = (String) call(p -> module.createAttestedKey("k2", "Y2hhbA==", p)).value;
        // A second createAttestedKey on an existing alias returns the same public key rather than
        // KEY_ALREADY_EXISTS, even though it is given a different challenge.
        assertEquals(key, call(p -> module.createAttestedKey("k2", "b3RoZXI=", p)).value);
        List<Object> chain = ((WritableNativeArray) call(p -> module.getAttestationChain("k2", p)).value).toArrayList();
        // The chain holds the leaf first, followed by one more certificate.
        assertEquals(2, chain.size());
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode((String) chain.get(0), Base64.NO_WRAP)));
        // Android's key attestation extension. Its raw bytes are read as ISO-8859-1, so each byte
        // maps to one char and the challenge bytes can be found with a plain substring search.
        byte[] extension = leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
        String text = new String(extension, "ISO-8859-1");
        assertTrue(text.contains("chal"));
    }

    @Test
    public void theDeviceReportsItsKeysAreNotHardwareBacked() throws Exception {
        DeviceInformationProvider provider = AppModules.module("DeviceInfoProvider");
        // The method reference fits Consumer<TestPromise>, so the device-info module's call goes
        // through the same settled check.
        assertEquals(false, call(provider::isHardwareBackedKeyAvailable).value);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertTrue(store.containsAlias("TestKey")); // the probe key was made and described
    }

    @Test
    public void aliasesAreValidated() {
        // A blank alias is reported as empty, so the alias is trimmed before the length check.
        assertEquals("Invalid alias: alias must not be empty", call(p -> module.createKey(" ", p)).message);
        // 256 characters is one past the 255 limit.
        String tooLong = "a".repeat(256);
        assertEquals("Invalid alias: alias must not exceed 255 characters", call(p -> module.createKey(tooLong, p)).message);
        // The attested path also rejects an empty alias, but the test checks only the generic
        // error code, not the message.
        assertEquals("SECURE_KEY_ERROR", call(p -> module.createAttestedKey("", "Y2hhbA==", p)).code);
    }

    @Test
    public void derSignaturesBecomeFixedLengthRawValues() throws Exception {
        // r is 33 bytes: a zero pad, then a byte with its high bit set. Conversion must drop the
        // pad to get 32 bytes.
        byte[] r = new byte[33];
        r[1] = (byte) 0x80; // a leading zero byte keeps it positive
        r[32] = 1;
        // s is only 31 bytes, so conversion must left-pad it with one zero byte.
        byte[] s = new byte[31];
        s[0] = 0x12;
        s[30] = 2;
        // A SEQUENCE header (2) + INTEGER header (2) + r (33) + INTEGER header (2) + s (31) gives
        // 70 bytes, so der[1] holds the content length 68.
        byte[] der = new byte[4 + r.length + 2 + s.length];
        der[0] = 0x30;
        der[1] = (byte) (der.length - 2);
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        // The expected result is r without its pad in bytes 0–31, a zero at byte 32, and s in
        // bytes 33–63.
        byte[] raw = (byte[]) companion("derToRawSignature", byte[].class, der);
        assertEquals(64, raw.length);
        assertArrayEquals(Arrays.copyOfRange(r, 1, 33), Arrays.copyOfRange(raw, 0, 32));
        assertEquals(0, raw[32]);
        assertArrayEquals(s, Arrays.copyOfRange(raw, 33, 64));

        // toFixedLengthBytes left-pads a small value to 32 bytes, so 5 ends up in the last byte.
        byte[] small = (byte[]) companion("toFixedLengthBytes", BigInteger.class, BigInteger.valueOf(5));
        assertEquals(32, small.length);
        assertEquals(5, small[31]);
    }

    @Test
    public void securityLevelsAreNamed() throws Exception {
        Method describe = SecureKeyModule.class.getDeclaredMethod("describeSecurityLevel", KeyInfo.class);
        describe.setAccessible(true);
        // 42 matches none of the known constants and must come out as UNKNOWN.
        int[] levels = {KeyProperties.SECURITY_LEVEL_STRONGBOX, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE, KeyProperties.SECURITY_LEVEL_SOFTWARE, 42};
        String[] names = {"STRONGBOX", "TRUSTED_ENVIRONMENT", "UNKNOWN_SECURE", "SOFTWARE", "UNKNOWN"};
        for (int i = 0; i < levels.length; i++) {
            // Only the security-level argument changes between iterations; all the other
            // constructor arguments stay fixed.
            KeyInfo info = new KeyInfo("a", false, 0, 256, null, null, null, 0, new String[0], new String[0],
                    new String[0], new String[0], false, 0, 0, false, false, false, false, false, false, levels[i], -1);
            assertEquals(names[i], describe.invoke(module, info));
        }
    }
}
