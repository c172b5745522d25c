/*
 * The identities a treatment lookup is made for, as they are now.
 */
package com.amazon.weblab;

public interface DynamicConfigurationProvider {
    String getCurrentDirectedId();

    String getCurrentMarketplaceId();

    String getCurrentSessionId();
}
