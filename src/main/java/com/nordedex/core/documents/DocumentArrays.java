package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * Conversions between lists and arrays of documents.
 */
public final class DocumentArrays {
    public static final DocumentArrays INSTANCE = new DocumentArrays();

    private DocumentArrays() {
    }

    /**
     * @return the documents in an array, in order
     */
    public AnnotatedPluginDocument[] toArray(List<? extends AnnotatedPluginDocument> documents) {
        return documents.toArray(new AnnotatedPluginDocument[0]);
    }
}
