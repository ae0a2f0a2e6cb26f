package com.nordedex.geneious.publicapi.plugin;

/**
 * Thrown when a {@link DocumentOperation} (or anything run like one) fails. The message is shown to the user.
 */
public class DocumentOperationException extends Exception {

    public DocumentOperationException(String message) {
        super(message);
    }

    public DocumentOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentOperationException(Throwable cause) {
        super(cause);
    }

    /**
     * @return true if this exception, or an exception that caused it, reports that the user canceled the operation
     * rather than that it failed.
     */
    public boolean isCanceled() {
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (t instanceof Canceled || t instanceof DocumentImportException.Canceled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thrown when the user cancels an operation.
     */
    public static class Canceled extends DocumentOperationException {
        public Canceled() {
            super("Operation canceled");
        }
    }
}
