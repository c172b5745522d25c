/*
 * Unchecked sync failure that may be retried, carrying a suggested delay in milliseconds before
 * the next attempt.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.retryable;

import com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.ArcusSyncException;

/**
 * Thrown when a retryable error occurs in Arcus.
 */
public class ArcusRetryableException extends ArcusSyncException {
    /**
     * Set once in the constructor; zero is used by the network and no-delay server subclasses.
     */
    private final long retryAfterMs;

    public ArcusRetryableException(String message, Throwable cause, long retryAfterMs) {
        super(message, cause);
        this.retryAfterMs = retryAfterMs;
    }

    public ArcusRetryableException(String message, long retryAfterMs) {
        super(message);
        this.retryAfterMs = retryAfterMs;
    }

    public long getRetryAfterMs() {
        return retryAfterMs;
    }
}
