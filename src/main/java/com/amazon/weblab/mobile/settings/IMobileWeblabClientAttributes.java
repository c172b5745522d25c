/*
 * The application a weblab client serves and its registered weblabs with their default
 * treatments.
 */
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.service.MobileWeblabDomain;

public interface IMobileWeblabClientAttributes {
    void addWeblab(String weblabName, String defaultTreatment);

    boolean hasWeblab(String weblabName);

    String getWeblabTreatment(String weblabName);

    String getApplicationName();

    String getApplicationVersion();

    MobileWeblabOS getOSName();

    String getOSVersion();

    String getIdentifier();

    MobileWeblabDomain getDomain();
}
