/*
 * Sync failure outside the retryable branch: it carries no retry delay, so catching the retryable
 * type never catches it.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.nonretryable;

import com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.ArcusSyncException;

/**
 * Thrown when a non-retryable error occurs.
 */
public class ArcusNonRetryableException extends ArcusSyncException {
    public ArcusNonRetryableException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArcusNonRetryableException(String message) {
        super(message);
    }
}
