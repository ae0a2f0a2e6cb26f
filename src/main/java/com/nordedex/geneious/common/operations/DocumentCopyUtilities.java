package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Tells where a document an operation returns is already stored, so that it is saved to the results folder only if
 * it isn't there yet.
 */
public final class DocumentCopyUtilities {

    private DocumentCopyUtilities() {
    }

    /**
     * @return true if the document is stored in a folder of a writable database (a copy of it was added there),
     * false if it exists only in memory or comes from a read-only source
     */
    public static boolean isCopy(AnnotatedPluginDocument document) {
        return document.getDatabase() instanceof WritableDatabaseService;
    }

    /**
     * @return true if the document is stored in the folder
     */
    public static boolean isCopyIn(AnnotatedPluginDocument document, WritableDatabaseService folder) {
        DatabaseService database = document.getDatabase();
        if (!(database instanceof WritableDatabaseService) || folder == null) {
            return false;
        }
        return database == folder || database.getUniqueID().equals(folder.getUniqueID());
    }
}
