/*
 * Chooses whether the customer directed ID or the session ID keys the request.
 */
package com.amazon.weblab.util

/**
 * The type of Visitor-ID to use in the Weblab treatment request.
 */
enum class AmazonWeblabVisitorIdType {
    CUSTOMER_DIRECTED_ID,
    SESSION_ID;

    companion object
}
