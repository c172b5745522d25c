/*
 * Runs a task again after failures, with fixed pauses between tries. Each exception from the loop
 * in withRetry goes to handleRetryOrRethrow, which sleeps and returns when the exception matches
 * the given set and retries remain, and throws otherwise. The Runnable form reuses the Callable
 * loop.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.Callable;

public final class RetryUtil {

    private static final String TAG = "RetryUtil";

    public static <T> T withRetry(
            Callable<T> operation,
            RetryConfig retryConfig,
            Set<Class<? extends Exception>> retryableExceptions) {
        // Counts failures so far; it is passed before being incremented, so the first retry sees
        // zero and uses the initial delay.
        int attempt = 0;
        // Infinite loop, but well-bounded.
        // It returns on the first successful call; otherwise, once retries are
        // exhausted or the exception is not retryable, the exception is thrown.
        while (true) {
            try {
                return operation.call();
            } catch (Exception e) {
                handleRetryOrRethrow(e, attempt, retryConfig, retryableExceptions);
                attempt++;
            }
        }
    }

    public static void withRetry(
            Runnable operation,
            RetryConfig retryConfig,
            Set<Class<? extends Exception>> retryableExceptions) {
        withRetry(() -> runAndReturnNull(operation), retryConfig, retryableExceptions);
    }

    private RetryUtil() {}

    private static Object runAndReturnNull(Runnable runnable) {
        runnable.run();
        return null;
    }

    /**
     * Handles a retryable exception by sleeping for the appropriate delay or rethrowing if it cannot be
     * retried.
     */
    private static void handleRetryOrRethrow(
            Exception exception, int attempt, RetryConfig retryConfig, Set<Class<? extends Exception>> retryableExceptions) {
        // Example with maxRetries 3: failures at attempts 0, 1 and 2 sleep, and the fourth
        // failure, at attempt 3, is thrown, so the task runs at most four times.
        if (isRetryable(exception, retryableExceptions) && attempt < retryConfig.getMaxRetries()) {
            long initialDelay = attempt == 0 ? retryConfig.getInitialDelayMs() : retryConfig.getSubsequentDelayMs();
            Log.w(TAG, "Retryable exception (" + exception.getClass().getSimpleName() + "), retrying in " + initialDelay + "ms (attempt " + (attempt + 1) + "/" + retryConfig.getMaxRetries() + ")");
            try {
                Thread.sleep(initialDelay);
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag so callers can still see it, then throws the
                // original exception rather than the interruption.
                Thread.currentThread().interrupt();
                throw rethrowAsUnchecked(exception);
            }
        } else {
            throw rethrowAsUnchecked(exception);
        }
    }

    private static boolean isRetryable(Exception exception, Set<Class<? extends Exception>> retryableExceptions) {
        for (Class<? extends Exception> retryableException : retryableExceptions) {
            // isInstance also matches subclasses; with an empty set nothing is retried.
            if (retryableException.isInstance(exception)) {
                return true;
            }
        }
        return false;
    }

    private static RuntimeException rethrowAsUnchecked(Exception exception) {
        // Checked exceptions are wrapped, keeping the original as cause.
        return exception instanceof RuntimeException ? (RuntimeException) exception : new RuntimeException(exception);
    }
}
