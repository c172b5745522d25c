/*
 * Cache key, where hasToken keeps token and no-token results for the same request apart.
 */
package com.amazon.weblab

internal data class TreatmentCacheKey(
    val marketplaceId: String,
    val experimentId: String,
    val directedId: String,
    val sessionId: String,
    val hasToken: Boolean,
)
