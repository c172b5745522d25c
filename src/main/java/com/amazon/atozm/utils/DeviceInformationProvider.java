/*
 * Supplies device identifiers to JavaScript and native callers. A random anonymous ID is created
 * once and kept in private SharedPreferences, and the weblab session ID is a formatted hash of it.
 * getAndroidId prefers the system ANDROID_ID and falls back to that anonymous ID through the
 * shared instance. isHardwareBackedKeyAvailable separately probes the Android keystore.
 */
package com.amazon.atozm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.amazon.atozm.MainApplication;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;


public class DeviceInformationProvider extends BaseJavaModule {
    /**
     * Generated IDs are cut to one less than this, giving 29 characters.
     */
    private static final int MAX_ID_LENGTH_SUPPORT_BY_WEBLAB = 30;
    private static final String DEVICE_TYPE = "YOUR_DEVICE_TYPE";
    static final String ANONYMOUS_DEVICE_ID_KEY = "com.atozmobile.ANONYMOUS_DEVICE_ID";
    static final String SHARED_PREFS_FILE_NAME = "com.atozmobile.utils.AnonymousDeviceIdProvider";
    /**
     * Set by the first getInstance call; the context passed then is kept and later contexts are
     * ignored.
     */
    private static DeviceInformationProvider instance;
    private static String androidId;
    private final Context context;
    private final SharedPreferences sharedPreferences;

    @ReactMethod
    public void getAnonymousDeviceId(Promise promise) {
        String anonymousDeviceId = getAnonymousDeviceId();
        promise.resolve(anonymousDeviceId);
    }

    @ReactMethod
    public void getWeblabSessionId(Promise promise) {
        String weblabSessionId = getWeblabSessionId();
        promise.resolve(weblabSessionId);
    }

    @ReactMethod
    public void isHardwareBackedKeyAvailable(Promise promise) {
        try {
            // Generates a throwaway RSA signing key under the alias TestKey in AndroidKeyStore,
            // then reads its KeyInfo to see whether the private key is held in secure hardware.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                    "TestKey",
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            ).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS).build();

            keyPairGenerator.initialize(keyGenParameterSpec);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            KeyFactory factory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = factory.getKeySpec(keyPair.getPrivate(), KeyInfo.class);
            promise.resolve(keyInfo.isInsideSecureHardware());
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    public DeviceInformationProvider(Context context) {
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        this.context = context;
    }

    private String generateUniqueDeviceId() {
        String deviceId = UUID.randomUUID().toString();
        // A UUID string has 36 characters in groups of 8-4-4-4-12, so keeping 29 keeps only the
        // first 5 of the last group.
        return deviceId.substring(0, MAX_ID_LENGTH_SUPPORT_BY_WEBLAB - 1);
    }

    public static String getAndroidId() {
        if (androidId != null) {
            return androidId;
        }
        // The result is cached in a static field, so Settings is queried only until a value is
        // found. This needs MainApplication.instance to be set before the first call.
        androidId = Settings.Secure.getString(MainApplication.instance.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            // When the system gives no ANDROID_ID, the anonymous ID is used and cached in its
            // place.
            androidId = getInstance(MainApplication.instance).getAnonymousDeviceId();
        }
        return androidId;
    }

    public static synchronized DeviceInformationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInformationProvider(context);
        }
        return instance;
    }


    public static boolean isEmulator() {
        return false;
    }

    private synchronized void setAnonymousDeviceId(String deviceId) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later read in this process sees the new value.
        this.sharedPreferences.edit().putString(ANONYMOUS_DEVICE_ID_KEY, deviceId).apply();
    }

    /**
     * Synchronized together with setAnonymousDeviceId, so two concurrent first calls on this
     * instance cannot each generate and store a different ID. A null or empty stored value counts
     * as missing.
     */
    public synchronized String getAnonymousDeviceId() {
        String anonymousDeviceId = this.sharedPreferences.getString(ANONYMOUS_DEVICE_ID_KEY, null);
        if (TextUtils.isEmpty(anonymousDeviceId)) {
            anonymousDeviceId = generateUniqueDeviceId();
            setAnonymousDeviceId(anonymousDeviceId);
        }

        return anonymousDeviceId;
    }

    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    @Override
    public String getName() {
        // JavaScript finds this module as DeviceInfoProvider, not by the class name.
        return "DeviceInfoProvider";
    }

    public String getWeblabSessionId() {
        byte[] deviceIdBytes = getAnonymousDeviceId().getBytes(StandardCharsets.UTF_8);

        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(deviceIdBytes);
        } catch (NoSuchAlgorithmException e) {
            ErrorReporter.report("SHA-256 unavailable", e);
            return null;
        }

        // Packs the first 8 digest bytes big-endian into one long; the 0xff mask stops negative
        // bytes from sign-extending over the higher bits.
        long sessionId = 0;
        for (int i = 0; i < 8; i++) {
            sessionId = (sessionId << 8) | (digest[i] & 0xffL);
        }

        // The unsigned remainder keeps 17 decimal digits, zero-padded and split 3-7-7; for example
        // a remainder of 12345 gives 000-0000000-0012345.
        String sessionIdStr =
                String.format(Locale.ROOT, "%017d",
                        Long.remainderUnsigned(sessionId, 100000000000000000L));
        return sessionIdStr.substring(0, 3) + "-"
                + sessionIdStr.substring(3, 10) + "-"
                + sessionIdStr.substring(10);
    }
}
