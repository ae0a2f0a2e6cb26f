package com.nordedex.geneious.publicapi.documents;

/**
 * Thrown when an object can't be restored from its XML form.
 */
public class XMLSerializationException extends Exception {

    public XMLSerializationException(String message) {
        super(message);
    }

    public XMLSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
