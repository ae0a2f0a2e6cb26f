package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Thrown when a database service fails. Its message is written for the user.
 */
public class DatabaseServiceException extends Exception {
    private final boolean networkConnectionError;

    /**
     * @param message                a message for the user
     * @param networkConnectionError true if the failure was caused by a network connection problem
     */
    public DatabaseServiceException(String message, boolean networkConnectionError) {
        super(message);
        this.networkConnectionError = networkConnectionError;
    }

    /**
     * @param cause                  the failure
     * @param userMessage            a message for the user, or null to use the cause's message
     * @param networkConnectionError true if the failure was caused by a network connection problem
     */
    public DatabaseServiceException(Throwable cause, String userMessage, boolean networkConnectionError) {
        super(userMessage != null ? userMessage : cause.getMessage(), cause);
        this.networkConnectionError = networkConnectionError;
    }

    /**
     * @return the message to show the user
     */
    public String getUserMessage() {
        return getMessage();
    }

    /**
     * @return true if the failure was caused by a network connection problem, so trying again later may work
     */
    public boolean isNetworkConnectionError() {
        return networkConnectionError;
    }

    /**
     * @return true if this exception, or one that caused it, reports that the user canceled rather than a failure
     */
    public boolean isCanceled() {
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (t instanceof Canceled || t instanceof DocumentOperationException.Canceled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thrown when the user cancels a database operation.
     */
    public static class Canceled extends DatabaseServiceException {
        public Canceled() {
            super("Canceled", false);
        }
    }
}
