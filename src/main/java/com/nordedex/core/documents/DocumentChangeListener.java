package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Told when documents are added to, removed from or changed in a {@link DocumentCollection}.
 */
public interface DocumentChangeListener {
    /**
     * @param repopulateDocumentViewers true if the document's contents changed, false if only its properties did
     */
    void documentChanged(AnnotatedPluginDocument document, boolean repopulateDocumentViewers);

    void documentRemoved(AnnotatedPluginDocument document);

    void documentAdded(AnnotatedPluginDocument document);
}
