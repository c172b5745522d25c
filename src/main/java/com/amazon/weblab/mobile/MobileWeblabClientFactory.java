/*
 * Creates the app's mobile weblab client. Its assignment core gets the runtime configuration's
 * service base URL and start-up choices.
 */
package com.amazon.weblab.mobile;

import android.content.Context;

import com.amazon.weblab.AmazonWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

public final class MobileWeblabClientFactory {
    private MobileWeblabClientFactory() {
    }

    /**
     * The core configuration takes only the endpoint's base URL and the two start-up switches from
     * the mobile configuration; every other core setting keeps AmazonWeblabRuntimeConfiguration's
     * default.
     */
    public static IMobileWeblabClient createMobileWeblabClient(IMobileWeblabClientAttributes clientAttributes,
                                                               IMobileWeblabRuntimeConfiguration configuration,
                                                               String sessionId, String marketplaceId,
                                                               String directedId, Context context) {
        AmazonWeblabRuntimeConfiguration coreConfiguration = new AmazonWeblabRuntimeConfiguration();
        // WeblabClient builds its download URLs from this base; when it is null, update() returns
        // at once and fetches nothing.
        coreConfiguration.setServiceBaseUrl(configuration.getEndpoint().getBaseUrl(context));
        // When set, WeblabClient deletes the fetched allocation file and both override shards from
        // its working directory before it first reads them.
        coreConfiguration.setCleanUpAtInit(configuration.isCleanUpAtInitEnabled());
        // When set, WeblabClient queues update() on its worker thread during construction, so the
        // constructor does not wait for the downloads.
        coreConfiguration.setUpdateAtInit(configuration.isUpdateAtInitEnabled());
        return WeblabClientV2.createClientWithRustConfig(clientAttributes, configuration, sessionId, marketplaceId, directedId,
                context, coreConfiguration);
    }
}
