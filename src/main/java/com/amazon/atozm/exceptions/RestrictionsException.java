/*
 * Checked exception that carries the name of the violated restriction alongside its message.
 */
package com.amazon.atozm.exceptions;

public class RestrictionsException extends Exception {
    public final String restriction;
    
    public RestrictionsException(final String restriction, final String message) {
        super(message);
        this.restriction = restriction;
    }
}
