/*
 * The identities a treatment lookup is made for, as they are now.
 */
package com.amazon.weblab

interface DynamicConfigurationProvider {
    val currentDirectedId: String?

    val currentMarketplaceId: String?

    val currentSessionId: String?
}
