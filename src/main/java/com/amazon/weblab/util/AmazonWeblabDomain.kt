/*
 * Lists the three Weblab domains, each with a fixed Int value (PROD 0, PILOT 1, TEST 2) that here
 * matches declaration order.
 */
package com.amazon.weblab.util

/**
 * Enumeration for the Weblab domain.
 *
 * @property PROD Represents the production environment
 * @property PILOT Represents the pilot environment
 * @property TEST Represents the test environment
 *
 * @constructor Constructs an enum entry with the specified [value]
 * @param value The corresponding value for the environment
 */
enum class AmazonWeblabDomain(val value: Int) {
    PROD(0),
    PILOT(1),
    TEST(2);

    /**
     * The empty companion leaves room for companion extension functions.
     */
    companion object
}
