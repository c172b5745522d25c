/*
 * The weblab service endpoints a client can be configured for. Each one's base URL is a setting:
 * the application's manifest meta-data under the endpoint's key.
 */
package com.amazon.weblab.mobile.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public enum MobileWeblabServiceEndpoint {
    PROD("com.amazon.weblab.mobile.PROD_ENDPOINT");

    private final String metaDataKey;

    MobileWeblabServiceEndpoint(String metaDataKey) {
        this.metaDataKey = metaDataKey;
    }

    /** The endpoint's base URL; null when the application sets none. */
    public String getBaseUrl(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(metaDataKey);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
