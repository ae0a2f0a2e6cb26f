/*
 * Checked exception that carries either a plain message or a wrapped underlying exception.
 */
package com.nordedex.iseek.databasepanel;

public class DatabaseServiceModelException extends Exception {

    public DatabaseServiceModelException(final String message) {
        super(message);
    }

    /**
     * Wraps the exception as the cause, so the message comes from the cause.
     */
    public DatabaseServiceModelException(final Exception ex) {
        super(ex);
    }
}
