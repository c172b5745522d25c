/*
 * Holds the marketplace, directed and session identifiers handed out through the
 * DynamicConfigurationProvider getters. The fields are volatile, so a value set on one thread is
 * visible to getters called on others.
 */
package com.amazon.weblab.mobile.migrationhelper;

import com.amazon.weblab.DynamicConfigurationProvider;

import com.amazon.weblab.util.ArgumentErrors;

public class WeblabDynamicConfigurationProvider implements DynamicConfigurationProvider {

    private volatile String currentMarketplaceId;
    private volatile String currentDirectedId;
    private volatile String currentSessionId;

    /**
     * The constructor stores all three values without checks, so null or empty ids can enter here
     * even though setCurrentMarketplaceId rejects them.
     */
    public WeblabDynamicConfigurationProvider(String marketPlaceId, String directedId, String sessionId){
        this.currentMarketplaceId = marketPlaceId;
        this.currentDirectedId = directedId;
        this.currentSessionId = sessionId;
    }

    @Override
    public String getCurrentDirectedId() {
        return currentDirectedId;
    }

    @Override
    public String getCurrentMarketplaceId() { return currentMarketplaceId;
    }

    @Override
    public String getCurrentSessionId() {
        return currentSessionId;
    }

    public void setCurrentDirectedId(String directedId){
        this.currentDirectedId = directedId;
    }
    public void setCurrentMarketplaceId(String marketplaceId){
        // A null or empty marketplace id is reported and the previous value is kept, while the
        // directed and session setters accept any value, including null.
        if (marketplaceId != null && !marketplaceId.isEmpty()) {
            this.currentMarketplaceId = marketplaceId;
        } else {
            ArgumentErrors.reportInvalidArgument("marketplaceId can't be null nor empty");
        }
    }
    public void setCurrentSessionId(String sessionId){
        this.currentSessionId = sessionId;
    }
}
