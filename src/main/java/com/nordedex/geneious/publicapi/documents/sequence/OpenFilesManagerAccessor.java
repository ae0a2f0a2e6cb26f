package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * Gives the program access to the files documents keep open, so they can be closed before the data directory is
 * unlocked.
 */
public final class OpenFilesManagerAccessor {

    private OpenFilesManagerAccessor() {
    }

    /**
     * Closes the files documents keep open. The sequence documents of this API hold their residues in memory and
     * keep no files open, so there is nothing to close.
     */
    public static void closeAllOpenFiles() {
        // no document keeps a file open: see the class comment
    }
}
