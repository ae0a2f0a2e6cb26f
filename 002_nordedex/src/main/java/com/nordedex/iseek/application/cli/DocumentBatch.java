/*
 * Pairs a document list with optional import settings.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.LocalImportResult;

import java.util.List;

import javax.annotation.Nullable;

public class DocumentBatch {

    public final List<AnnotatedPluginDocument> documents;
    /**
     * May be null; documents has no such annotation.
     */
    @Nullable
    public final LocalImportResult options;

    public DocumentBatch(List<AnnotatedPluginDocument> documents, @Nullable LocalImportResult options) {
        this.documents = documents;
        this.options = options;
    }
}
