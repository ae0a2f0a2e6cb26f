package com.nordedex.geneious.publicapi.documents;

/**
 * Thrown when a string can't be parsed as a {@link URN}.
 */
public class MalformedURNException extends Exception {

    public MalformedURNException(String message) {
        super(message);
    }
}
