/*
 * Carries the outcome of a Weblab client operation as an error flag, message and numeric code. The
 * companion's error factory builds the failing case with hasError true; there is no success
 * factory, so callers construct that case directly.
 */
package com.amazon.weblab.util

/**
 * Data class to represent the result of a WeblabClient operation.
 *
 * @property hasError Whether the operation had an error
 * @property errorMsg The message corresponding with the [errorCode]
 * @property errorCode The code for the error
 *
 * @param hasError Whether the operation resulted in an error
 * @param errorMsg Error message
 * @param errorCode Code associated with the error type
 */
data class AmazonWeblabResult(var hasError: Boolean, var errorMsg: String, var errorCode: Int) {
    companion object {
        /**
         * Constructs a result for an operation that resulted
         * in an error with a message and code.
         *
         * @param message Message associated with the error
         * @param code Code for the category or type of error
         * @return An AmazonWeblabResult object representing the error
         */
        fun error(message: String, code: Int): AmazonWeblabResult {
            // Named arguments keep message and code bound to their fields, whatever their
            // constructor positions.
            return AmazonWeblabResult(hasError = true, errorMsg = message, errorCode = code)
        }
    }
}
