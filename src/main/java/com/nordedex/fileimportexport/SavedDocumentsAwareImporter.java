package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * An importer that refers to documents saved earlier in the same import (for example to attach what it reads to
 * them); the file importer hands it those documents before each file.
 */
public interface SavedDocumentsAwareImporter {

    /**
     * @param savedDocuments the documents saved so far in this import
     */
    void setSavedDocuments(List<AnnotatedPluginDocument> savedDocuments);
}
