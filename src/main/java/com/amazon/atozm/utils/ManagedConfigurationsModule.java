/*
 * Lets React Native JavaScript read one managed-configuration (device-policy) string value by
 * name. Each call goes to RestrictionsUtil.getManagedProperty with the stored context and turns
 * the result into a promise outcome. A RestrictionsException becomes a rejection with its own
 * error code, and any other exception is logged and then rejected.
 */
package com.amazon.atozm.utils;

import com.amazon.atozm.exceptions.RestrictionsException;
import com.amazon.atozm.logging.Logger;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.facebook.react.module.annotations.ReactModule;

/**
 * ManagedConfigurationsModule
 * A module available to the React Native application to allow access to MDM managed configuration
 * values.
 */
@ReactModule(name = ManagedConfigurationsModule.TAG)
public class ManagedConfigurationsModule extends ReactContextBaseJavaModule {
    static final String TAG = "ManagedConfigurationsModule";
    /**
     * Static, so every construction overwrites it and all instances read through the context of
     * the most recently built module.
     */
    private static ReactApplicationContext reactContext = null;
    private final Logger logger = new Logger(TAG);

    /**
     * Constructor
     *
     * @param context The application context to pass to the super constructor
     */
    public ManagedConfigurationsModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Get the value for a property from managed configurations
     *
     * @param propertyName  Name of managed configuration property
     * @param promise       The promise to be resolved with the property value.
     */
    @ReactMethod
    public void getManagedConfigurationPropertyValue(String propertyName, final Promise promise) {
        // Every path resolves or rejects the promise exactly once, so the JavaScript caller never
        // waits forever.
        try {

            // get value for property
            final String response = RestrictionsUtil.getManagedProperty(reactContext, propertyName);
            promise.resolve(response);
        } catch (RestrictionsException e) {
            // Uses the exception's restriction code as the rejection code, such as
            // ERR_PROPERTY_NOT_FOUND for a missing key, so JavaScript can tell the three lookup
            // failures apart by code.
            promise.reject(e.restriction, e.getMessage());
        } catch (Exception e) {
            logger.exception("Exception encountered while fetching managed configuration property value", e);
            // Unexpected failures carry no custom code, so JavaScript receives the exception
            // itself.
            promise.reject(e);
        }
    }

}
