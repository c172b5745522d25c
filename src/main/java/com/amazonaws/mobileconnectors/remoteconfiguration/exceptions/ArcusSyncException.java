/*
 * Unchecked root of the sync exceptions, so no throws clause is needed; subclasses split retryable
 * from non-retryable failures.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.exceptions;

/**
 * Base class for all exceptions thrown during a sync operation.
 */
public class ArcusSyncException extends RuntimeException {
    public ArcusSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArcusSyncException(String message) {
        super(message);
    }
}
