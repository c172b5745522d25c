/*
 * Creates the app's mobile weblab client.
 */
package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

public final class MobileWeblabClientFactory {
    private MobileWeblabClientFactory() {
    }

    public static IMobileWeblabClient createMobileWeblabClient(IMobileWeblabClientAttributes clientAttributes,
                                                               IMobileWeblabRuntimeConfiguration configuration,
                                                               String sessionId, String marketplaceId,
                                                               String directedId, Context context) {
        return WeblabClientV2.createClient(clientAttributes, configuration, sessionId, marketplaceId, directedId, context);
    }
}
