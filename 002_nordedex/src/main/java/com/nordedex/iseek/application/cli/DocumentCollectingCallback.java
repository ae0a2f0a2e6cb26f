/*
 * Gathers the documents a retrieval delivers into the local database: each incoming document is
 * wrapped if needed, copied there with its search-result properties, and the copy is kept in a
 * list that getDocuments hands back once retrieval is over.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

class DocumentCollectingCallback extends RetrieveCallback {
    private WritableDatabaseService database = ServiceUtilities.getLocalDatabaseService();
    private List<AnnotatedPluginDocument> documents = new ArrayList<>();
    private DatabaseServiceException failure;

    DocumentCollectingCallback(ProgressListener progress) {
        super(progress);
    }

    protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
        // Plain documents are wrapped first so both overloads share one storage path.
        _add(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument), searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> searchResultProperties) {
        try {
            documents.add(database.addDocumentCopyWithProperties(annotatedDocument, ProgressListener.EMPTY, searchResultProperties));
        } catch (DatabaseServiceException e) {
            // The failure is kept rather than thrown, so retrieval goes on for later documents; a
            // later failure replaces an earlier one.
            failure = e;
            e.printStackTrace();
        }
    }


    List<AnnotatedPluginDocument> getDocuments() throws DatabaseServiceException {
        if (failure != null) {
            // Rethrows the stored failure so callers learn of a failed copy even though retrieval
            // itself finished.
            throw failure;
        }
        return documents;
    }
}
