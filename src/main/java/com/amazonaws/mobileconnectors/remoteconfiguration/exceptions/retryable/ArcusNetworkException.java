/*
 * Retryable network failure whose retry delay is always zero, since both constructors pass 0L to
 * the parent.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.retryable;

/**
 * Thrown when a retryable network error occurs.
 */
public class ArcusNetworkException extends ArcusRetryableException {
    public ArcusNetworkException(String message, Throwable cause) {
        super(message, cause, 0L);
    }

    public ArcusNetworkException(String message) {
        super(message, 0L);
    }
}
