package com.nordedex.geneious.publicapi.utilities;

import java.io.IOException;

/**
 * Thrown when a zip archive holds an entry that would be extracted outside the destination directory.
 */
public class InvalidZipEntryException extends IOException {
    public InvalidZipEntryException(String message) {
        super(message);
    }
}
