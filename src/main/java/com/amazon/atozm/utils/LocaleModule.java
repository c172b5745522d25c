/*
 * Exposes the device's default language and country to React Native JavaScript through
 * promise-resolving bridge methods. The locale is read once, when the module is constructed, and
 * both methods answer from that same snapshot.
 */
package com.amazon.atozm.utils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Locale;

import com.facebook.react.module.annotations.ReactModule;

/**
 * LocaleModule
 * A module available to the React Native application that will allow access to the
 * device language and country.
 */
@ReactModule(name = LocaleModule.TAG)
public class LocaleModule extends ReactContextBaseJavaModule {
    static final String TAG = "LocaleModule";

    /**
     * Captured once per module instance, so a locale change made while the module exists is not
     * seen until a new instance is built. For a default of en_US, getLanguage resolves "en" and
     * getCountry resolves "US".
     */
    private final Locale defaultUserLocale = Locale.getDefault();

    /**
     * Constructor
     *
     * @param context The application context to pass to the super constructor
     */
    public LocaleModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Get the country the user has selected in device settings.
     *
     * @param promise The promise to be resolved with the country code value.
     */
    @ReactMethod
    public void getCountry(final Promise promise) {
        // Resolves the country code of the captured locale, never rejects.
        promise.resolve(defaultUserLocale.getCountry());
    }

    /**
     * Get the language the user has selected in device settings.
     *
     * @param promise The promise to be resolved with the language code value.
     */
    @ReactMethod
    public void getLanguage(final Promise promise) {
        promise.resolve(defaultUserLocale.getLanguage());
    }
}
