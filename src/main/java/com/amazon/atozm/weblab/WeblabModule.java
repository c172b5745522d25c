/*
 * React Native bridge for weblab treatments, backed by one static WeblabWrapper. Names found in
 * ESSMFeature go through the wrapper's helpers, while any other ID is read straight from the
 * wrapper's client and must first be added with registerWeblab. Reads resolve a fallback (false or
 * null) when the client throws IllegalStateException, and registration rejects bad input before
 * touching the client.
 */
package com.amazon.atozm.weblab;

import android.util.Log;

import com.amazon.atozm.MainApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import com.facebook.react.module.annotations.ReactModule;

// Provides the WebLab native module to the AZE Mobile RN App.
@ReactModule(name = WeblabModule.TAG)
public class WeblabModule extends ReactContextBaseJavaModule {

    protected static final String TAG = "WeblabModule";
    /**
     * Shared by all instances; set by the first context constructor, or replaced by the wrapper
     * constructor.
     */
    private static WeblabWrapper weblabWrapper;
    /**
     * The only accepted default treatments.
     */
    private static final Set<String> VALID_TREATMENTS = new HashSet<>(Arrays.asList("C", "T1", "T2"));
    /**
     * Whole-string match of 1 to 100 uppercase letters, digits or underscores. "AZE_TEST_1"
     * passes, while "aze-test" or a 101-character ID is rejected.
     */
    private static final Pattern WEBLAB_ID_PATTERN = Pattern.compile("^[A-Z0-9_]{1,100}$");

    /**
     * Constructor
     *
     * @param context The application context to pass to the super constructor
     */
    public WeblabModule(ReactApplicationContext context) {
        super(context);
        // Only the first construction builds the wrapper, using the application context and not
        // this bridge context.
        if (weblabWrapper == null) {
            weblabWrapper = WeblabWrapper.getInstance(MainApplication.appContext);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Constructor
     *
     * @param wrapper weblab wrapper object
     */
    public WeblabModule(WeblabWrapper wrapper) {
        // Replaces the shared wrapper for every instance.
        weblabWrapper = wrapper;
    }

    /**
     * Checks whether a weblab is in treatment T1.
     *
     * @param promise The promise to be resolved with boolean value based on weblab treatment
     */
    @ReactMethod
    public void isWeblabEnabled(String weblabId, final Promise promise) {
        try {
            // Check if it's an ESSMFeature
            ESSMFeature feature = ESSMFeature.featuresByName.get(weblabId);

            if (feature != null) {
                // Use existing WeblabWrapper method for ESSMFeature
                boolean weblabEnabledResponse = weblabWrapper.isEnabled(feature);
                Log.d(TAG, "Weblab '" + weblabId + "' treatment: " + (weblabEnabledResponse ? ESSMTreatment.T1 : ESSMTreatment.C));
                promise.resolve(weblabEnabledResponse);
            } else {
                // Use direct Weblab client for dynamic features
                String treatment = weblabWrapper.client.getWeblab(weblabId).getTreatmentAndRecordTrigger().getTreatment();
                Log.d(TAG, "Weblab '" + weblabId + "' treatment: " + treatment);
                // Only "T1" counts as enabled; a null or T2 treatment gives false.
                promise.resolve("T1".equals(treatment));
            }
        } catch (IllegalStateException e) {
            // Weblab not registered - return false
            Log.w(TAG, "Weblab '" + weblabId + "' is not registered. Call registerWeblab() first.");
            // Only IllegalStateException is turned into false.
            promise.resolve(false);
        }
    }

    /**
     * Get weblab treatment for a given weblab ID.
     *
     * Unified method that handles both static Java features and dynamic remote weblabs.
     * 1. Checks if weblabId is a valid ESSMFeature enum name
     * 2. For enum features, returns the treatment from the weblab wrapper
     * 3. For dynamic weblabs, returns the treatment from the weblab client
     *
     * Best practice: Call registerWeblab() first to declare your weblab before calling this.
     *
     * @param weblabId The weblab identifier
     * @param promise The promise to be resolved with the treatment string ("C", "T1", "T2")
     */
    @ReactMethod
    public void getWeblabTreatment(String weblabId, final Promise promise) {
        try {
            // Check if it's an ESSMFeature enum
            ESSMFeature feature = ESSMFeature.featuresByName.get(weblabId);

            if (feature != null) {
                // Use existing WeblabWrapper method for ESSMFeature
                String treatment = weblabWrapper.getTreatment(feature);
                Log.d(TAG, "Weblab '" + weblabId + "' treatment: " + treatment);
                promise.resolve(treatment);
            } else {
                // Access Weblab via the IMobileWeblabClient API
                String treatment = weblabWrapper.client.getWeblab(weblabId).getTreatmentAndRecordTrigger().getTreatment();
                Log.d(TAG, "Weblab '" + weblabId + "' treatment: " + treatment);
                promise.resolve(treatment);
            }
        } catch (IllegalStateException e) {
            // Weblab not registered - return null
            Log.w(TAG, "Weblab '" + weblabId + "' is not registered. Call registerWeblab() first.");
            // null tells JavaScript the weblab is unknown, as opposed to a real "C".
            promise.resolve(null);
        }
    }

    /**
     * Register a weblab with the client.
     *
     * @param weblabId The weblab identifier
     * @param defaultTreatment The default treatment ("C", "T1" or "T2")
     * @param recordActivation Currently ignored
     * @param promise The promise to be resolved with true if successful
     */
    @ReactMethod
    public void registerWeblab(String weblabId, String defaultTreatment, boolean recordActivation, final Promise promise) {
        // The ID is checked before the treatment, so if both are invalid only the ID error is
        // reported.
        if (weblabId == null || weblabId.isEmpty() || !WEBLAB_ID_PATTERN.matcher(weblabId).matches()) {
            promise.reject("INVALID_INPUT", "Invalid weblabId: " + weblabId);
            return;
        }
        if (defaultTreatment == null || !VALID_TREATMENTS.contains(defaultTreatment)) {
            promise.reject("INVALID_INPUT", "Invalid defaultTreatment: " + defaultTreatment);
            return;
        }
        try {
            // Register the weblab with the client
            weblabWrapper.client.addWeblab(weblabId, defaultTreatment);
            Log.i(TAG, "Registered weblab: " + weblabId);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to register weblab: " + weblabId, e);
            // Rejects with the client's message under one code for any failure.
            promise.reject("REGISTER_FAILED", e.getMessage());
        }
    }
}
