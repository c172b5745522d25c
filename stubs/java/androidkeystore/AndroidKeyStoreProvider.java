/*
 * Stand-in for the device's AndroidKeyStore, whose secure hardware cannot be had under Robolectric:
 * a JCA provider of that name whose keys are real software keys, kept in memory for the process.
 * Its KeyPairGenerator (EC and RSA) takes a KeyGenParameterSpec. Each key gets a self-signed
 * certificate; when the spec carries an attestation challenge, the certificate instead holds an
 * Android key description with that challenge (security level: software) and is issued by this
 * stand-in's software attestation root, which ends the chain. Its KeyFactory gives the KeyInfo of a
 * key, which says what it is: a software key, outside secure hardware. Installed by the launcher
 * and the tests, playing the device's part.
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends java.security.Provider {
    public static final String NAME = "AndroidKeyStore";
    /** The Android key attestation extension. */
    static final ASN1ObjectIdentifier KEY_DESCRIPTION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");

    static final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();
    static final Map<String, KeyGenParameterSpec> specs = new ConcurrentHashMap<>();
    private static KeyPair attestationRoot;
    private static Certificate attestationRootCertificate;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Software stand-in for the device's AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
        put("KeyFactory.RSA", Factory.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static Certificate certificate(X500Name issuer, PrivateKey issuerKey, KeyGenParameterSpec spec, PublicKey key,
                                           ASN1Encodable keyDescription) throws Exception {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, spec.getCertificateSerialNumber(),
                spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
                X500Name.getInstance(spec.getCertificateSubject().getEncoded()), key);
        if (keyDescription != null) {
            builder.addExtension(KEY_DESCRIPTION, false, keyDescription);
        }
        String algorithm = issuerKey instanceof ECKey ? "SHA256withECDSA" : "SHA256withRSA";
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(issuerKey)));
    }

    private static synchronized Certificate[] chain(KeyGenParameterSpec spec, KeyPair pair) throws Exception {
        byte[] challenge = spec.getAttestationChallenge();
        if (challenge == null) {
            X500Name self = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
            return new Certificate[] {certificate(self, pair.getPrivate(), spec, pair.getPublic(), null)};
        }
        X500Name root = new X500Name("CN=AndroidKeyStore software attestation root");
        if (attestationRoot == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            attestationRoot = generator.generateKeyPair();
            KeyGenParameterSpec rootSpec = new KeyGenParameterSpec.Builder("root", KeyProperties.PURPOSE_SIGN)
                    .setCertificateSubject(new javax.security.auth.x500.X500Principal(root.toString())).build();
            attestationRootCertificate = certificate(root, attestationRoot.getPrivate(), rootSpec, attestationRoot.getPublic(), null);
        }
        ASN1Encodable software = new ASN1Enumerated(0);
        DERSequence keyDescription = new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(200), software, new ASN1Integer(200), software,
                new DEROctetString(challenge), new DEROctetString(new byte[0]),
                new DERSequence(), new DERSequence()});
        return new Certificate[] {
                certificate(root, attestationRoot.getPrivate(), spec, pair.getPublic(), keyDescription),
                attestationRootCertificate};
    }

    /** The key store: the generated entries by alias. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be exported");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = entries.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null in this stub, while the device's AndroidKeyStore returns the date the
            // entry was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Refused in this stub; the device's AndroidKeyStore accepts importing a private key
            // with its certificate chain through this call.
            throw new UnsupportedOperationException("keys are generated inside the key store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated inside the key store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            // Refused here, while the device's AndroidKeyStore can hold trusted certificate
            // entries.
            throw new UnsupportedOperationException("keys are generated inside the key store");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
            specs.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false, as this stub keeps no certificate-only entries; the device's store
            // reports true for such an entry.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            // Always null here; the device's AndroidKeyStore returns the alias whose certificate
            // matches.
            return null;
        }
    }

    /** Generates a software key pair for a KeyGenParameterSpec and keeps it under its alias. */
    abstract static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore keys need a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (spec.getAlgorithmParameterSpec() != null) {
                    generator.initialize(spec.getAlgorithmParameterSpec());
                } else {
                    generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : algorithm.equals("EC") ? 256 : 2048);
                }
                KeyPair pair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), chain(spec, pair)));
                specs.put(spec.getKeystoreAlias(), spec);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed: " + e.getMessage(), e);
            }
        }
    }

    public static final class EcGenerator extends Generator {
        public EcGenerator() {
            super("EC");
        }
    }

    public static final class RsaGenerator extends Generator {
        public RsaGenerator() {
            super("RSA");
        }
    }

    /** Describes the keys of the key store: what KeyInfo says of a software key. */
    public static final class Factory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : entries.entrySet()) {
                if (entry.getValue().getPrivateKey().equals(key) && keySpec.isAssignableFrom(KeyInfo.class)) {
                    KeyGenParameterSpec spec = specs.get(entry.getKey());
                    int size = key instanceof ECKey ? ((ECKey) key).getParams().getCurve().getField().getFieldSize()
                            : ((RSAKey) key).getModulus().bitLength();
                    return (T) new KeyInfo(entry.getKey(), false, KeyProperties.ORIGIN_GENERATED, size,
                            spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                            spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(), spec.getEncryptionPaddings(),
                            spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(), false, 0, 0, false,
                            false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE,
                            KeyProperties.UNRESTRICTED_USAGE_COUNT);
                }
            }
            throw new UnsupportedOperationException("Not a key of this key store");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) {
            throw new UnsupportedOperationException("keys are generated inside the key store");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
            throw new UnsupportedOperationException("keys are generated inside the key store");
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException("keys are generated inside the key store");
        }
    }
}
