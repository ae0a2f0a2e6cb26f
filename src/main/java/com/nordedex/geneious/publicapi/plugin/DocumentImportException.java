package com.nordedex.geneious.publicapi.plugin;

/**
 * Thrown when documents can't be imported. The message is shown to the user.
 */
public class DocumentImportException extends Exception {

    public DocumentImportException(String message) {
        super(message);
    }

    public DocumentImportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Same as {@link #DocumentImportException(String, Throwable)} with the arguments the other way round.
     */
    public DocumentImportException(Throwable cause, String message) {
        super(message, cause);
    }

    /**
     * Thrown when the user cancels an import.
     */
    public static class Canceled extends DocumentImportException {
        public Canceled() {
            super("Import canceled");
        }
    }
}
