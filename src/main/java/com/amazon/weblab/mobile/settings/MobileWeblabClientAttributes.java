/*
 * The application a weblab client serves (name, identifier, version, OS and OS version, in the
 * PROD domain) and its registered weblabs with their default treatments. Weblabs may be added from
 * any thread.
 */
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.service.MobileWeblabDomain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The five application facts are fixed at construction while the weblab registry keeps changing;
 * getDomain ignores all of them and always answers PROD.
 */
public class MobileWeblabClientAttributes implements IMobileWeblabClientAttributes {
    private final String applicationName;
    private final String identifier;
    private final String applicationVersion;
    private final MobileWeblabOS osName;
    private final String osVersion;
    /**
     * ConcurrentHashMap refuses null keys and values with NullPointerException, so a null name or
     * default treatment fails in addWeblab, and a null name also fails in hasWeblab and
     * getWeblabTreatment.
     */
    private final Map<String, String> weblabs = new ConcurrentHashMap<>();

    public MobileWeblabClientAttributes(String applicationName, String identifier, String applicationVersion,
                                        MobileWeblabOS osName, String osVersion) {
        this.applicationName = applicationName;
        this.identifier = identifier;
        this.applicationVersion = applicationVersion;
        this.osName = osName;
        this.osVersion = osVersion;
    }

    @Override
    public void addWeblab(String weblabName, String defaultTreatment) {
        // Adding a name already present replaces its earlier default, so each weblab keeps one
        // treatment.
        weblabs.put(weblabName, defaultTreatment);
    }

    @Override
    public boolean hasWeblab(String weblabName) {
        return weblabs.containsKey(weblabName);
    }

    @Override
    public String getWeblabTreatment(String weblabName) {
        // A weblab never added gives null here; hasWeblab tells the two cases apart without
        // fetching.
        return weblabs.get(weblabName);
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public MobileWeblabOS getOSName() {
        return osName;
    }

    @Override
    public String getOSVersion() {
        return osVersion;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public MobileWeblabDomain getDomain() {
        return MobileWeblabDomain.PROD;
    }
}
