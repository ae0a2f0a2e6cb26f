package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Decides which documents a service returns are listed for it.
 */
public final class ServiceDocumentFilter {

    private ServiceDocumentFilter() {
    }

    /**
     * @param document a document the service returned
     * @param service  the service listed
     * @return false for a document deleted from a writable database, unless the folder listed is itself a deleted one
     * (in Deleted Items); true otherwise
     */
    public static boolean accepts(AnnotatedPluginDocument document, DatabaseService service) {
        if (!(service instanceof WritableDatabaseService)) {
            return true;
        }
        return !document.isDeletedFromWritableDatabaseService() || ((WritableDatabaseService) service).isDeleted();
    }
}
