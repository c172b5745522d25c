/*
 * Reads one string value from the app's managed configuration through the platform
 * RestrictionsManager. Each of the three steps (get the manager, get the restrictions Bundle, get
 * the key) throws a RestrictionsException with its own code when it yields null. Callers such as
 * ManagedConfigurationsModule pass that code on to JavaScript.
 */
package com.amazon.atozm.utils;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.amazon.atozm.exceptions.RestrictionsException;
import com.amazon.atozm.logging.Logger;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Utility class to fetch property values from Managed Configurations
 **/
public abstract class RestrictionsUtil {

    /**
     * Shared by all calls, because the class only has static members.
     */
    public static final Logger logger = new Logger("RestrictionsUtil");

    /*
     * Function to fetch managed configuration property value from Restrictions Manager
     *
     * @param       propertyName    The Managed Configurations property to be fetched
     * @returns     String          Returns a string value as fetched from Managed Configurations
     * @throws      RestrictionsException
     */
    public static String getManagedProperty(ReactApplicationContext reactContext, String propertyName) throws RestrictionsException {
        // get and initialize restrictions manager
        logger.debug("Calling function to fetch restrictions Manager from service");
        // Starts as null so that a swallowed lookup failure falls through to the null check below.
        RestrictionsManager mRestrictionsManager = null;
        try {
            // Any exception here is logged and not rethrown, so it surfaces only as the
            // ERR_RESTRICTIONS_MANAGER error below.
            mRestrictionsManager = (RestrictionsManager) reactContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        } catch (Exception e) {
            logger.exception("Failed to fetch restrictions manager from service", e);
        }

        // throw error if restrictions manager was not initialized
        if (null == mRestrictionsManager) {
            throw new RestrictionsException("ERR_RESTRICTIONS_MANAGER", "Restrictions Manager not found");
        }

        // fetch application restrictions
        logger.debug("Fetching application restrictions from restrictions manager");
        Bundle mRestrictions = mRestrictionsManager.getApplicationRestrictions();
        if (null == mRestrictions) {
            logger.error("Failed to fetch application restrictions from restrictions manager");
            throw new RestrictionsException("ERR_APP_RESTRICTIONS", "Application Restrictions not found");
        }

        // fetch property value from application restrictions
        logger.debug("Fetching configuration property " + propertyName + " from application restrictions");
        // Bundle.getString returns null both when the key is absent and when the value is not a
        // String. A boolean or integer restriction therefore also ends in ERR_PROPERTY_NOT_FOUND.
        String response = mRestrictions.getString(propertyName);
        if (null == response) {
            logger.error("Failed to fetch property value from application restrictions");
            throw new RestrictionsException("ERR_PROPERTY_NOT_FOUND", "Property " + propertyName + " was not found in managed configurations");
        }

        logger.debug("Successfully fetched value for property " + propertyName);
        // Reached only with a non-null value; an empty string is still returned as a success.
        return response;
    }
}
