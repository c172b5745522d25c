/*
 * Retryable server failure; only the constructor taking a cause accepts a retry delay, while the
 * message-only one fixes it at zero.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.retryable;

/**
 * Thrown when a retryable server-side error occurs.
 */
public class ArcusServerException extends ArcusRetryableException {
    public ArcusServerException(String message, Throwable cause, long retryAfterMs) {
        super(message, cause, retryAfterMs);
    }

    public ArcusServerException(String message) {
        super(message, 0L);
    }
}
