/*
 * Refuses an invalid argument with IllegalArgumentException.
 */
package com.amazon.weblab.util;

public final class ArgumentErrors {
    private ArgumentErrors() {
    }

    public static void reportInvalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
