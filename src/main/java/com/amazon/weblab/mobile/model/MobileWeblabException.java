/*
 * A weblab client operation that failed.
 */
package com.amazon.weblab.mobile.model;

public class MobileWeblabException extends Exception {
    public MobileWeblabException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it shows in this exception's stack trace.
     */
    public MobileWeblabException(String message, Throwable cause) {
        super(message, cause);
    }
}
