/*
 * Pairs an operation outcome with a flag saying whether a local override exists; both fields are
 * var, so holders can change them after construction, which also changes equals and hashCode.
 */
package com.amazon.weblab.util

/**
 * Data class representing the result of a query to determine
 * if Weblab has a local override.
 *
 * @property result The result of the query
 * @property hasLocalOverride A boolean indicating whether a local override exists
 *
 * @constructor Constructs an instance of AmazonWeblabHasLocalOverrideResult
 * @param result The result of the query
 * @param hasLocalOverride Whether a local override exists
 */
data class AmazonWeblabHasLocalOverrideResult(
    var result: AmazonWeblabResult,
    var hasLocalOverride: Boolean
) {
    companion object
}
