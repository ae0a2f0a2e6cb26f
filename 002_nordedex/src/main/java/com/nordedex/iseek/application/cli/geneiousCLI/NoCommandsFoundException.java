/*
 * Signals that no CLI action matched. Because it is a DocumentOperationException, it must be
 * caught before that supertype to be handled separately.
 */
package com.nordedex.iseek.application.cli.geneiousCLI;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class NoCommandsFoundException extends DocumentOperationException {
    public NoCommandsFoundException(String message) {
        super(message);
    }

    public NoCommandsFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoCommandsFoundException(Throwable cause) {
        super(cause);
    }
}
