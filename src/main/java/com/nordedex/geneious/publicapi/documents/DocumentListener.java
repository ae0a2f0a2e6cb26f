package com.nordedex.geneious.publicapi.documents;

/**
 * Told when an {@link AnnotatedPluginDocument} changes.
 */
public interface DocumentListener {
    /**
     * @param document                  the document that changed
     * @param repopulateDocumentViewers true if the change affects the document's contents, so viewers showing it
     *                                  must be refilled; false if only its properties (name, fields, notes) changed
     */
    void documentChanged(AnnotatedPluginDocument document, boolean repopulateDocumentViewers);
}
